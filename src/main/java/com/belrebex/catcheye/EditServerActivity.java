/*
 * Form screen that edits one Server row, chosen by the Name string extra of the launching intent
 * and shown in the add screen's layout. onCreate fills the fields from that row and then attaches
 * the listeners. After that, spinner and checkbox changes reshape the form as on the add screen
 * but keep the loaded text. Saving validates the fields, rejects a new name that another row
 * already uses, updates the row matched by the original name and returns RESULT_OK.
 */
package com.belrebex.catcheye;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class EditServerActivity extends SherlockActivity 
		implements TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_server);

		ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // A missing row or an SQLException shows a toast and leaves the form empty but open. The
        // listeners are attached only after this block, so setting the checkbox while loading does
        // not run onCheckedChanged.
        try {
    		SQLiteDatabase db = DbManager.getInstance(this).getDatabase();
    		Cursor cursor = db.rawQuery("SELECT Name, Host, Port, User, Pass, Type, MagicIP " + 
    				"FROM Server WHERE Name = ?;", new String[]{getIntent().getStringExtra("Name")});

    		if(cursor.getCount() == 0)
    		{
    			Toast.makeText(this, getString(R.string.toast_failed_load_server_info), Toast.LENGTH_LONG).show();
    			
    		}
    		else
    		{
    			cursor.moveToFirst();
    			// Logs every loaded column except Pass, at index 4.
    			Log.d("Edit", "Row Data " + 
    					cursor.getString(0) + " / " + 
    					cursor.getString(1) + " / " + 
    					cursor.getString(2) + " / " + 
    					cursor.getString(3) + " / " + 
    					cursor.getString(5) + " / " + 
    					cursor.getString(6));
    			
    			((EditText)findViewById(R.id.editName)).setText(cursor.getString(0));
    			((EditText)findViewById(R.id.editHost)).setText(cursor.getString(1));
    			((EditText)findViewById(R.id.editPort)).setText(cursor.getString(2));
    			((EditText)findViewById(R.id.editUser)).setText(cursor.getString(3));
    			((EditText)findViewById(R.id.editPass)).setText(cursor.getString(4));
    			((Spinner)findViewById(R.id.spinType)).setSelection(cursor.getInt(5));
    			((CheckBox)findViewById(R.id.checkMagicIP)).setChecked((cursor.getInt(6)==1)?true:false);
    		}
    		cursor.close();
    	} catch (SQLException e) {
			Toast.makeText(this, getString(R.string.toast_failed_load_server_info), Toast.LENGTH_LONG).show();
		}
        
        ((EditText)findViewById(R.id.editPass)).setOnEditorActionListener(this);      
        ((Spinner)findViewById(R.id.spinType)).setOnItemSelectedListener(this);
        
        ((CheckBox)findViewById(R.id.checkMagicIP)).setOnCheckedChangeListener(this);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_add_server, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        // Same menu handling as the add screen: Home goes back and save validates and updates.
        switch(item.getItemId()) {
        case android.R.id.home:
        	onBackPressed();
        	break;
        case R.id.menu_save:
        	onSave();
            break;
        default:
           bRet = super.onOptionsItemSelected(item);
           break;
        }

        return bRet;
    }
	
	/**
	 * Validation matches the add screen. The differences are the duplicate-name check and the
	 * write, which updates the existing row instead of inserting one.
	 */
	private void onSave()
	{
		EditText editName = (EditText)findViewById(R.id.editName);
		if(editName.getText().length() == 0) {
			Toast.makeText(this, String.format(getString(R.string.toast_required_field), 
					getString(R.string.label_server_name)), Toast.LENGTH_SHORT).show();
			editName.requestFocus();
			return;
		}
		
		EditText editHost = (EditText)findViewById(R.id.editHost);
		if(editHost.getText().length() == 0) {
			Toast.makeText(this, String.format(getString(R.string.toast_required_field), 
					getString(R.string.label_server_host)), Toast.LENGTH_SHORT).show();
			editHost.requestFocus();
			return;
		}
		
		EditText editPort = (EditText)findViewById(R.id.editPort);
		// Port may be empty only with MagicIP checked, since the port field is hidden then.
		if(editPort.getText().length() == 0 && !((CheckBox)findViewById(R.id.checkMagicIP)).isChecked()) {
			Toast.makeText(this, String.format(getString(R.string.toast_required_field), 
					getString(R.string.label_server_port)), Toast.LENGTH_SHORT).show();
			editPort.requestFocus();
			return;
		}
		
		try {
			EditText edit = (EditText)findViewById(R.id.editName);
			// An unchanged name skips the lookup, because it would find the row being edited and
			// report it as a duplicate.
			SQLiteDatabase db = DbManager.getInstance(this).getDatabase();
			
			// 이름이 바뀐 경우만 체크...
			if(!getIntent().getStringExtra("Name").equals(edit.getText().toString()))
			{
				boolean bExist = false;
				Cursor cursor = db.rawQuery("SELECT rowid FROM Server WHERE Name = ?;", 
						new String[]{edit.getText().toString()});
				if(cursor.getCount() > 0) bExist = true;
				cursor.close();
				
				if(bExist)
				{
					Toast.makeText(this, getString(R.string.toast_exist_name), Toast.LENGTH_SHORT).show();
					edit.requestFocus();
					return;
				}
			}
			
			ContentValues row = new ContentValues();
			row.put("Name", ((EditText)findViewById(R.id.editName)).getText().toString());
			row.put("Host", ((EditText)findViewById(R.id.editHost)).getText().toString());
			row.put("Port", ((EditText)findViewById(R.id.editPort)).getText().toString());
			row.put("User", ((EditText)findViewById(R.id.editUser)).getText().toString());
			row.put("Pass", ((EditText)findViewById(R.id.editPass)).getText().toString());
			row.put("Type", ((Spinner)findViewById(R.id.spinType)).getSelectedItemPosition());
			// MagicIP is written as the string 1 or 0 and read back in onCreate as getInt(6)
			// compared with 1.
			row.put("MagicIP", ((CheckBox)findViewById(R.id.checkMagicIP)).isChecked()?"1":"0");
			// Matching on the original name lets a rename change the primary key itself. For
			// example, renaming A to B, once no row named B is found, turns the row where Name = A
			// into Name = B.
			db.update("Server", row, "Name = ?", 
					new String[]{getIntent().getStringExtra("Name")});
		} catch (SQLException e) {
			Toast.makeText(this, getString(R.string.toast_failed_edit_server), Toast.LENGTH_LONG).show();
			return;
		}

		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done on the password field submits the form; returning false lets the editor's default
		// handling still run.
		if(actionId == EditorInfo.IME_ACTION_DONE) onSave();
		return false;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		Log.d("", "spinner select id : " + id);
		// changeTypeFoState here leaves field text alone, so the values loaded from the row
		// survive a type change.
		changeTypeFoState(id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unlike the add screen, toggling MagicIP here leaves the user field untouched, so the
		// stored user name survives.
		if(isChecked)
		{
			((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_device_name);
	        ((TextView)findViewById(R.id.textPort)).setVisibility(View.INVISIBLE);
	        ((EditText)findViewById(R.id.editPort)).setVisibility(View.INVISIBLE);

	        TextView textUser = ((TextView)findViewById(R.id.textUser));
	        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)textUser.getLayoutParams();
	        // addRule replaces the earlier BELOW anchor, so the user row sits under the host in
	        // place of the hidden port row.
	        rp.addRule(RelativeLayout.BELOW, R.id.editHost);
	        textUser.setLayoutParams(rp);
		}
		else
		{
			((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_host);
	        ((TextView)findViewById(R.id.textPort)).setVisibility(View.VISIBLE);
	        ((EditText)findViewById(R.id.editPort)).setVisibility(View.VISIBLE);

	        TextView textUser = ((TextView)findViewById(R.id.textUser));
	        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)textUser.getLayoutParams();
	        rp.addRule(RelativeLayout.BELOW, R.id.editPort);
	        textUser.setLayoutParams(rp);
		}
	}
	
	// Server types 1 and 2 cannot use MagicIP
	public void changeTypeFoState(long nType)
	{
		// For types 1 and 2, unchecking a checked box runs onCheckedChanged, which shows the port
		// row again; the host label is also set here for an already unchecked box. Other types
		// enable the box and get its current state's layout directly, since enabling fires no
		// check change.
		if(nType == 1 || nType == 2)
		{
			((CheckBox)findViewById(R.id.checkMagicIP)).setChecked(false);
			((CheckBox)findViewById(R.id.checkMagicIP)).setEnabled(false);
			
			((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_host);
	        
			((EditText)findViewById(R.id.editHost)).setEnabled(true);
			((EditText)findViewById(R.id.editPort)).setEnabled(true);
			((EditText)findViewById(R.id.editUser)).setEnabled(true);
			((EditText)findViewById(R.id.editPass)).setEnabled(true);
		}
		else
		{
			((CheckBox)findViewById(R.id.checkMagicIP)).setEnabled(true);
			
			if(((CheckBox)findViewById(R.id.checkMagicIP)).isChecked())
			{
				((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_device_name);
		        ((TextView)findViewById(R.id.textPort)).setVisibility(View.INVISIBLE);
		        ((EditText)findViewById(R.id.editPort)).setVisibility(View.INVISIBLE);

		        TextView textUser = ((TextView)findViewById(R.id.textUser));
		        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)textUser.getLayoutParams();
		        rp.addRule(RelativeLayout.BELOW, R.id.editHost);
		        textUser.setLayoutParams(rp);
			}
			else
			{
				((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_host);
		        ((TextView)findViewById(R.id.textPort)).setVisibility(View.VISIBLE);
		        ((EditText)findViewById(R.id.editPort)).setVisibility(View.VISIBLE);

		        TextView textUser = ((TextView)findViewById(R.id.textUser));
		        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)textUser.getLayoutParams();
		        rp.addRule(RelativeLayout.BELOW, R.id.editPort);
		        textUser.setLayoutParams(rp);
			}

			((EditText)findViewById(R.id.editHost)).setEnabled(true);
			((EditText)findViewById(R.id.editUser)).setEnabled(true);
			((EditText)findViewById(R.id.editPass)).setEnabled(true);

		}
	}
}
