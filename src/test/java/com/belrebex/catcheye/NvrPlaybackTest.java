/*
 * Runs NVR playback end to end under Robolectric against an in-process Recorder with two channels
 * and two recorded days. openPlayback saves an NVR server for the recorder's port, connects from
 * the list to the live view, follows its search menu item into SearchActivity and waits for the
 * calendar dialog. The tests then check which days the calendar marks across months, pick a
 * recorded day at a set time, and steer pause, frame steps, speed, rewind and seeking, confirming
 * each request in the recorder's log through saw. The recorder and the search controller are
 * fields so that stop() can release them after each test.
 */
package com.belrebex.catcheye;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrebex.catcheye.BluRiver.LiveActivity;
import com.belrebex.catcheye.BluRiver.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import standin.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NVR playback opened from the NVR's live view, against the stand-in recorder. */
@RunWith(RobolectricTestRunner.class)
public class NvrPlaybackTest extends AppTestCase {
	/**
	 * Background colors the calendar is expected to give a day with a recording and a day without
	 * one.
	 */
	private static final int RECORDED = 0xFF000000;
	private static final int PLAIN = 0xFFDDDDDD;
	/**
	 * The recorded days are the 10th of this month, shown when the calendar opens, and the 20th of
	 * next month, reached only by paging forward.
	 */
	private final LocalDate _recorded = LocalDate.now().withDayOfMonth(10);
	private final LocalDate _nextMonth = LocalDate.now().plusMonths(1).withDayOfMonth(20);
	private Recorder _recorder;
	private ActivityController<SearchActivity> _search;

	@After
	public void stop() {
		// This is null when a test has already ended the search screen itself.
		if (_search != null)
			_search.pause().stop().destroy();
		_recorder.close();
	}

	/** Connects to the NVR's live view, opens Search from its menu and waits for the calendar. */
	private SearchActivity openPlayback() throws Exception {
		// The recorder has two channels, no PTZ and no video loss, and start(0) picks a free port
		// that becomes the saved server's port.
		_recorder = new Recorder("nvr", "admin", "1234", new String[] { "Front", "Back" },
				Collections.<Integer>emptySet(), Collections.<Integer>emptySet());
		_recorder.days.add(_recorded);
		_recorder.days.add(_nextMonth);
		// Type 3 is the NVR, the type whose live view offers the search menu item.
		saveServer("Nvr", "127.0.0.1", String.valueOf(_recorder.start(0)), 3, 0);
		ActivityController<LiveActivity> live = connectFromList(LiveActivity.class);
		// The first channel's name in the info label shows that the live view has received its
		// channel names.
		waitFor("live view", () -> text(live.get(), R.id.textInfo).equals("Front"));
		clickMenu(live.get(), R.id.menu_search);
		// Robolectric only records the started intent, so the search screen is built from it here.
		// The live screen is paused and stopped first, as it would be when covered.
		Intent intent = shadowOf(live.get()).getNextStartedActivity();
		live.pause().stop();
		_search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
		// SearchActivity opens its calendar dialog by itself, so the dialog's appearance is waited
		// for.
		waitFor("calendar", () -> ShadowDialog.getLatestDialog() instanceof SearchActivity.gsCalendarDlg);
		return _search.get();
	}

	/**
	 * Finds a day's cell by its text, scanning the grid from its second child on. Each of those
	 * children is a row of TextView cells, and the first cell that shows the day number is
	 * returned. If no cell shows the day, it throws an AssertionError.
	 */
	private static TextView dayCell(Dialog calendar, int day) {
		ViewGroup grid = (ViewGroup) calendar.findViewById(R.id.calendar_lLayout);
		for (int week = 1; week < grid.getChildCount(); week++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(week);
			for (int i = 0; i < row.getChildCount(); i++) {
				TextView cell = (TextView) row.getChildAt(i);
				if (cell.getText().toString().equals(String.valueOf(day)))
					return cell;
			}
		}
		throw new AssertionError("no cell for day " + day);
	}

	/**
	 * The cell's background must be a ColorDrawable, or the cast throws a ClassCastException.
	 */
	private static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Picks the recorded day, playing from 10:00 on the seek bar, and waits for its frames. */
	private void playRecordedDay(SearchActivity search, Dialog calendar) throws Exception {
		((SeekBar) search.findViewById(R.id.seekBar)).setProgress(600);
		// The seek bar set just above counts minutes, so 600 makes the picked day play from 10:00.
		// Picking a day also closes the calendar.
		dayCell(calendar, 10).performClick();
		assertFalse(calendar.isShowing());
		// The prefix "yy/MM/dd 10:0" matches any time from 10:00 to 10:09, so a few seconds of
		// played frames still pass.
		String time = _recorded.format(DateTimeFormatter.ofPattern("yy/MM/dd")) + " 10:0";
		waitFor("frames from 10:00", () -> _recorder.saw("move pos " + _recorded + " 10:00:00")
				&& _recorder.saw("mode play fwd speed 1") && text(search, R.id.textDate).startsWith(time)
				&& !search.getChannel(0).isVideoLoss() && !search.getChannel(1).isVideoLoss());
	}

