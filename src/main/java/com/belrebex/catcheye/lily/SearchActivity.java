/*
 * Plays back recorded video and audio from a remote recorder through the native Search SDK, one
 * session per intent "rowid" key. onResume connects and onPause disconnects. SDK callbacks arrive
 * off the main thread and are posted to a Handler. On the main thread, handleMessage builds one
 * SearchRenderer-backed channel per camera on connect; when recordings are ready it starts a
 * one-second clock and opens the date picker. Audio packets are written to an AudioPlayer under
 * the activity's lock, which audioOff also takes before disposing the player. The playback buttons
 * and the seek bar drive rate, step and time requests keyed by _key.
 */
package com.belrebex.catcheye.lily;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belrebex.catcheye.AudioPlayer;
import com.belrebex.catcheye.GLRenderer;
import com.belrebex.catcheye.R;
import com.belrebex.catcheye.jni.lily.Search;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SearchActivity extends com.belrebex.catcheye.SearchActivity implements Search.Listener, Handler.Callback, SeekBar.OnSeekBarChangeListener {

	private int _key;
	private Handler  _handler;
	private ProgressDialog _waitDialog;
	
	private SeekBar _seekBar;
	private boolean _updateBySeekBar;
	private TextView  _textDate;
	
	private double _rate;
	private boolean _bAudioOn = false;
	private AudioPlayer _audioOut;
	private int _nCurrentChannel = 0;

	public final static int MESSAGE_CONNECTION = 1;
	public final static int MESSAGE_EVENT = 2;
	public final static int MESSAGE_TIMER = 3;
	public final static int MESSAGE_TOAST = 4;

	/**
	 * Per-channel GL renderer that draws the SDK's video for its channel, or the video-loss image,
	 * and can capture the drawn frame to a PNG.
	 */
	private class SearchRenderer extends GLRenderer {

		public SearchRenderer(int key, int channel, Context context) {
			super(key, channel, context);
		}
		
		/**
		 * Set on the UI side by saveImage and consumed on the GL thread after the next real video
		 * frame is drawn; while video is lost the early return leaves it set.
		 */
		boolean _saveImage = false;
		@Override
		public void onDrawFrame(GL10 gl) {
			super.onDrawFrame(gl);

			if (_videoLoss) {
				// ビデオロス画像を表示
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _backImage, 0);
		
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				return;
			}
		
			Search.drawVideo(_key, _channel);
			
			if(_saveImage)
			{
				doSaveImage();
				_saveImage = false;
			}
		}
		
		/**
		 * Only checks that external storage is mounted and arms the flag; the capture happens
		 * later in onDrawFrame.
		 */
		public void saveImage()
		{
			String state = Environment.getExternalStorageState();
			if(!state.equals(Environment.MEDIA_MOUNTED))
			{
				Toast.makeText(_context, getString(R.string.toast_sdcard_not_mount), Toast.LENGTH_SHORT).show();
				return;
			}
			
			_saveImage = true;
		}
		
		public void doSaveImage()
		{
			int data[] = new int[(_viewWidth * _viewHeight)];
			int buf[] = new int[(_viewWidth * _viewHeight)];
			IntBuffer ib = IntBuffer.wrap(data);
			ib.position(0);
			GLES20.glReadPixels(0, 0, _viewWidth, _viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
				
			for(int i = 0; i < _viewHeight; i++)
			{
				for(int j = 0; j < _viewWidth; j++)
				{
					// Swaps the red and blue bytes of each GL RGBA pixel to match the Bitmap's
					// ARGB layout, e.g. 0xFF0000FF becomes 0xFFFF0000.
					int pix = data[i * _viewWidth + j];
					int pb = (pix >> 16) & 0xff;
					int pr = (pix << 16) & 0xff0000;
					int pix1 = (pix & 0xff00ff00) | pr | pb;
					// GL rows start at the bottom, so row i is written to row height-1-i (with
					// height 480, row 0 lands in row 479).
					buf[(_viewHeight - i - 1) * _viewWidth + j] = pix1;	
				}
			}
			
			final Bitmap bitmap = Bitmap.createBitmap(buf, _viewWidth, _viewHeight, Bitmap.Config.ARGB_8888);

			// The SDK's current playback time, with '-', ':' and spaces turned into '_', names the
			// file; the channel appears numbered from 1.
			String datetime = Search.currentTime(_key).replace('-', '_').replace(':', '_').replace(' ', '_');
			final String filename = String.format(getString(R.string.save_image_search), _channel + 1, datetime);
			final String filepath = String.format("%s/Catcheye/%s", Environment.getExternalStorageDirectory().getPath(), filename);
			
			try (FileOutputStream out = new  FileOutputStream(filepath)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				
				// This runs on the GL thread, so the toast is posted to the main-thread handler
				// instead of shown here.
				_handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, String.format(getString(R.string.toast_save_image), filename)));
				
				// Asks the media scanner to index the new file so it appears in galleries.
				_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+filepath)));
				
			} catch (FileNotFoundException e) {
				_handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, e.getLocalizedMessage()));
			} catch (IOException e) {
				_handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, e.getLocalizedMessage()));
			}
		}
	}

	/**
	 * Asks the SDK for audio of channel ch; playback starts once onAudio sees the flag set.
	 */
	protected void audioOn(int ch) {
		_bAudioOn = true;
		Search.audioOn(_key, ch);
		_menu.findItem(R.id.menu_audio).setTitle(R.string.menu_audio_off);
	}
	
	protected void audioOff() {
		_bAudioOn = false;
		Search.audioOff(_key);
		// onAudio writes under the same lock.
		synchronized(this) {
			if(_audioOut != null) {
				_audioOut.dispose();
				_audioOut = null;
			}
		}
		// The options menu may not exist yet when the first page is shown.
		if(_menu != null)
			_menu.findItem(R.id.menu_audio).setTitle(R.string.menu_audio_on);
	}

	/**
	 * Shows the division-sized group of channels for pager page index as a bitmask, e.g. division
	 * 4, page 1, six channels gives channels 4 and 5, mask 0x30.
	 */
	@Override
	protected void pageSelected(int index) {
		int ch = 0;
		int n = getDivision();
		
		StringBuilder builder = new StringBuilder();
		
		for(int i = 0; i < n; i++) {
			if((index * n + i) >= channelCount()) {
				break;
			}
		
			ch |= 1 << (index * n + i);
			builder.append(Search.channelName(_key, index * n + i));
			builder.append(", ");
		}
			
		// Drops the trailing ", " left after the last name.
		builder.delete(builder.length() - 2, builder.length());
		TextView textInfo = (TextView)findViewById(R.id.textInfo);
		textInfo.setText(builder.toString());
		
		// A single-channel page passes its mask in the second argument; a multi-channel page
		// passes it in the third.
		if(n == 1) {
			Search.showVideo(_key, ch, 0, false);
		} else {
			Search.showVideo(_key, 0, ch, false);
		}
		
		// 音声をＯＦＦにする
		audioOff();

		// Audio is only offered with one channel per page, whose number equals the page index; -1
		// marks a multi-channel page.
		if(n == 1)
		{
			_nCurrentChannel = index * n;
			if(_menu != null)
				_menu.findItem(R.id.menu_audio).setEnabled(true);
		}
		else
		{
			_nCurrentChannel = -1;
			if(_menu != null)
				_menu.findItem(R.id.menu_audio).setEnabled(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// スリープモード無効
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		// The key identifying this session in every Search call comes from the "rowid" extra.
		_key = Integer.parseInt(intent.getStringExtra("rowid"));
		
		// Created on the main thread, so SDK callbacks forwarded through it are handled on the UI
		// thread.
		_handler = new Handler(this);
		
		// 待ち画面
		_waitDialog = new ProgressDialog(this);
		_waitDialog.setMessage(getString(R.string.message_wait));
		_waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the wait dialog leaves the screen just as Back does, disconnecting
				// first.
				onBackPressed();
			}
		});
		
		// SeekBar取得
		_seekBar = (SeekBar)findViewById(R.id.seekBar);
		_seekBar.setOnSeekBarChangeListener(this);
		_updateBySeekBar = false;
		
		_textDate = (TextView)findViewById(R.id.textDate);

		// ＳＤＫ
		Search.setListener(this);
		// The listener is registered before the session is created, so callbacks for this key can
		// reach this activity.
		Search.create(_key);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(_menu == null || _channels.size() == 0)
			return super.onPrepareOptionsMenu(menu);
		
		MenuItem item = _menu.findItem(R.id.menu_audio);
		if(item == null)
			return super.onPrepareOptionsMenu(menu);
		
		item.setEnabled(false);
		// The audio item ends up enabled only with one channel per page whose current channel has
		// no video loss.
		if(_division == 1 && !_channels.get(_pager.getCurrentItem()).isVideoLoss() && !item.isEnabled()) {
			item.setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_audio: {
			if(_bAudioOn)
			{
				_bAudioOn = false;
				// audioOff clears the flag itself, so setting it beforehand changes nothing.
				audioOff();
			}
			else
			{
				_bAudioOn = true;
				audioOn(_nCurrentChannel);
			}
			break;
		}
		case R.id.menu_calendar:
			changeDate();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onBackPressed() {
		audioOff();
		Search.disconnect(_key);
		
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The SDK session is deleted after the base class has torn down its views.
		Search.delete(_key);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Stays up until the first connection message, which dismisses it in handleMessage.
		_waitDialog.show();
		
		Intent intent = getIntent();
		String  host = new String(intent.getStringExtra("Host"));
		String  user = new String(intent.getStringExtra("User"));
		String  pass = new String(intent.getStringExtra("Pass"));
		int port = intent.getIntExtra("Port", 0);
		// Without a "MagicIP" extra, 0 is passed to connect.
		int magic = 0;
		
		String MagicIP = intent.getStringExtra("MagicIP");
		if(MagicIP != null)
			magic = Integer.parseInt(MagicIP);

		// ＤＶＲに接続		
		Search.connect(_key, host, port, user, pass, magic);
	}

	@Override
	protected void onPause() {
		
		audioOff();
		// A report of this disconnect must not close the activity, so leaving waits for the next
		// connection.
		_canBack = false;
		Search.disconnect(_key);
		
		// onVideo reads the list on the SDK's thread under the same lock.
		synchronized(_channels) {
			_channels.clear();
		}
		_adapter.notifyDataSetChanged();
		// Stops the one-second clock; it restarts only when the next connection reports READY.
		_handler.removeMessages(MESSAGE_TIMER);

		super.onPause();
	}

	@Override
	public void onConnection(int key, int connection, String message) {
		// Carries key in arg1, status in arg2 and the SDK message in obj, since handleMessage
		// reads arg2 and obj.
		_handler.sendMessage(_handler.obtainMessage(MESSAGE_CONNECTION, key, connection, message));
	}

	@Override
	public void onVideo(int key, int ch, int w, int h) {
		// A channel not in _channels, cleared or not yet rebuilt, is skipped.
		synchronized(_channels) {
			if(ch < _channels.size())
				_channels.get(ch).videoUpdate(w, h);
		}
	}

	@Override
	public synchronized void onAudio(int key, int ch, int bits, int sampling, int len, byte[] audio) {
		if(_bAudioOn)
		{
			if(_audioOut == null)
			{
				// The player is created with the sampling rate of the first packet after audio
				// is turned on, and released when it is turned off.
				_audioOut = new AudioPlayer(AudioFormat.ENCODING_PCM_16BIT, sampling);
			}
			
			if(_audioOut != null)
			{
				_audioOut.writeSamples(audio);
			}
		}
	}

	@Override
	public void onEvent(int key, int ch, int event) {
		// The channel number is dropped; only key and event reach the handler.
		_handler.sendMessage(_handler.obtainMessage(MESSAGE_EVENT, key, event));
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case MESSAGE_CONNECTION: {
			_waitDialog.dismiss();
			
			switch(msg.arg2) {
			case Search.CONNECTION_STATUS_DISCONNECT: {
				String message = (String)msg.obj;
				// An empty message means a requested disconnect and shows no toast; a message
				// containing "Login Failed" gets the login toast, any other the connection toast.
				if(message.length() > 0) {
					if(message.contains("Login Failed")) {
						showToast(getString(R.string.toast_failed_login));
					} else {
						showToast(getString(R.string.toast_failed_connection));
					}
				}

				// The report of onPause's disconnect does not leave; a failure always does.
				if(_canBack || message.length() > 0)
					onBackPressed();
				}break;

			case Search.CONNECTION_STATUS_CONNECT:
				_canBack = true;
				synchronized(_channels) {
					// Each connection rebuilds the list from scratch, one channel and renderer per
					// camera the SDK reports.
					_channels.clear();
		
					int n = Search.channelCount(_key);
					for(int i = 0; i < n; i++) {
						_channels.add(new Channel(Search.channelName(_key, i), new SearchRenderer(_key, i, this)));
					}
				}
	
				break;
			case Search.CONNECTION_STATUS_READY: // 録画有り
				notifyDataSetChanged(0);
				// タイマー作動
				_handler.sendEmptyMessage(MESSAGE_TIMER);
				changeDate();
				break;
			}
			}break;
		case MESSAGE_EVENT: {
				switch(msg.arg2) {
				// When playback starts, the seek bar's time is requested, then play mode is set at
				// rate 1.
				case Search.EVENT_TIME: // playback started
					gotoTime();
					playMode(true);
					break;
				case Search.EVENT_EOF:
					showToast(getString(R.string.toast_playback_eof));
					break;
				}
			}
			break;
			
		case MESSAGE_TIMER:
			// While the user drags the seek bar, the drag's time stays shown instead of the
			// playback clock.
			if(!_updateBySeekBar)
			{
				String date = Search.currentTime(_key);
				_textDate.setText(date);
			}
			
			// 1秒経過
			_handler.sendEmptyMessageDelayed(MESSAGE_TIMER, 1000);
			break;
		case MESSAGE_TOAST:
			showToast((String)msg.obj);
			break;
		}
		
		return true;
	}
	
	private void changeDate() {
		// Expects the SDK date as "year-month-day" and parses each part as an integer.
		String[] values = Search.currentDate(_key).split("-");
		
		CalendarFragment dialog = new CalendarFragment();
		dialog.setListener(new DatePickerDialog.OnDateSetListener() {
				
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months start at 0, so one is added before the SDK call.
				Search.changeDate(_key, year, month + 1, day);
			}
		}, Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
		dialog.show(getSupportFragmentManager(), null);
	}

	public void onPlaybackPrevStep(View v) {
		Search.step(_key, false);
	}

	/**
	 * Reverse speeds run from -1 to -4: from any forward or paused rate the first press gives -1,
	 * e.g. 2, -1, -2, -3, -4, -4.
	 */
	public void onPlaybackRewind(View v) {

		if(_rate > 0)
		{
			_rate = -1;
		}
		else
		{
			_rate --;
			if(_rate < -4) _rate = -4;
		}
		
		changeRate(String.format(getString(R.string.toast_playback_speed), _rate));
	}

	public void onPlaybackPlay(View v) {
		// Acts as a toggle: a paused rate of 0 starts playback, any other rate pauses.
		playMode(_rate == 0.0);
	}

	public void onPlaybackForward(View v) {
		// Mirrors rewind: any reverse or paused rate jumps to 1, then each press adds one up to 4.
		if(_rate < 0)
		{
			_rate = 1;
		}
		else
		{
			_rate ++;
			if(_rate > 4) _rate = 4;
		}

		changeRate(String.format(getString(R.string.toast_playback_speed), _rate));
	}

	public void onPlaybackNextStep(View v) {
		Search.step(_key, true);
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	private void changeRate(String speed) {
		showToast(speed);
		Search.changeRate(_key, _rate);
	}

	/**
	 * Sets the rate to 1 or 0 and sends it to the SDK with a matching toast.
	 */
	private void playMode(boolean playmode) {
		// 変更
		enablePlay(playmode);

		ImageView play = (ImageView)findViewById(R.id.play);
		if(playmode) {
			_rate = 1;
			play.setImageResource(R.drawable.ic_media_pause);
			changeRate(getString(R.string.toast_playback_play));
		} else {
			_rate = 0;
			play.setImageResource(R.drawable.ic_media_play);
			changeRate(getString(R.string.toast_playback_pause));
		}
	}

	/**
	 * Playing shows rewind and fast forward; paused shows the single-step buttons instead.
	 */
	private void enablePlay(boolean playmode) {
		findViewById(R.id.prev).setVisibility(playmode ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.rew).setVisibility(playmode ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.play).setVisibility(View.VISIBLE);
		findViewById(R.id.ff).setVisibility(playmode ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.next).setVisibility(playmode ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress counts minutes of the day, e.g. 754 shows as hour 12, minute 34.
		_textDate.setText(String.format(getString(R.string.toast_playback_goto_time), progress / 60, progress % 60));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		_updateBySeekBar = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar sb) {
		gotoTime();

		// Clears the drag time so the timer's next tick shows the playback clock again.
		_textDate.setText("");
		_updateBySeekBar = false;
	}

	/**
	 * Seeks to the seek bar's hour and minute, always at second 0.
	 */
	private void gotoTime() {
		int value = _seekBar.getProgress();
		int hour = value / 60;
		int min  = value % 60;
		
		showToast(String.format(getString(R.string.toast_playback_goto_time), hour, min));
		
		Search.changeTime(_key, hour, min, 0);
	}
}
