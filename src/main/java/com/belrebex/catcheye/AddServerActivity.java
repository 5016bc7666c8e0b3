/*
 * Form screen that creates a Server row. onCreate attaches this activity to the password field's
 * Done key, the type spinner and the MagicIP checkbox, then resets the form for type 0. Type
 * changes and checkbox toggles reshape the form: in MagicIP mode the host field is relabeled, the
 * port row is hidden and the user row moves up under the host. Saving, from the menu or the Done
 * key, validates the fields, rejects a name already in use, inserts the row and returns RESULT_OK;
 * any failure keeps the screen open.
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

public class AddServerActivity extends SherlockActivity 
		implements TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_server);
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        ((EditText)findViewById(R.id.editPass)).setOnEditorActionListener(this);      
        ((Spinner)findViewById(R.id.spinType)).setOnItemSelectedListener(this);
        
        ((CheckBox)findViewById(R.id.checkMagicIP)).setOnCheckedChangeListener(this);
        
        // Starts the form in the type-0 layout, which enables the MagicIP box and shows the layout
        // for the box's current state.
        changeTypeFoState(0);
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

        // Home acts like Back and discards the form, save runs the same path as the keyboard Done
        // key, and any other item goes to the superclass.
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
	 * Checks name, host and port in that order and stops at the first empty one, with a toast
	 * naming it and focus on it. Each early return leaves the activity open and the input intact.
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
		// Port is required only without MagicIP, because that mode hides the port field; an empty
		// port is then saved as an empty string.
		if(editPort.getText().length() == 0 && !((CheckBox)findViewById(R.id.checkMagicIP)).isChecked()) {
			Toast.makeText(this, String.format(getString(R.string.toast_required_field), 
					getString(R.string.label_server_port)), Toast.LENGTH_SHORT).show();
			editPort.requestFocus();
			return;
		}
		
		try {
			boolean bExist = false;
			EditText edit = (EditText)findViewById(R.id.editName);
			SQLiteDatabase db = DbManager.getInstance(this).getDatabase();
			// Name is the table's primary key, so an existing row with the same name is reported
			// here before the insert is tried. The name is bound as an argument, not spliced into
			// the SQL.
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
			
			ContentValues row = new ContentValues();
			// Port is kept as the entered text, Type as the spinner position, and MagicIP as the
			// integer 1 or 0.
			row.put("Name", ((EditText)findViewById(R.id.editName)).getText().toString());
			row.put("Host", ((EditText)findViewById(R.id.editHost)).getText().toString());
			row.put("Port", ((EditText)findViewById(R.id.editPort)).getText().toString());
			row.put("User", ((EditText)findViewById(R.id.editUser)).getText().toString());
			row.put("Pass", ((EditText)findViewById(R.id.editPass)).getText().toString());
			row.put("Type", ((Spinner)findViewById(R.id.spinType)).getSelectedItemPosition());
			row.put("MagicIP", ((CheckBox)findViewById(R.id.checkMagicIP)).isChecked()?1:0);
			db.insert("Server", null, row);
		} catch (SQLException e) {
			Toast.makeText(this, getString(R.string.toast_failed_add_server), Toast.LENGTH_LONG).show();
			return;
		}

		setResult(Activity.RESULT_OK);
		finish();
	}

	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done on the password field submits the form. Returning false leaves the event
		// unconsumed, so the editor's default handling still runs.
		if(actionId == EditorInfo.IME_ACTION_DONE) onSave();
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		Log.d("", "spinner select id : " + id);
		// The adapter's row id is passed as the type. changeTypeFoState also empties host, port,
		// user and password, so switching type discards what was typed.
		changeTypeFoState(id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking MagicIP changes the host label to the device-name label, hides the port label
		// and field, and fills user with admin. Unchecking reverses each step and clears user.
		if(isChecked)
		{
			((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_device_name);
	        ((TextView)findViewById(R.id.textPort)).setVisibility(View.INVISIBLE);
	        ((EditText)findViewById(R.id.editPort)).setVisibility(View.INVISIBLE);
	        ((EditText)findViewById(R.id.editUser)).setText("admin");

	        TextView textUser = ((TextView)findViewById(R.id.textUser));
	        // Anchoring textUser below editHost moves the user row up into the hidden port row's
	        // place. addRule replaces the previous BELOW anchor, and setLayoutParams makes the
	        // layout take the change.
	        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)textUser.getLayoutParams();
	        rp.addRule(RelativeLayout.BELOW, R.id.editHost);
	        textUser.setLayoutParams(rp);
		}
		else
		{
			((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_host);
	        ((TextView)findViewById(R.id.textPort)).setVisibility(View.VISIBLE);
	        ((EditText)findViewById(R.id.editPort)).setVisibility(View.VISIBLE);
	        ((EditText)findViewById(R.id.editUser)).setText("");
			
	        TextView textUser = ((TextView)findViewById(R.id.textUser));
	        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)textUser.getLayoutParams();
	        rp.addRule(RelativeLayout.BELOW, R.id.editPort);
	        textUser.setLayoutParams(rp);
		}
	}
	
	// Server types 1 and 2 cannot use MagicIP
	public void changeTypeFoState(long nType)
	{
		((EditText)findViewById(R.id.editHost)).setText("");
		((EditText)findViewById(R.id.editPort)).setText("");
		((EditText)findViewById(R.id.editUser)).setText("");
		((EditText)findViewById(R.id.editPass)).setText("");

		// For types 1 and 2, unchecking a checked box fires onCheckedChanged, which restores the
		// host label, shows the port row and clears user. The host label is also set here for the
		// case where the box was already unchecked. For example, choosing type 2 with MagicIP
		// checked leaves the box unchecked and disabled and the port row visible.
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
			
			// Applies the same layout as onCheckedChanged directly, because enabling the box does
			// not change its checked state and so fires no callback. After the fields were cleared
			// above, user becomes admin here.
			if(((CheckBox)findViewById(R.id.checkMagicIP)).isChecked())
			{
				((TextView)findViewById(R.id.textHost)).setText(R.string.label_server_device_name);
		        ((TextView)findViewById(R.id.textPort)).setVisibility(View.INVISIBLE);
		        ((EditText)findViewById(R.id.editPort)).setVisibility(View.INVISIBLE);
		        ((EditText)findViewById(R.id.editUser)).setText("admin");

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
		        ((EditText)findViewById(R.id.editUser)).setText("");
				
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
