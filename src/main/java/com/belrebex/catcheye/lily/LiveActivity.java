/*
 * Shows live video from one recorder, which is chosen by the "rowid" extra and connected to with
 * the other intent extras. The connection is opened in onResume and closed in onPause. Native
 * reports arrive on another thread: onConnection and onEvent are posted to _handler and handled on
 * the main thread, while onVideo and onAudio run where they are called and share state under
 * locks. On CONNECT the activity rebuilds _channels with one LiveRenderer per channel, and on
 * READY it refreshes the pager and starts a once-a-second clock. Leaving disconnects the session,
 * and onDestroy deletes it.
 */
package com.belrebex.catcheye.lily;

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
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belrebex.catcheye.AudioPlayer;
import com.belrebex.catcheye.GLRenderer;
import com.belrebex.catcheye.R;
import com.belrebex.catcheye.jni.lily.Live;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LiveActivity extends com.belrebex.catcheye.LiveActivity
	implements Live.Listener, Handler.Callback {

	/**
	 * Request code for SearchActivity. While that activity is open, _canBack is false so that the
	 * disconnect from onPause does not close this activity.
	 */
	public static final int ACTIVITY_SEARCH = 1;
	
	/**
	 * Values of msg.what for handleMessage.
	 */
	public static final int MESSAGE_CONNECTION		= 1;
	public static final int MESSAGE_TIMER			= 2;
	public static final int MESSAGE_EVENT			= 3;
	public static final int MESSAGE_TOAST			= 4;
	
	/**
	 * The parsed "rowid", used as the native session key in every Live call.
	 */
	private int _key;
	private Handler _handler;
	private AudioPlayer _audioOut;
	/**
	 * Read by onAudio on the reporting thread to decide whether to keep or drop samples.
	 */
	private boolean _bAudioOn = false;
	private ProgressDialog _waitDialog;
	
	private int _nCurrentChannel = 0;
	
	/**
	 * The flag is set before the native start so that onAudio does not drop the first packets.
	 */
	protected void audioOn(int ch) {
		_bAudioOn = true;
		Live.audioOn(_key, ch);
		_menu.findItem(R.id.menu_audio).setTitle(R.string.menu_audio_off);
	}
	
	/**
	 * Can be called repeatedly, and is called from pageSelected, onBackPressed and onPause. The
	 * menu check covers calls made before the options menu exists.
	 */
	protected void audioOff() {
		_bAudioOn = false;
		Live.audioOff(_key);
		// onAudio writes under the same lock.
		synchronized(this) {
			if(_audioOut != null) {
				_audioOut.dispose();
				_audioOut = null;
			}
		}
		if(_menu != null) {
			MenuItem item = _menu.findItem(R.id.menu_audio);
			if(item != null)
				item.setTitle(R.string.menu_audio_on);
		}
	}
	
	@Override
	protected void pageSelected(int page) {
		// Builds the channel bitmask and the name line for a page. For example, with division 4,
		// page 1 and 6 channels, i=0 gives index 4 and bit 16, i=1 gives index 5 and bit 32, and
		// i=2 reaches index 6 and stops. So ch1 = ch2 = 48 and the text is the two names joined by
		// ", ".
		int division = getDivision();
		int channel = 0;
		int ch1 = 0;
		int ch2 = 0;
		String channelNames = "";
		for(int i = 0; i < division; ++i) {
			if(page * division + i >= channelCount())
				break;
			channel = page * division + i;

			if(channelCount() > channel) {
				// Java takes the shift count mod 32, so a channel index of 32 would give bit 0
				// again.
				channel = 1 << (page * division + i);
				ch1 |= channel;
				ch2 |= channel;
			}

			channelNames += Live.channelName(_key, page * division + i);
			if(i != division - 1 && page * division + i + 1 < channelCount())
				channelNames += ", ";
		}
		TextView textInfo = (TextView)findViewById(R.id.textInfo);
		textInfo.setText(channelNames);

		// single view selects by ch1, multi-view by ch2
		if(division > 1)
		{
			ch1 = 0;
		}
		if(division <= 1) ch2 = 0;
		// For single view with page 2, this passes ch1 = 4 and ch2 = 0. The last flag is true only
		// when a page holds more than four channels.
		Live.showVideoEx(_key, ch1, ch2, division > 4);

		// Audio always stops on a page change. The audio item is enabled again only for a single
		// view whose channel has not lost video.
		audioOff();
		if(division == 1 && _channels.get(page * division).isVideoLoss() == false)
		{
			_nCurrentChannel = page * division;
			if(_menu != null)		
				_menu.findItem(R.id.menu_audio).setEnabled(true);
		}
		else
		{
			if(_menu != null)		
				_menu.findItem(R.id.menu_audio).setEnabled(false);
		}
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Applies the same rule as pageSelected for the page shown now: the audio item is enabled
		// only in single view and when the current channel has no video loss.
		if(_menu == null || _channels.size() == 0)	return super.onPrepareOptionsMenu(menu);
		
		MenuItem item = _menu.findItem(R.id.menu_audio);
		if(item == null)
		return super.onPrepareOptionsMenu(menu);

		item.setEnabled(false);

		if(_division == 1 && !_channels.get(_pager.getCurrentItem()).isVideoLoss()) {
			if(item.isEnabled() == false) {
				item.setEnabled(true);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// "rowid" must hold a decimal integer, or parseInt throws.
		_key = Integer.parseInt(getIntent().getStringExtra("rowid"));
		_handler = new Handler(this);
		
		_waitDialog = new ProgressDialog(this);
		_waitDialog.setMessage(getString(R.string.message_wait));
		// Cancelling the wait dialog acts like Back: audio stops, the session disconnects and the
		// activity closes.
		_waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onBackPressed();
			}
		});
		
		// The listener is set before create so that the first reports reach this activity.
		Live.setListener(this);		
		Live.create(_key);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Passes on the connection extras, but Port is the native playback port as an int rather
		// than the string extra this activity reads.
		case R.id.menu_search:
			{
				_canBack = false;
				Intent current = getIntent();
				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("rowid", current.getStringExtra("rowid"));
				intent.putExtra("Name", current.getStringExtra("Name"));
				intent.putExtra("Host", current.getStringExtra("Host"));
				intent.putExtra("Port", Live.playbackPort(_key));
				intent.putExtra("User", current.getStringExtra("User"));
				intent.putExtra("Pass", current.getStringExtra("Pass"));
				intent.putExtra("MagicIP", current.getStringExtra("MagicIP"));
				// _canBack was cleared above, so the disconnect report that follows onPause keeps
				// this activity open underneath.
				startActivityForResult(intent, ACTIVITY_SEARCH);
			}
			break;
			
		case R.id.menu_audio:
			if(_bAudioOn){ 
				_bAudioOn = false;
				audioOff();
			}else{
				_bAudioOn = true;
				audioOn(_nCurrentChannel);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}	

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ACTIVITY_SEARCH:
			// Back navigation is possible again once the search activity returns.
			_canBack = true;
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Audio stops before the disconnect, and the disconnect comes before finishing, so no
		// samples reach a disposed player.
		audioOff();
		Live.disconnect(_key);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The native session is freed last, after the framework teardown.
		Live.delete(_key);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The dialog stays up until the first onConnection report dismisses it.
		_waitDialog.show();
		
		Intent intent = getIntent();
		String strHost = new String(intent.getStringExtra("Host"));
		String strUser = new String(intent.getStringExtra("User"));
		String strPass = new String(intent.getStringExtra("Pass"));
		// An empty Port becomes 0, and an absent MagicIP becomes 0.
		int port = intent.getStringExtra("Port").length() > 0 ? Integer.parseInt(intent.getStringExtra("Port")) : 0;
		int magicip = intent.getStringExtra("MagicIP") != null ? Integer.parseInt(intent.getStringExtra("MagicIP")) : 0;
		
		Live.connect(_key, strHost, port, strUser, strPass, magicip);
	}
	
	@Override
	protected void onPause() {
		audioOff();
		// A report of this disconnect must not close the activity, so leaving waits for the next
		// connection.
		_canBack = false;
		Live.disconnect(_key);
		// onVideo reads the list on the SDK's thread under the same lock.
		synchronized(_channels) {
			// The renderers go away with the list. CONNECT rebuilds both on the next connection.
			_channels.clear();
		}
		_adapter.notifyDataSetChanged();
		// Stops the clock that MESSAGE_TIMER keeps reposting.
		_handler.removeMessages(MESSAGE_TIMER);
		super.onPause();
	}

	@Override
	public void onConnection(int key, int status, String message) {
		// Passes key in arg1, status in arg2 and the message in obj, so the work runs on the main
		// thread.
		_handler.sendMessage(_handler.obtainMessage(MESSAGE_CONNECTION, key, status, message));
	}
	
	@Override
	public void onVideo(int key, int channel, int width, int height) {
		// Runs on the calling thread, not through _handler. A channel not in _channels, cleared or
		// not yet rebuilt, is skipped.
		synchronized(_channels) {
			// For example, with 4 channels built, a report for channel 4 or above returns here.
			if(channel >= _channels.size())
				return;
			_channels.get(channel).videoUpdate(width, height);
		}
		// Video can come before the options menu exists.
		MenuItem item = _menu != null ? _menu.findItem(R.id.menu_audio) : null;
		
		if(item != null) {
			// In single view this tracks the channel that delivers video, so the next audioOn uses
			// that channel.
			if(_division == 1 && !item.isEnabled()) {
				_nCurrentChannel = channel;
			}
			else if(_division == 1 && _nCurrentChannel == -1) {
				_nCurrentChannel = channel;
			}
		}
	}

	@Override
	public synchronized void onAudio(int key, int channel, int type, int sampling, int length, byte[] data) {
		// Samples are dropped while audio is off. The player is made with the first packet's
		// sampling rate after audio is turned on, and released when it is turned off.
		if(_bAudioOn) {
			if(_audioOut == null)
				_audioOut = new AudioPlayer(AudioFormat.ENCODING_PCM_16BIT, sampling);
			if(_audioOut != null)
				_audioOut.writeSamples(data);
		}
	}

	@Override
	public void onEvent(int key, int channel, int event, String status, String time) {
		// Passes channel in arg1, event in arg2 and status in obj. The time string is not passed
		// on.
		_handler.sendMessage(_handler.obtainMessage(MESSAGE_EVENT, channel, event, status));
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case MESSAGE_CONNECTION:
			_waitDialog.dismiss();
			switch(msg.arg2) {
			case Live.CONNECTION_STATUS_DISCONNECT:
				String message = (String)msg.obj;
				// An empty message is treated as a normal disconnect. Any text is treated as a
				// failure, and the toast depends on whether it contains "Login Failed".
				if(message.length() > 0)
				{
					if(message.contains("Login Failed"))
						Toast.makeText(this, getString(R.string.toast_failed_login), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(this, getString(R.string.toast_failed_connection), Toast.LENGTH_SHORT).show();
				}
				// A disconnect leaves the activity only when no child activity is open and it is
				// not the report of onPause's disconnect; a failure always leaves.
				if(_canBack || message.length() > 0)
					onBackPressed();
				return true;
				
			case Live.CONNECTION_STATUS_CONNECT:
				{
					_canBack = true;
					// The list is rebuilt under the lock because onVideo reads it on another
					// thread.
					synchronized(_channels) {
						_channels.clear();
						int count = Live.channelCount(_key);
						for(int i = 0; i < count; ++i) {
							_channels.add(new Channel(Live.channelName(_key, i), Live.hasPtz(_key, i), new LiveRenderer(_key, i, this)));
						}
					}
					return true;
				}
			case Live.CONNECTION_STATUS_READY:
				// Shows the rebuilt channels starting at page 0, then starts the clock, which
				// reposts itself.
				notifyDataSetChanged(0);
				_handler.sendEmptyMessage(MESSAGE_TIMER);
				return true;
			}
			break;
		case MESSAGE_TIMER:
			{
				TextView textDate = (TextView)findViewById(R.id.textDate);
				textDate.setText(Live.currentTime(_key));
				// Reposts itself, updating the clock every 1000 ms until onPause.
				_handler.sendEmptyMessageDelayed(MESSAGE_TIMER, 1000);
			}
			break;
		case MESSAGE_EVENT:
			switch(msg.arg2) {
			case Live.EVENT_VDLOSS:
				// arg1 must be an index in _channels. A status of "1" marks video loss, and any
				// other string clears it.
				_channels.get(msg.arg1).setVideoLoss(((String)msg.obj).equals("1"));
				break;
			}
			break;
		case MESSAGE_TOAST:
			Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			break;
		}
		return true;
	}

	/**
	 * A renderer for one channel. It draws the native frame, or the stored background image while
	 * the channel has lost video, and can save the drawn frame as a PNG.
	 */
	private class LiveRenderer extends GLRenderer {
		boolean _saveImage = false;
		public LiveRenderer(int key, int channel, Context context) {
			super(key, channel, context);
		}
		
		@Override
		public void onDrawFrame(GL10 glUnused) {
		 	super.onDrawFrame(glUnused);
			if(_videoLoss) {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _backImage, 0);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}else{
				Live.drawVideo(_key, _channel);
				// saveImage only sets a flag. The pixels are read here on the rendering thread
				// right after drawVideo, where the GL context and the new frame are current.
				if(_saveImage) {
					doSaveImage();
					_saveImage = false;
				}
			}
		}
		
		@Override
		public void saveImage() {
			// Nothing is saved unless external storage is mounted.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(_context, LiveActivity.this.getString(R.string.toast_sdcard_not_mount), Toast.LENGTH_SHORT).show();
			} else {
				_saveImage = true;
			}
		}
		
		public void doSaveImage() {
			// Both buffers hold one int per pixel of the current view.
			int[]  iBuffer = new int[_viewWidth * _viewHeight];
			int[]  iModifiedBuffer = new int[_viewWidth * _viewHeight];
			
			IntBuffer ib = IntBuffer.wrap(iBuffer);
			
			ib.position(0);
			// glReadPixels starts at the bottom-left corner, so row 0 here is the bottom row of
			// the picture.
			GLES20.glReadPixels(0, 0, _viewWidth, _viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
			
			// swap red and blue and flip rows vertically
			int iOffset;
			int iRow;
			for (iRow = 0; iRow < _viewHeight; iRow++) {
				for (int iColumn = 0; iColumn < _viewWidth; iColumn++) {
					int pix = iBuffer[iRow * _viewWidth + iColumn];
					// This swaps the two outer color bytes and keeps the rest. For example,
					// 0xFF3366CC gives pb = 0x33 and pr = 0xCC0000, and the result is 0xFF006600 |
					// pr | pb = 0xFFCC6633.
					int pb = (pix >> 16) & 0xff;
					int pr = (pix << 16) & 0xff0000;
					int pix1 = (pix & 0xff00ff00) | pr | pb;
					// Row 0 is written to the last row, which flips the image upright.
					iOffset = (_viewHeight - iRow - 1) * _viewWidth;
					iModifiedBuffer[iOffset + iColumn] = pix1;
				}
			}
			
			// write file
			Bitmap bitmap = Bitmap.createBitmap(iModifiedBuffer, _viewWidth, _viewHeight, Bitmap.Config.ARGB_8888);
			String file = String.format(LiveActivity.this.getString(R.string.save_image_live),
					(_channel+1), Live.currentTime(_key).replace('-','_').replace(':','_').replace(' ','_'));
			// Writes into a Catcheye folder on external storage. If the folder is missing,
			// FileNotFoundException is caught and its message is shown.
			String path = String.format("%s/Catcheye/%s", Environment.getExternalStorageDirectory().getPath(), file);
			try (FileOutputStream fos = new FileOutputStream(path)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				// The toast is posted through _handler because this code runs on the rendering
				// thread.
				LiveActivity.this._handler.sendMessage(LiveActivity.this._handler.obtainMessage(MESSAGE_TOAST, String.format(LiveActivity.this.getString(R.string.toast_save_image), file)));
				// Asks the media scanner to index the new file so that it shows up in the gallery.
				_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
			} catch(FileNotFoundException ex) {
				LiveActivity.this._handler.sendMessage(LiveActivity.this._handler.obtainMessage(MESSAGE_TOAST, ex.getLocalizedMessage()));
			} catch(IOException ex) {
				LiveActivity.this._handler.sendMessage(LiveActivity.this._handler.obtainMessage(MESSAGE_TOAST, ex.getLocalizedMessage()));
			}
		}
		
		// map the renderer's PTZ codes to the device's codes
		@Override
		public void ptzAction(int action) {
			// Seven renderer codes are translated. Any other code, such as a focus code, reaches
			// Live.ptzAction unchanged.
			switch(action) {
			case PTZ_STOP:		action = Live.PTZ_STOP;		break;
			case PTZ_TILT_UP:	action = Live.PTZ_TILT_UP;	break;
			case PTZ_TILT_DOWN:	action = Live.PTZ_TILT_DOWN;break;
			case PTZ_PAN_LEFT:	action = Live.PTZ_PAN_LEFT;	break;
			case PTZ_PAN_RIGHT:	action = Live.PTZ_PAN_RIGHT;break;
			case PTZ_ZOOM_IN:	action = Live.PTZ_ZOOM_IN;	break;
			case PTZ_ZOOM_OUT:	action = Live.PTZ_ZOOM_OUT;	break;
			}
			Live.ptzAction(_key, _channel, action);
		}
	}
}
