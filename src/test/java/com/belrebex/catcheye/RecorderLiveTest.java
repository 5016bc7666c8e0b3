/*
 * Runs the live view of the HD DVR, PC DVR and NVR against an in-process Recorder with three
 * channels, PTZ on channel 0 and lost video on channel 2. connect saves a server for the
 * recorder's port and starts the live view from the list. liveView then checks channel names, the
 * video asked for in each grid layout, double-tap switching and the PTZ button, reading the
 * recorder's log through saw. Other tests cover the snapshot, picture scaling, orientation, a
 * dropped or silent session, the hand-off to playback, and refused logins or closed ports, which
 * must return to the list with a toast.
 */
package com.belrebex.catcheye;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belrebex.catcheye.BluRiver.LiveActivity;
import com.belrebex.catcheye.BluRiver.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import standin.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live view of the three recorder types, started from the list, against the stand-in recorder. */
@RunWith(RobolectricTestRunner.class)
public class RecorderLiveTest extends AppTestCase {
	private Recorder _recorder;
	private ActivityController<LiveActivity> _live;

	/**
	 * Either field is null when a test never set it or already ended it itself.
	 */
	@After
	public void stop() {
		if (_live != null)
			_live.pause().stop().destroy();
		if (_recorder != null)
			_recorder.close();
	}

	private LiveActivity connect(String provider, int type, String pass, String... names) throws Exception {
		// PTZ is on channel 0 only and video loss on channel 2, so the recorder never sends frames
		// for the third channel.
		_recorder = new Recorder(provider, "admin", pass, names, Collections.singleton(0), new HashSet<Integer>(Arrays.asList(2)));
		// The type argument selects which connector the live view uses for this recorder.
		saveServer("Dvr", "127.0.0.1", String.valueOf(_recorder.start(0)), type, 0);
		_live = connectFromList(LiveActivity.class);
		return _live.get();
	}

	/** Connects, sees names and video, changes the grid, double taps back and presses PTZ. */
	private LiveActivity liveView(String provider, int type, String first, String all, boolean ptz) throws Exception {
		// The password 1234 matches the recorder's, so the login is accepted.
		final LiveActivity live = connect(provider, type, "1234", "Front", "Back", "Yard");
		waitFor("channel names", () -> text(live, R.id.textInfo).equals(first));
		waitFor("video of channel 0", () -> _recorder.saw("video ch=0 on") && !live.getChannel(0).isVideoLoss()
				&& text(live, R.id.textDate).length() > 0);
		// In the single view only the shown channel's video is asked for.
		assertFalse(_recorder.saw("video ch=1 on"));

		// The four-way grid names every channel and asks for channel 1's video too, while channel
		// 2 stays lost.
		clickMenu(live, R.id.menu_div4);
		assertEquals(all, text(live, R.id.textInfo));
		waitFor("video of channel 1", () -> _recorder.saw("video ch=1 on") && !live.getChannel(1).isVideoLoss());

		// Double-tapping a grid tile gives a single view of that channel, and channel 0, no longer
		// shown, has its video stopped.
		live.onDoubleTap(1);
		assertEquals(1, live.getDivision());
		waitFor("channel 0 stopped", () -> _recorder.saw("video ch=0 off"));
		live.onDoubleTap(0);
		live.onDoubleTap(0);
		// After two double taps on channel 0, only its name is left in the info label.
		assertEquals(first, text(live, R.id.textInfo));

		// The PTZ buttons sit on the page that holds channel 0's GL view, and they show only for
		// the types whose recorder reports PTZ.
		View page = (View) live.getChannel(0).getGLView().getParent();
		assertEquals(ptz ? View.VISIBLE : View.INVISIBLE, page.findViewById(R.id.panLeft).getVisibility());
		if (ptz) {
			// Pressing the button must reach the recorder as a pan-left followed by a stop on
			// channel 0.
			press(page.findViewById(R.id.panLeft));
			waitFor("PTZ move and stop", () -> _recorder.saw("ptz ch=0 pan-left") && _recorder.saw("ptz ch=0 stop"));
		}
		return live;
	}

