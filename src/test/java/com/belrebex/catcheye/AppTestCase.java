package com.belrebex.catcheye;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.content.ContentValues;
import android.database.sqlite.SQLiteClosable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh database: DbManager keeps its instance in static fields, which outlive
 * a test inside one Robolectric sandbox; they are closed and cleared around each test.
 */
public abstract class AppTestCase {
	@Before
	@After
	public void resetDatabase() throws Exception {
		for (String name : new String[] { "_db", "_dbManager" }) {
			Field field = DbManager.class.getDeclaredField(name);
			field.setAccessible(true);
			Object open = field.get(null);
			if (open instanceof SQLiteClosable)
				((SQLiteClosable) open).close();
			field.set(null, null);
		}
	}

	/** Saves a server with user admin and password 1234. */
	protected static void saveServer(String name, String host, String port, int type, int magicIp) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Host", host);
		values.put("Port", port);
		values.put("User", "admin");
		values.put("Pass", "1234");
		values.put("Type", type);
		values.put("MagicIP", magicIp);
		DbManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase().insert("Server", null, values);
	}

	/** Starts the server list and taps its first row, as a user connects to a server. */
	protected static <T extends Activity> ActivityController<T> connectFromList(Class<T> type) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses and releases a view, as a finger does. */
	protected static void press(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Saves the image of the shown channel from the menu, playing the GL thread's part (its frame
	 * drawn), and returns the saved file's name.
	 */
	protected static String snapshot(Activity activity, GLRenderer renderer) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		clickMenu(activity, R.id.menu_save_image);
		renderer.onSurfaceChanged(null, 64, 48);
		renderer.onDrawFrame(null);
		String[] saved = new File(Environment.getExternalStorageDirectory(), "Catcheye").list();
		assertEquals(1, saved.length);
		return saved[0];
	}

	/**
	 * Runs the main looper, its clock keeping pace, until the condition holds, for at most ten
	 * seconds.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Pauses the screen for three seconds of its clock, sees that its date label is no longer
	 * refreshed, then stops and destroys it.
	 */
	protected static void pauseStopsTheClock(ActivityController<? extends Activity> controller) {
		Activity activity = controller.pause().get();
		((TextView) activity.findViewById(R.id.textDate)).setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("", text(activity, R.id.textDate));
		controller.stop().destroy();
	}

	protected static void clickMenu(Activity activity, int id) {
		assertTrue(shadowOf(activity).clickMenuItem(id));
	}
}
