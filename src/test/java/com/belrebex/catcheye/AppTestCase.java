package com.belrebex.catcheye;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteClosable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void clickMenu(Activity activity, int id) {
		assertTrue(shadowOf(activity).clickMenuItem(id));
	}
}
