/*
 * Shows the saved servers from the database's Server table as a name-sorted list and lets the user
 * add, edit, delete, connect to or import a server from a QR code. MainAdapter holds each table
 * row as a map of column name to string. Every path that changes the table (add or edit results,
 * QR import, delete) ends by calling reload, which re-reads the whole table. Connecting picks a
 * live-view activity by the row's Type and passes every stored column to it as a string extra.
 */
package com.belrebex.catcheye;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belrebex.android.bluriver.jni.Module;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MainActivity extends SherlockListActivity implements OnItemClickListener {
	/**
	 * Request codes that onActivityResult uses to tell apart which started activity has returned.
	 */
	private static final int ACTIVITY_ADD_SERVER = 1;
	private static final int ACTIVITY_EDIT_SERVER = 2;
	private static final int ACTIVITY_LIVE = 3;
	private static final int ACTIVITY_SCAN_QRCODE = 4;

	private MainAdapter _mainAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Module.load();
		setContentView(R.layout.activity_main);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		registerForContextMenu(getListView());
		
		// Makes sure the Catcheye folder exists on external storage before anything else runs.
		createDirectory();

		// Initialize the adapter.
		_mainAdapter = new MainAdapter(this);
		final ListView listView = getListView();
		// The activity itself is the click listener, so a plain tap connects to the tapped server.
		listView.setAdapter(_mainAdapter);
		listView.setOnItemClickListener(this);

		// Load the server list.
		_mainAdapter.reload();
	}

	public void onAddServer(MenuItem item){
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case R.id.menu_add:
				startActivityForResult(new Intent(this, AddServerActivity.class), ACTIVITY_ADD_SERVER);
				break;

			case R.id.menu_scan_qr: 
				// Starts the QR capture activity by class name inside this app's own package,
				// limited to QR codes, and reads the result under ACTIVITY_SCAN_QRCODE.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");   
		        intent.setClassName(getBaseContext(),"com.google.zxing.client.android.CaptureActivity");
		        intent.putExtra("SCAN_MODE", "QR_CODE_MODE"); 
		        startActivityForResult(intent, ACTIVITY_SCAN_QRCODE); 
				break;

			default:
				ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Live-view results have no case here and only reach the super call.
		switch (requestCode) {
			case ACTIVITY_ADD_SERVER:
			case ACTIVITY_EDIT_SERVER:
				if (resultCode == RESULT_OK) { _mainAdapter.reload(); }
				break;
			case ACTIVITY_SCAN_QRCODE:
				if (resultCode == RESULT_OK) { 
					String contents = data.getStringExtra("SCAN_RESULT"); 
					// Handle successful scan
					int m_count = 0;
					StringTokenizer st = new StringTokenizer(contents, ",");
					
					String m_correct_name = "";
					String m_name = "DVR_001";
					String m_ip = null;
					String m_id = null;
					String m_password="";
					
					while(st.hasMoreTokens()) {
						if(m_count == 0 ){
							m_correct_name = st.nextToken();
							// Any other leading field shows an alert and returns at once, so
							// nothing is saved and the super call is skipped.
							if(!m_correct_name.equals("P2P") && !m_correct_name.equals("DDNS")) {
								new AlertDialog.Builder(MainActivity.this)
								.setMessage(String.format(getString(R.string.invalid_qr_code), "Alert"))
								.setTitle("Alert")
								.setPositiveButton("OK", null)
								.show();
								return;
							}
						}
						else if(m_count ==1) {
							// The second field is the host in both layouts.
							m_ip = st.nextToken();
						}
						else if(m_correct_name.equals("P2P")) {
							if(m_count ==2 ) {
								m_id = st.nextToken();
							}
							if(m_count == 3) {
								m_password = st.nextToken();
							}
							// Tokens past the known fields are still consumed, because the loop
							// only ends when the tokenizer runs out.
							if(m_count > 3) {
								st.nextToken();
							}
						}
						else {
							// The DDNS format has an extra field here that is skipped.
							if(m_count == 2) {
								st.nextToken();
							}
							if(m_count == 3) {
								m_id = st.nextToken();
							}
							if(m_count == 4) {
								m_password = st.nextToken();
							}
							if(m_count > 4) {
								st.nextToken();
							}
						}	
						m_count++;
					}
					
					System.out.println("ip = "+m_ip);
					System.out.println("id = "+m_id);
					
					// Save changes to the database.
					try {
						final SQLiteDatabase db = DbManager.getInstance(this).getDatabase();
						int check_count = 1;
						boolean duplication_check;

						//Find proper auto-increment value for server name
						do {
							Cursor cursor=db.rawQuery("SELECT rowid FROM Server "+"WHERE Name = '"+m_name+"';", null);
							if(cursor.getCount()>0) {
								cursor.close();
								duplication_check=true;
								check_count++;;
								m_name = String.format("DVR_%03d", check_count);
							}
							else {
								cursor.close();
								duplication_check=false;
							}
						}while(duplication_check);
						
						// Falls back to the user name "admin" when the code held no user field.
						if(m_id==null)m_id="admin";
						
						final ContentValues values = new ContentValues();
						values.put("Name", m_name);
						values.put("Host", m_ip);
						values.put("Port", "");
						values.put("User", m_id);
						values.put("Pass", m_password);
						// Type 0 means connectServer later opens the lily live view for this
						// server.
						values.put("Type", 0);
						values.put("MagicIP", 1);
						db.insert("Server", null, values);
						
						_mainAdapter.reload();
					}
					catch (SQLException e) {
						// Returning here also skips the super call.
						Toast.makeText(this, getString(R.string.toast_failed_add_server), Toast.LENGTH_LONG).show();
						return;
					} 
				} 
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		final MenuInflater inf = getMenuInflater();
		// The menu header shows the long-pressed server's name.
		final Map<String, String> item = _mainAdapter.getItem(((AdapterContextMenuInfo)menuInfo).position);

		menu.setHeaderTitle(item.get("Name"));
		inf.inflate(R.menu.activity_main_context, menu);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case R.id.menu_edit: {
				final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				final Intent intent = new Intent(this, EditServerActivity.class);
				final String name = _mainAdapter.getItem(menuInfo.position).get("Name");

				// The edit screen gets only the name and must look the server up by it.
				intent.putExtra("Name", name);
				startActivityForResult(intent, ACTIVITY_EDIT_SERVER);
				break;
			}

			case R.id.menu_delete: {
				final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
				final String name = _mainAdapter.getItem(menuInfo.position).get("Name");

				new AlertDialog.Builder(this)
					.setMessage(String.format(getString(R.string.alert_delete_server_message), name))
					.setTitle(getString(android.R.string.dialog_alert_title))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Delete the server from the list.
								DbManager.getInstance(MainActivity.this).getDatabase().delete("Server", "Name = ?", new String[]{ name });
								_mainAdapter.reload();
							}
							catch (SQLException e) {
								Toast.makeText(MainActivity.this, getString(R.string.toast_failed_delete_server), Toast.LENGTH_LONG).show();
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
				break;
			}

			case R.id.menu_connect: {
				final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();

				connectServer(menuInfo.position);
				break;
			}

			default:
				ret = super.onContextItemSelected(item);
		}

		return ret;
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		connectServer(position);
	}


	private void createDirectory() {
		File file = new File(Environment.getExternalStorageDirectory(),"/Catcheye");
		if(!file.exists()) {
			file.mkdirs();
		}
	}

	private void connectServer(int position) {
		final Map<String, String> item = _mainAdapter.getItem(position);
		Intent intent;

		// Type must be a numeric string. 0 opens the lily live view and any other value opens the
		// BluRiver one.
		if (Integer.parseInt(item.get("Type")) == 0) {
			intent = new Intent(this, com.belrebex.catcheye.lily.LiveActivity.class);
		}
		else {
			intent = new Intent(this, com.belrebex.catcheye.BluRiver.LiveActivity.class);
		}

		// All values go out as strings, exactly as load read them from the cursor.
		intent.putExtra("rowid", item.get("rowid"));
		intent.putExtra("Name", item.get("Name"));
		intent.putExtra("Host", item.get("Host"));
		intent.putExtra("Port", item.get("Port"));
		intent.putExtra("User", item.get("User"));
		intent.putExtra("Pass", item.get("Pass"));
		intent.putExtra("Type", item.get("Type"));
		intent.putExtra("MagicIP", item.get("MagicIP"));

		startActivityForResult(intent, ACTIVITY_LIVE);
	}


	/**
	 * Backs the list with one map per Server row, keyed by the column names of the query in load.
	 */
	private class MainAdapter extends ArrayAdapter<Map<String, String>> {
		public MainAdapter(Context context) {
			super(context, R.layout.list_row, new ArrayList<Map<String, String>>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.list_row, null);
			}

			final Map<String, String> item = getItem(position);
			final String[] types = getResources().getStringArray(R.array.value_server_type);
			// Type is used as an index into the server-type string array, so it must be a number
			// within that array's range.
			final String type = types[Integer.parseInt(item.get("Type"))];

			// Set the server name.
			final TextView textName = (TextView)view.findViewById(R.id.textName);
			textName.setText(item.get("Name"));

			// Set the server's context info.
			final TextView textInfo = (TextView)view.findViewById(R.id.textInfo);
			// Row subtitle such as "type / host:port".
			textInfo.setText(type + " / " + item.get("Host") + ":" + item.get("Port"));

			return view;
		}


		/**
		 * Clears before loading so rows are not listed twice, then notifies so the ListView
		 * redraws.
		 */
		public void reload() {
			clear();
			load();
			notifyDataSetChanged();
		}

		/**
		 * Reads each row as strings with getString, which is why Type is parsed back to an int
		 * elsewhere.
		 */
		private void load() {
			try {
				final SQLiteDatabase db = DbManager.getInstance(getContext()).getDatabase();
				final Cursor cursor = db.rawQuery("SELECT rowid, Name, Host, Port, User, Pass, Type, MagicIP FROM Server ORDER BY Name;", null);

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					final Map<String, String> item = new HashMap<String, String>();

					for (int i = 0; i < cursor.getColumnCount(); ++i) {
						item.put(cursor.getColumnName(i), cursor.getString(i));
					}

					add(item);
				}

				cursor.close();
			} catch (SQLException e) {
				// On failure the list stays empty, since reload has already cleared it.
				Toast.makeText(getContext(), getString(R.string.toast_failed_load_server_list), Toast.LENGTH_LONG).show();
			}
		}
	}
}