	@Test
	public void hdDvrLiveView() throws Exception {
		LiveActivity live = liveView("hddvr", SearchActivity.DVR_TYPE_HDDVR, "Front", "Front, Back, Yard", true);

		String saved = snapshot(live, live.getChannel(0).getGLView().getRenderer());
		// Channel 0 is saved as ch1, followed by the date, the time and .png.
		assertTrue(saved, saved.matches("live_ch1_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.png"));
		waitFor("saved toast", () -> ("Saved " + saved).equals(ShadowToast.getTextOfLatestToast()));

		// HD DVR hides the search item, which the NVR uses to open playback.
		assertFalse(live._menu.findItem(R.id.menu_search).isVisible());

		// A 4:3 picture in a portrait view keeps its shape: its height shrinks by the ratio quotient.
		GLRenderer renderer = live.getChannel(0).getGLView().getRenderer();
		// The renderer is driven by hand with a 480x640 surface and a 640x480 video. The surface
		// aspect of 0.75 divided by the video's 1.333 gives a y scale of 0.5625, while x stays at
		// 1.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 640);
		renderer.setVideoSize(640, 480);
		renderer.onDrawFrame(null);
		// The private _matrix is read by reflection. In a column-major 4x4 matrix, indices 0 and 5
		// hold the x and y scales.
		Field field = GLRenderer.class.getDeclaredField("_matrix");
		field.setAccessible(true);
		float[] matrix = (float[]) field.get(renderer);
		assertEquals(1.0f, matrix[0], 0.001f);
		assertEquals(0.5625f, matrix[5], 0.001f);

		// Landscape gives the pager the whole screen; portrait brings the bar and labels back.
		// Focus, once laid out, takes the labels' height.
		_live.windowFocusChanged(true);
		RuntimeEnvironment.setQualifiers("+land");
		_live.configurationChange(live.getResources().getConfiguration());
		assertFalse(live.getSupportActionBar().isShowing());
		assertEquals(0, live.findViewById(R.id.textInfo).getLayoutParams().height);
		// In landscape the pager takes the display's full height.
		assertEquals(live.getWindowManager().getDefaultDisplay().getHeight(), live.getPager().getLayoutParams().height);
		// Focus regained in landscape, with the labels collapsed, keeps their height for portrait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		_live.windowFocusChanged(false).windowFocusChanged(true);
		RuntimeEnvironment.setQualifiers("+port");
		_live.configurationChange(live.getResources().getConfiguration());
		// The action bar may return only after the looper runs, so it is waited for.
		waitFor("the bar back", () -> live.getSupportActionBar().isShowing());
		assertTrue(live.findViewById(R.id.textInfo).getLayoutParams().height > 0);
	}

	/**
	 * Counts running threads whose names start with Timer-, the default name of java.util.Timer
	 * threads.
	 */
	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void pcDvrLiveView() throws Exception {
		// The count is taken before connecting, so timers still running from earlier tests do not
		// fail the check.
		long timers = timerThreads();
		// The PC DVR recorder sends only a channel count and no names or PTZ, so the app shows
		// numbered names and hides the PTZ buttons.
		LiveActivity live = liveView("powernet", SearchActivity.DVR_TYPE_PCDVR, "Channel 1", "Channel 1, Channel 2, Channel 3", false);

		// The recorder drops the session: the list comes back and the keep-alive stops.
		_recorder.close();
		waitFor("back to the list", () -> live.isFinishing());
		// Falling back to the starting count means the session's timer thread has ended.
		waitFor("keep-alive stopped", () -> timerThreads() <= timers);
	}