	@Test
	public void calendarMarksRecordedDaysAndPlaysTheTouchedDay() throws Exception {
		SearchActivity search = openPlayback();
		Dialog calendar = ShadowDialog.getLatestDialog();
		// The calendar opens on the current month, whose number the month label shows.
		assertEquals(String.valueOf(LocalDate.now().getMonthValue()),
				((TextView) calendar.findViewById(R.id.tv2)).getText().toString());
		// The 10th has a recording and is marked; the 11th has none and is plain.
		assertEquals(RECORDED, color(dayCell(calendar, 10)));
		assertEquals(PLAIN, color(dayCell(calendar, 11)));

		// Button04 pages to next month. There the 20th is marked, and the 10th is plain because
		// the recording falls on this month's 10th.
		calendar.findViewById(R.id.Button04).performClick();
		assertEquals(String.valueOf(_nextMonth.getMonthValue()),
				((TextView) calendar.findViewById(R.id.tv2)).getText().toString());
		assertEquals(RECORDED, color(dayCell(calendar, 20)));
		assertEquals(PLAIN, color(dayCell(calendar, 10)));
		// Button03 pages back, and this month's 10th is marked again.
		calendar.findViewById(R.id.Button03).performClick();
		assertEquals(RECORDED, color(dayCell(calendar, 10)));

		playRecordedDay(search, calendar);
		// Playback lists every channel's name in the info label.
		assertEquals("Front, Back", text(search, R.id.textInfo));

		// A snapshot of the single view.
		search.onDoubleTap(0);
		// After the double tap the snapshot is named from the played day and the 10 o'clock hour,
		// not from the current time.
		String saved = snapshot(search, search.getChannel(0).getGLView().getRenderer());
		assertTrue(saved, saved.startsWith("live_ch1_" + _recorded.format(DateTimeFormatter.ofPattern("yy_MM_dd")) + "_10_"));
	}

	@Test
	public void controlsReachTheRecorderUntilTheDayEnds() throws Exception {
		SearchActivity search = openPlayback();
		playRecordedDay(search, ShadowDialog.getLatestDialog());

		// Clearing the log lets the waits below see only what these clicks send.
		_recorder.clearLog();
		search.findViewById(R.id.play).performClick();
		// Play pressed while playing pauses, and the next-frame button shows while paused.
		assertEquals(View.VISIBLE, search.findViewById(R.id.next).getVisibility());
		search.findViewById(R.id.next).performClick();
		search.findViewById(R.id.prev).performClick();
		waitFor("pause and steps", () -> _recorder.saw("mode pause fwd speed 1") && _recorder.saw("next frame")
				&& _recorder.saw("prev frame"));

		// Play resumes at speed 1. The two fast-forward clicks then reach the recorder as speed 2
		// with flow control switched on.
		search.findViewById(R.id.play).performClick();
		search.findViewById(R.id.ff).performClick();
		search.findViewById(R.id.ff).performClick();
		waitFor("speed x3", () -> _recorder.saw("mode play fwd speed 1") && _recorder.saw("mode play fwd speed 2")
				&& _recorder.saw("flow-control on"));
		// Rewind plays backward at speed 1.
		search.findViewById(R.id.rew).performClick();
		waitFor("rewind", () -> _recorder.saw("mode play back speed 1"));

		// Forward at x4 from 23:59 reaches the end of the day.
		for (int i = 0; i < 4; i++)
			search.findViewById(R.id.ff).performClick();
		// A progress of 1439 minutes is 23:59, so forward play runs the recorder past 24 × 3600
		// seconds. The recorder then ends the day, and the app shows its end-of-playback toast.
		SeekBar seekBar = (SeekBar) search.findViewById(R.id.seekBar);
		seekBar.setProgress(1439);
		// setProgress alone does not call the seek listener's stop-tracking callback, so it is
		// called here by hand.
		search.onStopTrackingTouch(seekBar);
		waitFor("end of the day", () -> _recorder.saw("end of day " + _recorded)
				&& ShadowToast.showedToast(search.getString(R.string.toast_playback_eof)));
		// After the day ends, the step button shows, as it did after the pause above.
		assertEquals(View.VISIBLE, search.findViewById(R.id.next).getVisibility());

		// Focus, once laid out, takes the labels' height; focus regained in landscape, with the
		// labels collapsed, keeps it for portrait.
		_search.windowFocusChanged(true);
		RuntimeEnvironment.setQualifiers("+land");
		_search.configurationChange(search.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		_search.windowFocusChanged(false).windowFocusChanged(true);
		RuntimeEnvironment.setQualifiers("+port");
		_search.configurationChange(search.getResources().getConfiguration());
		assertTrue(search.findViewById(R.id.textInfo).getLayoutParams().height > 0);

		// Paused, the date label is no longer refreshed, and the report of the pause's own
		// disconnect leaves the screen open.
		pauseStopsTheClock(_search);
		// The field is cleared so that stop() does not pause, stop and destroy this controller
		// again after pauseStopsTheClock. The screen must still not be finishing.
		_search = null;
		assertFalse(search.isFinishing());
	}
}
