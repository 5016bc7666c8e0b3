/*
 * Plays back recorded video from a network recorder and lets the user pick the day, channel page,
 * direction and speed. onResume creates and connects a SearchConnector, whose callbacks
 * (onConnection, onEvent, onVideo) run off the UI and post messages to a Handler that
 * handleMessage serves on the main thread. On READY the channel list is rebuilt, a repeating timer
 * starts showing the latest frame timestamp, and a calendar dialog asks for a recorded day.
 * Playback buttons step _rate through -4..4, and changeRate turns it into play state, direction,
 * speed and timer interval for the connector. Each channel draws through a SearchRenderer, which
 * can also save the current frame as a PNG.
 */
package com.belrebex.catcheye.BluRiver;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belrebex.android.bluriver.AudioData;
import com.belrebex.android.bluriver.EventData;
import com.belrebex.android.bluriver.SearchChannel;
import com.belrebex.android.bluriver.SearchConnector;
import com.belrebex.android.bluriver.SearchConnectorDelegate;
import com.belrebex.android.bluriver.VideoData;
import com.belrebex.android.bluriver.jni.BRDecode;
import com.belrebex.catcheye.GLRenderer;
import com.belrebex.catcheye.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

/**
 * Playback screen on top of the shared search activity; it is the connector's delegate, the
 * handler's callback and the seek bar's listener.
 */