	@Test
	public void leavingARecorderThatSendsNothingEndsTheSession() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			saveServer("Dvr", "127.0.0.1", String.valueOf(silent.getLocalPort()), SearchActivity.DVR_TYPE_HDDVR, 0);
			_live = connectFromList(LiveActivity.class);
			// Accepts the app's connection and reads one byte, so the app has sent its login and
			// waits for an answer that never comes.
			Socket device = silent.accept();
			InputStream login = device.getInputStream();
			login.read();
			// Should the app wait on its read, the device's end closes after ten seconds.
			Thread watchdog = new Thread(() -> {
				try {
					Thread.sleep(10000);
					device.close();
				} catch (Exception e) {
				}
			});
			// As a daemon, the watchdog never keeps the JVM running.
			watchdog.setDaemon(true);
			watchdog.start();
			long start = System.currentTimeMillis();
			_live.pause();
			// Pausing must not block on that read, and five seconds stays well under the
			// watchdog's ten.
			assertTrue(System.currentTimeMillis() - start < 5000);
			_live.stop().destroy();
			_live = null;
			// After destroy the app must close its end. The read reaches -1 within five seconds,
			// or it throws SocketTimeoutException and the test fails.
			device.setSoTimeout(5000);
			while (login.read() != -1)
				;
		}
	}

	@Test
	public void nvrLiveViewOpensPlayback() throws Exception {
		LiveActivity live = liveView("nvr", SearchActivity.DVR_TYPE_NVR, "Front", "Front, Back, Yard", true);

		// Leaving the screen and coming back starts the shown channel's video again.
		_live.pause();
		// Clearing the log makes the wait below see only the video asked for after resume.
		_recorder.clearLog();
		_live.resume();
		waitFor("video after coming back", () -> _recorder.saw("video ch=0 on"));

		clickMenu(live, R.id.menu_search);
		// The search item starts SearchActivity with the NVR's type, the same port and the saved
		// password as extras.
		Intent search = shadowOf(live).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("3", search.getStringExtra("Type"));
		assertEquals(String.valueOf(live.getIntent().getStringExtra("Port")), search.getStringExtra("Port"));
		assertEquals("1234", search.getStringExtra("Pass"));
	}

	private static void forgetServers() {
		// Deletes every row of the Server table.
		DbManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase().delete("Server", null, null);
	}

	private void endsWith(String provider, int type, String pass, String toast) throws Exception {
		// Clearing the table first leaves only the server that connect saves next.
		forgetServers();
		LiveActivity live = connect(provider, type, pass, "Front");
		// A failed session finishes the live view, which returns to the list.
		waitFor(provider + " back to the list", () -> live.isFinishing());
		assertEquals(provider, toast, ShadowToast.getTextOfLatestToast());
		// The controller is ended here because endsWith runs several times in one test.
		_live.pause().stop().destroy();
		_live = null;
		_recorder.close();
	}

	@Test
	public void refusedLoginAndClosedPortReturnToList() throws Exception {
		// The recorder expects 1234, so "secret" is refused.
		endsWith("hddvr", SearchActivity.DVR_TYPE_HDDVR, "secret", "Login failed.");
		endsWith("powernet", SearchActivity.DVR_TYPE_PCDVR, "secret", "Login failed.");
		// The NVR's connector reports a refused login as a plain disconnect.
		ShadowToast.reset();
		endsWith("nvr", SearchActivity.DVR_TYPE_NVR, "secret", null);

		// Binding port 0 and closing it at once leaves a local port with nothing listening, so
		// connecting to it fails.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Types 1 to 3 are HD DVR, PC DVR and NVR, and each must report Connection failed.
		for (int type = 1; type <= 3; type++) {
			forgetServers();
			saveServer("Dvr", "127.0.0.1", String.valueOf(closed), type, 0);
			_live = connectFromList(LiveActivity.class);
			LiveActivity live = _live.get();
			waitFor("type " + type + " back to the list", () -> live.isFinishing());
			assertEquals("Connection failed.", ShadowToast.getTextOfLatestToast());
			_live.pause().stop().destroy();
			_live = null;
		}
	}
}
