package com.belrebex.catcheye;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.belrebex.catcheye.lily.LiveActivity;
import com.belrebex.catcheye.lily.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view and playback of a lily device, through the SDK stand-in, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class LilyTest extends AppTestCase {
	private final LocalDate _recorded = LocalDate.now().minusDays(3);
	private Recorder _device;
	private ActivityController<? extends Activity> _open;

	@After
	public void stop() {
		if (_open != null)
			_open.pause().stop().destroy();
		_device.close();
		System.clearProperty("lily.relay");
	}

	private int startDevice(String pass) throws Exception {
		_device = new Recorder("lily", "admin", pass, new String[] { "Door", "Hall", "Yard" },
				Collections.singleton(0), Collections.singleton(2));
		_device.days.add(_recorded);
		return _device.start(0);
	}

	private LiveActivity connect() throws Exception {
		ActivityController<LiveActivity> live = connectFromList(LiveActivity.class);
		_open = live;
		LiveActivity activity = live.get();
		waitFor("channel names and video", () -> text(activity, R.id.textInfo).equals("Door")
				&& _device.saw("video ch=0 on") && !activity.getChannel(0).isVideoLoss()
				&& activity.getChannel(0).getGLView().getRenderer()._videoWidth == 352
				&& text(activity, R.id.textDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		return activity;
	}

	@Test
	public void liveViewGridPtzAudioAndSnapshot() throws Exception {
		saveServer("Lily", "127.0.0.1", String.valueOf(startDevice("1234")), 0, 0);
		LiveActivity live = connect();

		clickMenu(live, R.id.menu_div4);
		assertEquals("Door, Hall, Yard", text(live, R.id.textInfo));
		waitFor("grid video and the lost channel", () -> _device.saw("video ch=1 on")
				&& !live.getChannel(1).isVideoLoss() && live.getChannel(2).isVideoLoss());
		live.onDoubleTap(0);
		assertEquals("Door", text(live, R.id.textInfo));

		press(((View) live.getChannel(0).getGLView().getParent()).findViewById(R.id.panLeft));
		waitFor("PTZ", () -> _device.saw("ptz ch=0 PAN_LEFT") && _device.saw("ptz ch=0 STOP"));

		AtomicInteger samples = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> samples.addAndGet(data.length));
		clickMenu(live, R.id.menu_audio);
		assertEquals(live.getString(R.string.menu_audio_off), live._menu.findItem(R.id.menu_audio).getTitle().toString());
		waitFor("audio samples", () -> _device.saw("audio ch=0 on") && samples.get() > 0);
		clickMenu(live, R.id.menu_audio);
		waitFor("audio off", () -> _device.saw("audio off"));
		int heard = samples.get();
		Thread.sleep(300);
		assertEquals(heard, samples.get());

		String saved = snapshot(live, live.getChannel(0).getGLView().getRenderer());
		assertTrue(saved, saved.matches("live_ch1_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.png"));
		pauseStopsTheClock(_open);
		_open = null;
	}

	@Test
	public void refusedLoginAndClosedPortShowTheirToasts() throws Exception {
		saveServer("Lily", "127.0.0.1", String.valueOf(startDevice("secret")), 0, 0);
		ActivityController<LiveActivity> live = connectFromList(LiveActivity.class);
		_open = live;
		waitFor("back to the list", () -> live.get().isFinishing());
		assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
		live.pause().stop().destroy();

		_device.close();
		ActivityController<LiveActivity> closed = connectFromList(LiveActivity.class);
		_open = closed;
		waitFor("back to the list", () -> closed.get().isFinishing());
		assertEquals("Connection failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scannedMagicIpDeviceConnectsThroughTheRelay() throws Exception {
		int port = startDevice("1234");
		System.setProperty("lily.relay", "127.0.0.1:" + port);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickMenu(main, R.id.menu_scan_qr);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "P2P," + _device.device + ",admin,1234"));
		connect();
		assertTrue(_device.saw("relay where " + _device.device));
	}

	@Test
	public void playbackFromLiveView() throws Exception {
		saveServer("Lily", "127.0.0.1", String.valueOf(startDevice("1234")), 0, 0);
		LiveActivity live = connect();
		clickMenu(live, R.id.menu_search);
		Intent intent = shadowOf(live).getNextStartedActivity();
		assertEquals(_device.playbackPort(), intent.getIntExtra("Port", 0));
		_open.pause().stop();
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		_open = controller;
		SearchActivity search = controller.get();

		waitFor("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		assertEquals("Door", text(search, R.id.textInfo));
		((SeekBar) search.findViewById(R.id.seekBar)).setProgress(600);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(_recorded.getYear(), _recorded.getMonthValue() - 1, _recorded.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("frames of the picked day from 10:00", () -> _device.saw("date " + _recorded)
				&& _device.saw("time 10:00:00") && _device.saw("rate 1")
				&& text(search, R.id.textDate).startsWith(_recorded + " 10:0") && !search.getChannel(0).isVideoLoss());

		_device.clearLog();
		search.findViewById(R.id.play).performClick();
		search.findViewById(R.id.next).performClick();
		search.findViewById(R.id.prev).performClick();
		search.findViewById(R.id.play).performClick();
		search.findViewById(R.id.ff).performClick();
		search.findViewById(R.id.rew).performClick();
		waitFor("controls", () -> _device.saw("rate 0") && _device.saw("step fwd") && _device.saw("step back")
				&& _device.saw("rate 2") && _device.saw("rate -1"));

		for (int i = 0; i < 4; i++)
			search.findViewById(R.id.ff).performClick();
		SeekBar seekBar = (SeekBar) search.findViewById(R.id.seekBar);
		seekBar.setProgress(1439);
		search.onStopTrackingTouch(seekBar);
		waitFor("end of the day", () -> _device.saw("time 23:59:00") && _device.saw("end of day")
				&& ShadowToast.showedToast(search.getString(R.string.toast_playback_eof)));
		assertFalse(search.isFinishing());

		// Rebuilt with the date picker open, each picker that shows still reaches the device.
		clickMenu(search, R.id.menu_calendar);
		controller.recreate();
		waitFor("connected again", () -> text(controller.get(), R.id.textInfo).equals("Door"));
		LocalDate before = _recorded.minusDays(1);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!(dialog instanceof DatePickerDialog) || !dialog.isShowing())
				continue;
			_device.clearLog();
			((DatePickerDialog) dialog).updateDate(before.getYear(), before.getMonthValue() - 1, before.getDayOfMonth());
			((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the picked date", () -> _device.saw("date " + before));
		}
		pauseStopsTheClock(controller);
		_open = null;
	}
}
