/*
 * Tests the server list on MainActivity: rows saved with saveServer, adding and editing through
 * screens started for a result, deleting from the long-press menu, adding servers from scanned QR
 * codes, and starting the live view that matches a row's type. startedActivity builds the activity
 * the main screen just started and keeps its intent in _started. returnResult hands the child's
 * result back with that same intent, so the two are called in that order for each child. Rows are
 * read after populateItems, because Robolectric's ListView has no child views until asked to
 * populate them.
 */
package com.belrebex.catcheye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest extends AppTestCase {

	private MainActivity startMain() {
		// setup takes the activity through create, start and resume before its rows are populated.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getListView()).populateItems();
		return main;
	}

	private static String rowText(MainActivity main, int position, int id) {
		// Repopulating on each read makes the rows follow the adapter after a returned result has
		// changed the list.
		shadowOf(main.getListView()).populateItems();
		return ((TextView) main.getListView().getChildAt(position).findViewById(id)).getText().toString();
	}

	private static int rowCount(MainActivity main) {
		shadowOf(main.getListView()).populateItems();
		return main.getListView().getAdapter().getCount();
	}

	private Intent _started;

	/** Runs the activity that the main screen started; returnResult hands its result back. */
	private <T extends Activity> T startedActivity(MainActivity main, Class<T> type) {
		// Takes the next activity started for a result and checks its class. The child is built
		// from a copy of the intent, so _started keeps the intent as it was sent.
		_started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), _started.getComponent().getClassName());
		return Robolectric.buildActivity(type, new Intent(_started)).setup().get();
	}

	private void returnResult(MainActivity main, Activity child) {
		ShadowActivity shadow = shadowOf(child);
		// receiveResult matches on _started and delivers the child's code and intent to the main
		// screen's onActivityResult.
		shadowOf(main).receiveResult(_started, shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Long-presses a row and picks an item of the context menu that opens. */
	private static void contextMenu(MainActivity main, int position, int index) {
		// Item 1 opens the edit screen and item 2 asks to delete, as the tests below use them.
		main.getListView().getChildAt(position).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void listsSavedServersWithTypeAndAddress() {
		saveServer("Shop", "10.0.0.5", "9000", 1, 0);
		// Type 0 is the Lily DVR. The last argument 1 marks a magic-IP server, which is listed
		// with an empty port after the colon.
		saveServer("Home", "cam-home", "", 0, 1);
		MainActivity main = startMain();

		assertTrue(new File(Environment.getExternalStorageDirectory(), "Catcheye").isDirectory());
		// Home was saved after Shop yet is listed first, so rows follow name order.
		assertEquals(2, rowCount(main));
		assertEquals("Home", rowText(main, 0, R.id.textName));
		assertEquals("Lily DVR / cam-home:", rowText(main, 0, R.id.textInfo));
		assertEquals("HD DVR / 10.0.0.5:9000", rowText(main, 1, R.id.textInfo));
	}

	@Test
	public void addServerRefusesMissingFieldsAndDuplicatesThenSaves() {
		saveServer("Shop", "10.0.0.5", "9000", 1, 0);
		MainActivity main = startMain();
		clickMenu(main, R.id.menu_add);
		AddServerActivity add = startedActivity(main, AddServerActivity.class);

		((Spinner) add.findViewById(R.id.spinType)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		type(add, R.id.editName, "Office");
		type(add, R.id.editHost, "192.0.2.1");
		clickMenu(add, R.id.menu_save);
		// With a name and a host but no port, the save is refused with a toast and the screen
		// stays open.
		assertEquals("Port is required.", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Shop already exists, so the name is refused even with the port filled in.
		type(add, R.id.editName, "Shop");
		type(add, R.id.editPort, "9000");
		clickMenu(add, R.id.menu_save);
		assertEquals(add.getString(R.string.toast_exist_name), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// A new name saves and finishes the screen, and Office sorts before Shop into row 0.
		type(add, R.id.editName, "Office");
		clickMenu(add, R.id.menu_save);
		assertTrue(add.isFinishing());
		returnResult(main, add);
		assertEquals(2, rowCount(main));
		assertEquals("NVR / 192.0.2.1:9000", rowText(main, 0, R.id.textInfo));
	}

	@Test
	public void magicIpHidesPortAndSavesWithoutIt() {
		MainActivity main = startMain();
		clickMenu(main, R.id.menu_add);
		AddServerActivity add = startedActivity(main, AddServerActivity.class);

		// Ticking magic IP relabels the host field as a device name and hides the port, so the
		// server saves without one.
		add.findViewById(R.id.checkMagicIP).performClick();
		assertEquals(add.getString(R.string.label_server_device_name),
				((TextView) add.findViewById(R.id.textHost)).getText().toString());
		assertFalse(add.findViewById(R.id.editPort).isShown());
		type(add, R.id.editName, "Cam");
		type(add, R.id.editHost, "device-7");
		clickMenu(add, R.id.menu_save);
		assertTrue(add.isFinishing());
		returnResult(main, add);
		assertEquals("Lily DVR / device-7:", rowText(main, 0, R.id.textInfo));
	}

	@Test
	public void editRenamesServer() {
		saveServer("Shop", "10.0.0.5", "9000", 2, 0);
		MainActivity main = startMain();
		// Long-presses row 0 and picks the edit item.
		contextMenu(main, 0, 1);
		EditServerActivity edit = startedActivity(main, EditServerActivity.class);

		assertEquals("10.0.0.5", ((EditText) edit.findViewById(R.id.editHost)).getText().toString());
		// The spinner is preset to the saved type, 2, which is listed as PC DVR.
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spinType)).getSelectedItemPosition());
		// The password that saveServer stores, 1234, must not appear in any log line while the
		// edit screen opens.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse("password logged: " + item.msg, item.msg.contains("1234"));
		type(edit, R.id.editName, "Store");
		clickMenu(edit, R.id.menu_save);
		assertTrue(edit.isFinishing());
		returnResult(main, edit);
		assertEquals(1, rowCount(main));
		assertEquals("Store", rowText(main, 0, R.id.textName));
		assertEquals("PC DVR / 10.0.0.5:9000", rowText(main, 0, R.id.textInfo));
	}

	@Test
	public void deleteAsksThenRemovesServer() {
		saveServer("Shop", "10.0.0.5", "9000", 1, 0);
		saveServer("Zoo", "10.0.0.6", "9000", 1, 0);
		MainActivity main = startMain();
		// Row 0 is Shop, and item 2 asks for a confirmation that names it.
		contextMenu(main, 0, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Shop?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the delete and the list refresh run before rows are counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, rowCount(main));
		assertEquals("Zoo", rowText(main, 0, R.id.textName));
	}

	private void scan(MainActivity main, String text) {
		clickMenu(main, R.id.menu_scan_qr);
		CaptureActivity scanner = startedActivity(main, CaptureActivity.class);
		// The scanner's content view holds one vertical layout, with the text field first and the
		// OK button second.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(text);
		// OK sets RESULT_OK with the text in SCAN_RESULT and finishes, and returnResult passes it
		// to the main screen.
		form.getChildAt(1).performClick();
		returnResult(main, scanner);
	}

	@Test
	public void scannedCodesBecomeNumberedServers() {
		MainActivity main = startMain();
		// A P2P code carries device, user and password, while a DDNS code has one skipped field
		// between host and user. Both become magic-IP Lily DVR rows named DVR_ with a three-digit
		// count in scan order.
		scan(main, "P2P,cam-one,user1,pw1");
		scan(main, "DDNS,dvr.example.net,skip,user2,pw2");

		assertEquals(2, rowCount(main));
		assertEquals("DVR_001", rowText(main, 0, R.id.textName));
		assertEquals("Lily DVR / cam-one:", rowText(main, 0, R.id.textInfo));
		assertEquals("DVR_002", rowText(main, 1, R.id.textName));
		assertEquals("Lily DVR / dvr.example.net:", rowText(main, 1, R.id.textInfo));

		// Fields past the password are ignored.
		scan(main, "P2P,cam-two,user3,pw3,extra");
		scan(main, "DDNS,dvr.example.org,skip,user4,pw4,extra,more");
		assertEquals(4, rowCount(main));
		assertEquals("Lily DVR / cam-two:", rowText(main, 2, R.id.textInfo));
		assertEquals("Lily DVR / dvr.example.org:", rowText(main, 3, R.id.textInfo));

		// A code that is neither P2P nor DDNS adds no row. It shows an alert with invalid_qr_code
		// formatted with "Alert".
		scan(main, "WIFI,somewhere");
		assertEquals(4, rowCount(main));
		assertEquals(String.format(main.getString(R.string.invalid_qr_code), "Alert"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tappingRowStartsLiveViewOfItsType() {
		saveServer("Lily", "cam-home", "", 0, 1);
		saveServer("Nvr", "192.0.2.9", "8000", 3, 0);
		MainActivity main = startMain();
		ListView list = main.getListView();

		// Type 0 starts the lily LiveActivity, and a magic-IP row passes MagicIP "1".
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent lily = shadowOf(main).getNextStartedActivity();
		assertEquals(com.belrebex.catcheye.lily.LiveActivity.class.getName(), lily.getComponent().getClassName());
		assertEquals("cam-home", lily.getStringExtra("Host"));
		assertEquals("1", lily.getStringExtra("MagicIP"));

		// Type 3 starts the BluRiver LiveActivity with the name, port, type and user as string
		// extras.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent nvr = shadowOf(main).getNextStartedActivity();
		assertEquals(com.belrebex.catcheye.BluRiver.LiveActivity.class.getName(), nvr.getComponent().getClassName());
		assertEquals("Nvr", nvr.getStringExtra("Name"));
		assertEquals("8000", nvr.getStringExtra("Port"));
		assertEquals("3", nvr.getStringExtra("Type"));
		assertEquals("admin", nvr.getStringExtra("User"));
	}
}