public class SearchActivity
    extends com.belrebex.catcheye.SearchActivity
    implements SearchConnectorDelegate, Handler.Callback, SeekBar.OnSeekBarChangeListener {
    // 4개의 메시지를 구분한다.
    public static final int MESSAGE_CONNECTION = 1;
    public static final int MESSAGE_EVENT      = 2;
    public static final int MESSAGE_TIMER      = 3;
    public static final int MESSAGE_TOAST      = 4;
    
    /**
     * Recorder type codes read from the "Type" intent extra; onResume creates a connector only for
     * DVR_TYPE_NVR.
     */
    public static final int DVR_TYPE_HDDVR = 1;
    public static final int DVR_TYPE_PCDVR = 2;
    public static final int DVR_TYPE_NVR   = 3;

    /**
     * Play state codes sent through setPlayState; changeRate uses PLAY and PAUSE.
     */
    public static final short PLAYBACK_MODE_STOP              = 0;       // stop state
  	public static final short PLAYBACK_MODE_PLAY              = 1;       // play state
  	public static final short PLAYBACK_MODE_PAUSE             = 2;       // pause state
    
  	/**
  	 * Direction codes for setPlayDirection; negative _rate selects BACK.
  	 */
  	public static final short PLAYBACK_DIRECTION_FWD          = 0;
  	public static final short PLAYBACK_DIRECTION_BACK         = 1;
  	
  	/**
  	 * Speed codes for setPlaySpeed; changeRate maps |_rate| 1, 2, 3, 4 to NORMAL, SKIP1, SKIP2,
  	 * SKIP3.
  	 */
  	public static final short PLAYBACK_SPEED_NORMAL           = 1;
  	public static final short PLAYBACK_SPEED_SKIP1            = 2;
  	public static final short PLAYBACK_SPEED_SKIP2            = 3;
  	public static final short PLAYBACK_SPEED_SKIP3            = 4;
  	public static final short PLAYBACK_SPEED_SKIP4            = 5;
    
    
    /**
     * Built in onCreate on the main thread, so every message posted from connector or GL threads
     * is handled there.
     */
    private Handler _handler;
	/**
	 * Whole-step playback rate from -4 to 4: 0 is paused, the sign gives the direction and the
	 * size the speed level.
	 */
	private double _rate; 
	private SearchConnector _searchConnector;
	private int _nDVR_type;
    /**
     * Latest frame time, replaced by onVideo; it is parsed at fixed offsets (hour 9..10, minute
     * 12..13, second 15..16), and the placeholder keeps that layout so parsing works before any
     * frame arrives.
     */
    private String _timestamp = "00/00/00 00:00:00";
    private ProgressDialog _waitDialog;
    private SeekBar _seekBar;
    private TextView _textDate;
    /**
     * True while the user drags the seek bar, so the timer does not overwrite the time being
     * chosen.
     */
    private boolean _updateBySeekBar;
    /**
     * Delay between timer ticks; changeRate shortens it for faster speeds (500, 200, 100, 50 ms).
     */
    private long _timeWait = 1000; //msec
    
    /**
     * Shows the channels of page index and tells the connector to play them as one bit mask,
     * joining their names into the info line.
     */
    protected void pageSelected(int index)
    {
        int divNum = getDivision();
        int channelList = 0;
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < divNum; ++i) {
            // Page index covers divNum consecutive channels; with division 4, page 2 is channels
            // 8..11.
            int chIndex = index * divNum + i;
            
            if (chIndex >= channelCount())
            {
                break;
            }
            
            // Each channel on the page sets one bit. For example, page 1 with division 4 covers
            // channels 4..7, so the mask is 0xF0. The short cast below keeps only bits 0..15, so
            // channels 16 and above are never selected.
            channelList |= (1 << (chIndex));
            
            SearchChannel channel = _searchConnector.channelAtIndex(chIndex);
            if (channel != null)
                sb.append(channel.name());
            // The separator is added even for a missing channel, so the names line up with
            // positions on the page.
            sb.append(", ");
        }
        
        // Trims the last ", "; the page must hold at least one channel for there to be something
        // to trim.
        sb.delete(sb.length() - 2, sb.length());
        TextView textView = (TextView) findViewById(R.id.textInfo);
        
        textView.setText(sb.toString());

        // The flag is true when the page shows more than one channel at once.
        _searchConnector.setPlayChannel((short) channelList, divNum > 1);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The super class sets up the layout, so the views found below exist only after this call.
		super.onCreate(savedInstanceState);

		// Keeps the display on while recordings play.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        _handler = new Handler(this);

        _waitDialog = new ProgressDialog(this);
        _waitDialog.setMessage(getString(R.string.message_wait));
        // Cancelling the wait dialog behaves like Back, which disconnects and leaves.
        _waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });
        

        _seekBar = (SeekBar) findViewById(R.id.seekBar);        
        _seekBar.setOnSeekBarChangeListener(this);
        // Starts with the timer allowed to update the date text.
        _updateBySeekBar = false;
        
        _textDate = (TextView) findViewById(R.id.textDate);
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Playback from these recorders has no audio.
        menu.findItem(R.id.menu_audio).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        // The calendar item reopens the day picker, which also pauses playback.
        switch (item.getItemId()) {
        case R.id.menu_calendar:
            changeDate();
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }

        return consumed;
    }
    
	/**
	 * Disconnects before the default Back handling finishes the activity.
	 */
	public void onBackPressed() {
	    _searchConnector.disconnect();
	    super.onBackPressed();
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays up until the first MESSAGE_CONNECTION reaches handleMessage.
        _waitDialog.show();
        
        // intent로 부터 username, password, ip, port를 가져온다.
        Intent intent = getIntent();
        
        Log.d("SearchActivity", "type" + intent.getStringExtra("Type") + " " + 
        		                    intent.getStringExtra("Host") + " " +
        		                    intent.getStringExtra("Port") + " " +
        		                    intent.getStringExtra("User"));
        
        // Type and Port arrive as strings; a missing or non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        _nDVR_type = Integer.parseInt(intent.getStringExtra("Type"));
        
		// A new connector is made on each resume, since onPause disconnects the previous one.
		if (_nDVR_type == DVR_TYPE_NVR)
		{
			_searchConnector = new SearchConnector("NewCatchEye", this, "nvr");
		}
		
        // Results come back asynchronously through onConnection.
        _searchConnector.connect(
        		intent.getStringExtra("Host"), 
        		Integer.parseInt(intent.getStringExtra("Port")),
        		intent.getStringExtra("User"), 
        		intent.getStringExtra("Pass"));

    }

    @Override
    protected void onPause() {
        // The connection and the channel list are dropped on pause and rebuilt after onResume
        // reconnects. The report of this disconnect must not close the activity.
        _canBack = false;
        _searchConnector.disconnect();
        _channels.clear();
        _adapter.notifyDataSetChanged();
        // Ends the self-reposting timer loop started on READY.
        _handler.removeMessages(MESSAGE_TIMER);
        
        super.onPause();
    }
    
	/**
	 * Runs on the main thread and is the only place that touches views for connector and renderer
	 * messages.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_CONNECTION:
		    _waitDialog.dismiss();
			// arg2 is the connection type from onConnection. Types other than 0, 1, 4 and 6 only
			// dismiss the wait dialog.
			switch (msg.arg2) {
			case SearchConnector.CONNECTIONFAILED:
			case SearchConnector.DISCONNECTED:
				// onConnection sends "" for DISCONNECTED and "CONNECTIONFAILED" for
				// CONNECTIONFAILED, so only a failure shows a toast.
				String desc = (String) msg.obj;
				if (desc.length() > 0) {
                    if (desc.contains("Login Failed")) {
                        showToast(getString(R.string.toast_failed_login));
                    } else {
                        showToast(getString(R.string.toast_failed_connection));
                    }
				}
				// A failed connection always leaves; a disconnect leaves only after CONNECTED set
				// _canBack, so the disconnect started by onPause keeps the activity open.
				if (_canBack || msg.arg2 == SearchConnector.CONNECTIONFAILED)
					onBackPressed();
				break;

			case SearchConnector.CONNECTED:
				_canBack = true;
				break;

			case SearchConnector.READY:
			    {
    				// The list is rebuilt on every ready message. A missing channel keeps its
    				// place with no name, so list positions stay connector indexes.
    				_channels.clear();
    				
    				int channelCnt = _searchConnector.channelCount();
    				for (int i = 0; i < channelCnt; ++i) {
    					SearchChannel values = _searchConnector.channelAtIndex(i);
    					
    					_channels.add(new Channel(values == null ? "" : values.name(), new SearchRenderer(0, i, this)));
    				}
    				
    				// 16채널이 넘을경우 관리 할 수 없다.
    		        int division = _searchConnector.channelCount() <= 4 ? 4 : _searchConnector.channelCount() <= 9 ? 9 : 16;
    				
                    changeDivision(division, 0);
    				notifyDataSetChanged(0);
    				
                    // Starts the timer loop, which from here reposts itself every _timeWait ms.
                    _handler.sendEmptyMessage(MESSAGE_TIMER);
                    // Opens the calendar so the user chooses a recorded day before playback
                    // starts.
                    changeDate();
			    }
			}
			break;
			
		case MESSAGE_EVENT:
			switch (msg.arg2) {
			// Status 1 starts playback and seeks to the seek bar time; status 2 is the end of the
			// recording.
			case 1:
				// playMode(true) sets _rate to 1 and sends play at the current timestamp; gotoTime
				// then moves to the hour and minute on the seek bar.
				playMode(true);
				gotoTime();
			    break;

			case 2:
				showToast(getString(R.string.toast_playback_eof));
				playMode(false);                
			    break;
			}
			break;
		    
		case MESSAGE_TOAST:
			showToast((String) msg.obj);
			break;
			
		case MESSAGE_TIMER:
            // While the user drags the seek bar the date text is left alone, but the timer keeps
            // rescheduling.
            if (_updateBySeekBar == false)
            {
                _textDate.setText(_timestamp);
                
                int hour = Integer.parseInt(_timestamp.substring(9, 11));
                int min = Integer.parseInt(_timestamp.substring(12, 14));
            }
        
            // The timer reposts itself, so it keeps running from the ready state until onPause.
            _handler.sendEmptyMessageDelayed(MESSAGE_TIMER, _timeWait);
            break;
		}
		
		return true;
	}
	
	/**
	 * Pauses playback, then opens the calendar on the current month marked with recorded days.
	 */
	private void changeDate() {
        playMode(false);
        
        Date time = new Date();

        // Date.getYear counts from 1900 and getMonth from 0, so these give the full year and a
        // 1..12 month.
        int nYear = time.getYear() + 1900;
        int nMonth = time.getMonth() + 1;
        
        int[] arrMonthDay = new int[32];
        // The connector fills the 32-entry array with the month's record state, which the dialog
        // passes on to the calendar.
        _searchConnector.getMonthRecordDay(nYear, nMonth, arrMonthDay);
        
        gsCalendarDlg cal = new gsCalendarDlg(SearchActivity.this);
        cal.setMonth(nYear, nMonth);
        cal.setRecordState(arrMonthDay);
        cal.show();
	}
	
	/**
	 * Step buttons are visible only while paused, as set by enablePlay.
	 */
	public void onPlaybackPrevStep(View view) {
		_searchConnector.prevFrame();
	}

	/**
	 * Turns any forward or paused rate into -1, otherwise one step more backward, stopping at -4:
	 * 2 becomes -1, -2 becomes -3, -4 stays -4.
	 */
	public void onPlaybackRewind(View view) {
		if (_rate > 0)
			_rate = -1;
		else {
			_rate = _rate - 1;
			if (_rate < -4.0)
				_rate = -4.0;
		}
		// The toast shows the new rate, then changeRate sends it to the connector.
		changeRate(String.format(getString(R.string.toast_playback_speed), _rate));	
	}

	/**
	 * Toggles: a paused rate (0) starts playing at 1, any other rate pauses.
	 */
	public void onPlaybackPlay(View view) {
		playMode(_rate == 0.0f);
	}

	/**
	 * Mirror of rewind: any backward rate becomes 1, otherwise one step faster up to 4; from 0 it
	 * goes to 1.
	 */
	public void onPlaybackForward(View view) {
		if (_rate < 0)
			_rate = 1.0;
		else {
			_rate = _rate + 1;
			if (_rate > 4.0)
				_rate = 4.0;
		}
		changeRate(String.format(getString(R.string.toast_playback_speed), _rate));
	}
	
	public void onPlaybackNextStep(View view) {
		_searchConnector.nextFrame();
	}
   
	private void showToast(String message) {
	    Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.BOTTOM, 0, 0);
	    toast.show();
	}
	
	/**
	 * Turns _rate into state, direction, speed and timer interval, then sends them with the
	 * current frame time so playback continues from where it is shown.
	 */
	private void changeRate(String message) {
	    showToast(message);
	   
	    // These defaults, pause forward at normal speed, remain for any rate not listed below.
	    short nPlayState = PLAYBACK_MODE_PAUSE;
	    short nDirection = PLAYBACK_DIRECTION_FWD;
	    short nSpeed = PLAYBACK_SPEED_NORMAL;
        if (_rate == 0) {
            nPlayState = PLAYBACK_MODE_PAUSE;
            nDirection = PLAYBACK_DIRECTION_FWD;
            nSpeed = PLAYBACK_SPEED_NORMAL;
            _timeWait = 500;
        }
        else if(_rate == 1) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_FWD;
            nSpeed = PLAYBACK_SPEED_NORMAL;
            _timeWait = 500;
        }
        else if(_rate == 2) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_FWD;
            nSpeed = PLAYBACK_SPEED_SKIP1;
            _timeWait = 200;
        }
        else if(_rate == 3) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_FWD;
            nSpeed = PLAYBACK_SPEED_SKIP2;
            _timeWait = 100;
        }
        else if(_rate == 4) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_FWD;
            nSpeed = PLAYBACK_SPEED_SKIP3;
            _timeWait = 50;
        }
        else if(_rate == -1) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_BACK;
            nSpeed = PLAYBACK_SPEED_NORMAL;
            _timeWait = 500;
        }
        else if(_rate == -2) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_BACK;
            nSpeed = PLAYBACK_SPEED_SKIP1;
            _timeWait = 200;
        }
        else if(_rate == -3) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_BACK;
            nSpeed = PLAYBACK_SPEED_SKIP2;
            _timeWait = 100;
        }
        else if(_rate == -4) {
            nPlayState = PLAYBACK_MODE_PLAY;
            nDirection = PLAYBACK_DIRECTION_BACK;
            nSpeed = PLAYBACK_SPEED_SKIP3;
            _timeWait = 50;
        }
        
        // Reads hour, minute and second from the timestamp at fixed offsets; "12/05/07 14:30:15"
        // gives 14, 30 and 15.
        int hour = Integer.parseInt(_timestamp.substring(9, 11));
        int min = Integer.parseInt(_timestamp.substring(12, 14));
        int sec = Integer.parseInt(_timestamp.substring(15, 17));
        
        _searchConnector.setChangeTime((short)hour, (short)min, (short)sec);        
        _searchConnector.setPlayDirection(nDirection); 
        _searchConnector.setPlaySpeed(nSpeed);
        
        // The play state is sent after time, direction and speed are set.
        _searchConnector.setPlayState(nPlayState);
	}
	
	/**
	 * Switches the controls and _rate between playing (1) and paused (0), and sends the matching
	 * command through changeRate.
	 */
	private void playMode(boolean on) {
		enablePlay(on);
	    ImageView v = (ImageView)findViewById(R.id.play);
		if (on)
		{
		    _rate = 1.0;
		    v.setImageResource(R.drawable.ic_media_pause);
	        changeRate(getString(R.string.toast_playback_play));
		}
	    else
	    {
	    	_rate = 0.0;
	    	v.setImageResource(R.drawable.ic_media_play);
            changeRate(getString(R.string.toast_playback_pause));
	    }
	}
	
	private void enablePlay(boolean on) {
	    // While playing, rewind and fast-forward show and the frame-step buttons hide; paused, the
	    // reverse.
	    findViewById(R.id.prev).setVisibility(on ? View.INVISIBLE : View.VISIBLE);
	    findViewById(R.id.rew).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
	    findViewById(R.id.play).setVisibility(View.VISIBLE);
	    findViewById(R.id.ff).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
	    findViewById(R.id.next).setVisibility(on ? View.INVISIBLE : View.VISIBLE);
	}	

    /**
     * Progress counts minutes of the day; progress 754 shows hour 12, minute 34.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser == true)
        {
            _textDate.setText(String.format(getString(R.string.toast_playback_goto_time),
                                            progress / 60, progress % 60));
        }
     }

     public void onStartTrackingTouch(SeekBar seekBar) {
         _updateBySeekBar = true;
     }

     /**
      * Seeks on release, clears the preview text and lets the timer write the date again.
      */
     public void onStopTrackingTouch(SeekBar seekBar) {
         gotoTime();
         _textDate.setText("");
         _updateBySeekBar = false;
     }
    
     /**
      * Sends the seek bar's hour and minute as the new time with seconds 0, without changing the
      * play state.
      */
     private void gotoTime() {
         int nTime = _seekBar.getProgress();
         int hour = nTime / 60;
         int min = nTime % 60;
         
         showToast(String.format(getString(R.string.toast_playback_goto_time), hour, min));
         
         _searchConnector.setChangeTime((short)hour, (short)min, (short)0);
     }

	/**
	 * Dialog around a myCalendar showing recorded days; picking a day selects it on the connector.
	 */
	public class gsCalendarDlg extends Dialog {
		/** Calendar */
		private myCalendar _cal;
	    
		TextView tvs[];
		Button   btns[];
		
		public gsCalendarDlg(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.set2);
			
			LinearLayout lv = (LinearLayout)findViewById(R.id.calendar_lLayout);
			
			// Text views and buttons handed to the calendar; the null slots are left empty on
			// purpose for the calendar to skip or fill.
			tvs = new TextView[3];
			tvs[0] = (TextView)findViewById(R.id.tv1 );
			tvs[1] = (TextView)findViewById(R.id.tv2);
			tvs[2] = null;
			
	        btns = new Button[4];
	        btns[0] = null;
	        btns[1] = null;
	        btns[2] = (Button)findViewById(R.id.Button03);
	        btns[3] = (Button)findViewById(R.id.Button04);
	        
			_cal = new myCalendar(context, lv);
			
			// calendar Color set
			gsCalendar.gsCalendarColorParam cParam = new gsCalendar.gsCalendarColorParam();
			// Colors are ARGB ints: alpha first, then red, green, blue.
			cParam.m_cellColor				= 0xFFDDDDDD;
			cParam.m_textColor				= 0xFF000000;
			cParam.m_sundayTextColor		= 0xFFFF0000;
			cParam.m_saturdayTextColor		= 0xFF33CCFF;
			cParam.m_lineColor				= 0x99999999;
			cParam.m_topCellColor			= 0xFF888888;
			cParam.m_topTextColor			= 0xFF000000;
			cParam.m_topSundayTextColor		= 0xFFFF0000;
			cParam.m_topSaturdatTextColor	= 0xFF33CCFF;
			
			_cal.setColorParam(cParam);
			
			Drawable CalBG = getResources().getDrawable(R.drawable.bg);
			
			_cal.setBackground(CalBG);

	        Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
	        dis.getMetrics(dm);
			float nDensityDPI = (float)dm.densityDpi;
			// Scales dp to pixels by densityDpi / 160; at 320 dpi 252 becomes 504 and 40 becomes
			// 80.
			int nWidth 		= (int)(252 *  (nDensityDPI / 160));
			int nHeight 	= (int)(252 *  (nDensityDPI / 160));
			int nTopSize 	= (int)(40  *  (nDensityDPI / 160));
			_cal.setCalendarSize(nWidth, nHeight);

			_cal.setTopCellSize(nTopSize);
			_cal.setControl(btns);
			_cal.setViewTarget(tvs);
			
			// Builds the calendar after size, header height, buttons and text targets are set.
			_cal.initCalendar();
			
			int SelTextColor = 0xFF009999;
			int SelCellColor = 0xFF000000;
			int SelCellEvtColor = 0xFFFFFFFF;
			// Selection colors are applied to the built calendar.
			_cal.setSelectedDayTextColor( SelTextColor );
			_cal.setSelectedDay( SelCellColor, SelCellEvtColor);
		}
		
		/**
		 * Touches outside the dialog's decor view bounds are returned as unhandled instead of
		 * being passed to its views.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {	    
		    final Rect dialogBounds = new Rect();
	        getWindow().getDecorView().getHitRect(dialogBounds);
	        
	        if (!dialogBounds.contains((int)ev.getX(), (int)ev.getY())) {
	            // 다이얼로그의 바깥쪽을 터치
	            return false;
	        }
	        
	        return super.dispatchTouchEvent(ev);
		}
		
		public void setRecordState(int[] narrState)
		{
			_cal.setRecordState(narrState);
		}
		
		public void setMonth(int nYear, int nMonth)
		{
			_cal.setMonth(nYear, nMonth);
		}
		
		public class myCalendar extends gsCalendar {
			public myCalendar( Context context, LinearLayout ll )
			{
				super( context, ll );
			}
			
			/**
			 * 해당 셀을 클릭했을때 발생하는 이벤트
			 * 
			 * @param yyyy 클릭한 셀의 년
			 * @param MM 클릭한 셀의 월
			 * @param dd 클릭한 셀의 일
			 */
			public void myClickEvent( int yyyy, int MM, int dd )
			{
				gsCalendarDlg.this.cancel();
				
				// Playback starts later, when the connector reports event status 1 to
				// handleMessage.
				_searchConnector.SelectRecordDay(yyyy, MM + 1, dd);
				
				// call Immediately Event
				super.myClickEvent(yyyy, MM, dd);
			}
			
			/**
			 * 달력의 -버튼을 클릭했을경우 동작
			 */
			public void myClickBtnPreMonth() 
			{
				// Reads the year and month from m_Calendar; Calendar.MONTH is 0-based, so + 1
				// gives the connector's 1..12 month.
				int nYear 	= m_Calendar.get( Calendar.YEAR );
        		int	nMonth 	= m_Calendar.get( Calendar.MONTH );
        		
				int[] arrMonthDay = new int[32];  
				_searchConnector.getMonthRecordDay(nYear, nMonth + 1, arrMonthDay);
				
				// Refreshes the marked days for the month now shown.
				setRecordState(arrMonthDay);
			};
			
			public void myClickBtnNextMonth() 
			{
				int nYear 	= m_Calendar.get( Calendar.YEAR );
        		int	nMonth 	= m_Calendar.get( Calendar.MONTH );
	    		
				int[] arrMonthDay = new int[32];  
				// Same fetch as the previous-month handler, for the month m_Calendar holds now.
				_searchConnector.getMonthRecordDay(nYear, nMonth + 1, arrMonthDay);
				
				setRecordState(arrMonthDay);
			};
			
		}
	}

	@Override
	public void onConnection(SearchConnector connector, int type, String desc) {
        switch (type) {
        	case SearchConnector.DISCONNECTED:
        		Log.d("onConnection", "DISCONNECTED");
        		// Empty description, so handleMessage shows no toast for a disconnect.
        		_handler.sendMessage(_handler.obtainMessage(MESSAGE_CONNECTION, 0, type, ""));
        		break;
        		
        	case SearchConnector.CONNECTIONFAILED:
        		Log.d("onConnection", "CONNECTIONFAILED");
        		_handler.sendMessage(_handler.obtainMessage(MESSAGE_CONNECTION, 0, type, "CONNECTIONFAILED"));
        		break;
        		
        	// Transitional states are only logged.
        	case SearchConnector.TRYDISCONNECT:
        		Log.d("onConnection", "TRYDISCONNECT");
        		break;
        	
        	case SearchConnector.TRYCONNECT:
        		Log.d("onConnection", "TRYCONNECT");
        		break;
        		
        	case SearchConnector.CONNECTED:
        		Log.d("onConnection", "CONNECTED");
        		_handler.sendMessage(_handler.obtainMessage(MESSAGE_CONNECTION, 0, type, desc));
        		break;
        		
        	case SearchConnector.LOGIN:
        		// A description of "1" means the login succeeded; anything else drops the
        		// connection.
        		if (desc.compareTo("1") == 0)
        		{
        			Log.d("onConnection", "LOGIN Success");
        		}
        		else
        		{
        			Log.d("onConnection", "LOGIN Faild");
        			_searchConnector.disconnect();
        		}
        		break;
        		
        	case SearchConnector.READY:
        		Log.d("onConnection", "READY");
        		_handler.sendMessage(_handler.obtainMessage(MESSAGE_CONNECTION, 0, type, desc));
        		break;
        }
	}

    @Override
    public void onError(SearchConnector connector, String message) {
    }

    @Override
    public void onRequest(SearchConnector connector, String request) {
    }

    @Override
    public void onResponse(SearchConnector connector, String response) {
    }

    /**
     * Keeps the latest frame time for the timer, changeRate and snapshot names, and gives the
     * channel's renderer the frame size.
     */
    @Override
    public void onVideo(SearchConnector connector, int channel, VideoData video) {
        _timestamp = video.timestamp;
        // The channel number is used as a list position, which works because READY keeps one entry
        // per connector index.
        _channels.get(channel).videoUpdate(video.width, video.height);
    }

    @Override
    public void onAudio(SearchConnector connector, int channel, AudioData audio) {
    }

	@Override
	public void onEvent(SearchConnector connector, int channel, EventData event) {
        // Only the status goes in arg2; the channel is not passed on.
        _handler.sendMessage(_handler.obtainMessage(MESSAGE_EVENT, 0, event.status));
	}
    
	/**
	 * Draws one channel with OpenGL ES 2.0 and saves the drawn frame on request.
	 */
	private class SearchRenderer extends GLRenderer {
	    
	    /**
	     * Set by saveImage and cleared on the GL thread after the next decoded frame is read back.
	     */
	    boolean _saveImage;
	    
        public SearchRenderer(int instance, int channel, Context context) {
            super(instance, channel, context);
            
            _saveImage = false;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            super.onDrawFrame(gl);
            
            // On video loss the background image is uploaded as a texture and drawn as a 4-vertex
            // strip instead of a decoded frame.
            if (_videoLoss == true) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _backImage, 0);
                
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            } else {
                BRDecode.draw(_channel);
                
                // Read back right after drawing, on the thread that owns the GL context, so
                // glReadPixels sees this frame.
                if (_saveImage) {
                    doSaveImage();
                    _saveImage = false;
                }
            }
        }
        
        @Override
        public void saveImage() {
            boolean mExternalStorageAvailable = false;
            String state;
            
            state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED))
                mExternalStorageAvailable = true;
            
            if (mExternalStorageAvailable == false) {
                String message = getString(R.string.toast_sdcard_not_mount);
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                return;
            }
            
            _saveImage = true;
        }
        
        public void doSaveImage() { 
            int pixel[]        = new int[_viewWidth * _viewHeight];
            int bitmap[]     = new int[_viewWidth * _viewHeight];
            IntBuffer buf     = IntBuffer.wrap(pixel); 
            buf.position(0);
            // Reads the whole view as RGBA bytes; GL returns rows bottom-up.
            GLES20.glReadPixels(0, 0, _viewWidth, _viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            
            // RGBA -> ARGB, flipped vertically
            for ( int i = 0; i < _viewHeight; i++) {
                for ( int j = 0; j < _viewWidth; j++) {
                    int pix = pixel[i * _viewWidth + j];
                    int blue = (pix >> 16) & 0xff;
                    int red = (pix << 16) & 0x00ff0000 ;
                    // On a little-endian device each int holds A B G R from high to low byte;
                    // swapping the low and third bytes gives A R G B. 0xFF0000FF becomes
                    // 0xFFFF0000, opaque red.
                    int pix1 = (pix & 0xff00ff00) | red | blue;
                    // Row i counted from the bottom is written to row height-1-i, so the image is
                    // upright.
                    bitmap[(_viewHeight - i - 1) * _viewWidth + j] = pix1;
                }
            }
            
            Bitmap b = Bitmap.createBitmap(bitmap, _viewWidth, _viewHeight, Bitmap.Config.ARGB_8888);
            
            // The channel is shown 1-based, and '-', '/', ':' and ' ' in the timestamp become '_',
            // so "12/05/07 14:30:15" gives "12_05_07_14_30_15".
            String filename = String.format(getString(R.string.save_image_live), _channel + 1, _timestamp.replace('-', '_').replace('/', '_').replace(':', '_').replace(' ', '_'));
            // If the Catcheye folder does not exist, FileOutputStream throws
            // FileNotFoundException, whose message is shown as a toast.
            String file = String.format("%s/Catcheye/%s", 
                    Environment.getExternalStorageDirectory().getPath(), 
                    filename);

            // try-with-resources closes the stream on success and on failure.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);      
                fos.flush( );
                // Toasts are posted to the handler because this runs on the GL thread, not the
                // main thread.
                _handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, 
                                                            String.format(getString(R.string.toast_save_image), filename)));
                
                // Asks the media scanner to index the new file so gallery apps can list it.
                _context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + file)));
                
            } catch (FileNotFoundException e) {
                _handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, e.getLocalizedMessage()));
            } catch (IOException e) {
                _handler.sendMessage(_handler.obtainMessage(MESSAGE_TOAST, e.getLocalizedMessage()));
            }
        }
    }
}
