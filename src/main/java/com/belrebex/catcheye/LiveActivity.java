/*
 * Shows live video channels in a swipeable pager whose pages each hold 1, 4, 9 or 16 GL views,
 * depending on the current division. The activity owns the channel list, the current division and
 * layout, and a shared Bundle of pixel sizes; each LiveFragment reads these to inflate its grid
 * and attach each cell's GLView to its Channel's renderer. Orientation changes resize the labels
 * and the pager and rewrite the sizes in the Bundle before the fragments resize their views. A
 * menu choice or a double tap changes the division, which rebuilds every page through
 * notifyDataSetChanged.
 */
package com.belrebex.catcheye;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends SherlockFragmentActivity implements
		ViewPager.OnPageChangeListener, GLView.Listener {

	/**
	 * Commands sent to GLRenderer.ptzAction: a press on a PTZ button sends a move code and the
	 * release sends PTZ_STOP.
	 */
	public static final int PTZ_STOP = -1;
	public static final int PTZ_TILT_UP = 1;
	public static final int PTZ_TILT_DOWN = 2;
	public static final int PTZ_PAN_LEFT = 3;
	public static final int PTZ_PAN_RIGHT = 4;
	public static final int PTZ_ZOOM_IN = 5;
	public static final int PTZ_ZOOM_OUT = 6;
	public static final int PTZ_FOCUS_IN = 7;
	public static final int PTZ_FOCUS_OUT = 8;

	/**
	 * A channel's index in this list is its channel number, used by getChannel and by the
	 * fragments' position * division + cell arithmetic.
	 */
	protected List<Channel> _channels;
	/**
	 * Cells per page, one of 1, 4, 9 or 16; also the divisor in LiveAdapter.getCount.
	 */
	protected int _division;
	protected GLPager _pager;
	protected LiveAdapter _adapter;
	protected boolean _canBack;
	protected Menu _menu;
	protected static final int ACTIVITY_SEARCH = 1;

	/**
	 * Returns null for an out-of-range index, so grid cells past the last channel get a blank
	 * renderer in initGLView. For example, with 6 channels and division 4, page 1 asks for
	 * channels 4 to 7, and 6 and 7 come back null.
	 */
	public Channel getChannel(int channel) {
		if (channel >= 0 && channel < _channels.size()) {
			return _channels.get(channel);
		}

		return null;
	}

	public int getDivision() {
		return _division;
	}

	/**
	 * Layout resource the fragments inflate and switch on; changeDivision keeps it in step with
	 * _division.
	 */
	private int _layout;

	public int getLayout() {
		return _layout;
	}

	/**
	 * Sizes in pixels shared with the fragments: "cxPage" and "cyPage" for the page, "cyLabel" for
	 * the info and date labels.
	 */
	private Bundle _bundle;

	public Bundle getBundle() {
		return _bundle;
	}

	public GLPager getPager() {
		return _pager;
	}

	public int channelCount() {
		return _channels.size();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getIntent().getStringExtra("Name"));

		_canBack = true;
		_division = 1;
		// Grid size that a double tap in single view switches to; it starts at 2x2 and then
		// follows the last grid chosen.
		_divToggle = 4;
		_layout = R.layout.fragment_live;
		_channels = new ArrayList<Channel>();
		_adapter = new LiveAdapter(getSupportFragmentManager());
		_pager = (GLPager) findViewById(R.id.viewPager);
		_pager.setAdapter(_adapter);
		_pager.setOnPageChangeListener(this);

		_bundle = new Bundle();
		// In portrait the page keeps a 4:3 shape below the labels, so a 720-pixel-wide display
		// gives 720 * 240 / 320 = 540 pixels of height; in landscape the page takes the whole
		// display.
		Point cxy = getDisplaySize();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_bundle.putInt("cxPage", cxy.x);
			_bundle.putInt("cyPage", cxy.y);
		} else {
			_bundle.putInt("cxPage", cxy.x);
			_bundle.putInt("cyPage", (int) ((float) cxy.x * 240.0f / 320.0f));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_live, menu);
		// Kept so that changeDivision, onChangeDivision and onPrepareOptionsMenu can update items
		// later; those calls need the menu to exist first.
		_menu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save-image is enabled only in single view, where the pager's current item is also the
		// channel index, and only while that channel has video.
		if (_division == 1 && _channels.size() > 0)
			_menu.findItem(R.id.menu_save_image).setEnabled(!_channels.get(_pager.getCurrentItem()).isVideoLoss());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_div1:
			changeDivision(1, 0);
			break;
		case R.id.menu_div4:
			changeDivision(4, 0);
			break;
		case R.id.menu_div9:
			changeDivision(9, 0);
			break;
		case R.id.menu_div16:
			changeDivision(16, 0);
			break;
		case R.id.menu_save_image:
			// Uses the current page as a channel index, which holds only in single view;
			// changeDivision disables this item for every grid size.
			_channels.get(_pager.getCurrentItem()).saveImage();
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}
		return bResult;
	}

	/**
	 * The 3x3 split is enabled only with at least 8 channels and the 4x4 split only with at least
	 * 16.
	 */
	public void onChangeDivision(MenuItem item) {
		_menu.findItem(R.id.menu_div9).setEnabled(_channels.size() >= 8);
		_menu.findItem(R.id.menu_div16).setEnabled(_channels.size() >= 16);
	}

	/**
	 * Empty hooks reached through the pager listener callbacks below, so a subclass can react to
	 * paging without implementing the listener itself.
	 */
	protected void pageStateChanged(int state) {
		// override this
	}

	protected void pageSelected(int position) {
		// override this
	}

	public void onPageScrolled(int position, float positionOffest,
			int positionOffsetPixels) {
		// Do nothing
	}

	public void onPageSelected(int position) {
		pageSelected(position);
	}

	public void onPageScrollStateChanged(int state) {
		pageStateChanged(state);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Label height is captured here, once the layout has real sizes, and only while the labels
		// show. rotatePortrait restores it after rotateLandscape has collapsed the labels to 0.
		int cyLabel = findViewById(R.id.textInfo).getHeight();
		if (cyLabel > 0)
			_bundle.putInt("cyLabel", cyLabel);

		// Applies the layout for the current orientation once the window has focus and the label
		// height above has been recorded.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rotateLandscape();
		} else {
			rotatePortrait();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes before calling super, since in the support library super passes the change on to
		// the fragments, and LiveFragment.onConfigurationChanged reads the cxPage and cyPage
		// values written here.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rotatePortrait();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rotateLandscape();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Leaves fullscreen, shows the action bar, gives the labels back the recorded cyLabel (0 if
	 * none was ever recorded) and sizes the pager to the display width at a 4:3 height.
	 */
	private void rotatePortrait() {
		// Handler Action Bar
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().show();
		View view;
		ViewGroup.LayoutParams lp;
		// Handler Text View
		view = findViewById(R.id.textInfo);
		lp = view.getLayoutParams();
		lp.height = _bundle.getInt("cyLabel");
		view.setLayoutParams(lp);
		view = findViewById(R.id.textDate);
		lp = view.getLayoutParams();
		lp.height = _bundle.getInt("cyLabel");
		view.setLayoutParams(lp);
		// Handler GL View Pager
		int cx, cy;
		lp = _pager.getLayoutParams();
		lp.width = cx = getDisplaySize().x;
		lp.height = cy = (int) ((float) cx * 240.0f / 320.0f);
		_bundle.putInt("cxPage", cx);
		_bundle.putInt("cyPage", cy);
		_pager.setLayoutParams(lp);
	}

	/**
	 * Goes fullscreen, hides the action bar, collapses both labels to zero height and gives the
	 * pager the whole display size.
	 */
	private void rotateLandscape() {
		// Handler Action Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		View view;
		ViewGroup.LayoutParams lp;
		// Handler Text View
		view = findViewById(R.id.textInfo);
		lp = view.getLayoutParams();
		lp.height = 0;
		view.setLayoutParams(lp);
		view = findViewById(R.id.textDate);
		lp = view.getLayoutParams();
		lp.height = 0;
		view.setLayoutParams(lp);
		// Handler GL View Pager
		Point cxy = getDisplaySize();
		_bundle.putInt("cxPage", cxy.x);
		_bundle.putInt("cyPage", cxy.y);
		lp = _pager.getLayoutParams();
		lp.width = cxy.x;
		lp.height = cxy.y;
		_pager.setLayoutParams(lp);
	}
	
	/**
	 * Calls Display.getSize(Point) through reflection; if the method cannot be found or called, it
	 * falls back to the older getWidth and getHeight.
	 */
	private Point getDisplaySize() {
		Display dis = getWindowManager().getDefaultDisplay();
		Point cxy = new Point();
		try {
			Method getSize = Display.class.getMethod("getSize",
					new Class[] { Point.class });
			getSize.invoke(dis, new Object[] { cxy });
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			cxy.x = dis.getWidth();
			cxy.y = dis.getHeight();
		}

		return cxy;
	}
	
	private int _divToggle;

	/**
	 * Does nothing when the division is unchanged. Otherwise it updates _division, _layout, the
	 * division menu icon and the save-image state, records a grid size in _divToggle, and then
	 * rebuilds the pages and moves to position. A value other than 1, 4, 9 or 16 changes none of
	 * this state but still refreshes the pager.
	 */
	public void changeDivision(int division, int position) {
		if (_division != division) {
			switch (division) {
			case 1:
				_division = 1;
				_layout = R.layout.fragment_live;
				_menu.findItem(R.id.menu_div).setIcon(R.drawable.ic_menu_div1)
						.setTitle(R.string.menu_div1);
				_menu.findItem(R.id.menu_save_image).setEnabled(true);
				break;
			case 4:
				_divToggle = _division = 4;
				_layout = R.layout.fragment_div4;
				_menu.findItem(R.id.menu_div).setIcon(R.drawable.ic_menu_div4)
						.setTitle(R.string.menu_div4);
				_menu.findItem(R.id.menu_save_image).setEnabled(false);
				break;
			case 9:
				_divToggle = _division = 9;
				_layout = R.layout.fragment_div9;
				_menu.findItem(R.id.menu_div).setIcon(R.drawable.ic_menu_div9)
						.setTitle(R.string.menu_div9);
				_menu.findItem(R.id.menu_save_image).setEnabled(false);
				break;
			case 16:
				_divToggle = _division = 16;
				_layout = R.layout.fragment_div16;
				_menu.findItem(R.id.menu_div).setIcon(R.drawable.ic_menu_div16)
						.setTitle(R.string.menu_div16);
				_menu.findItem(R.id.menu_save_image).setEnabled(false);
				break;
			}
			notifyDataSetChanged(position);
		}
	}

	/**
	 * Binds one channel's name, PTZ flag and renderer; the GLView is attached later, when a
	 * fragment builds the cell that shows the channel.
	 */
	protected class Channel {

		private String _name;
		private boolean _hasPtz;
		private GLView _glView;
		private GLRenderer _glRenderer;

		public Channel(String name, boolean hasPtz, GLRenderer renderer) {
			_name = name;
			_hasPtz = hasPtz;
			_glView = null;
			_glRenderer = renderer;
		}

		public String getName() {
			return _name;
		}

		public boolean hasPtz() {
			return _hasPtz;
		}

		/**
		 * Passes the new frame size to the renderer, then asks the view to redraw; setGLView must
		 * have run first, because _glView starts as null.
		 */
		public void videoUpdate(int width, int height) {
			_glRenderer.setVideoSize(width, height);
			_glView.requestRender();
		}

		/**
		 * Called each time a page is rebuilt, so the channel's single renderer moves to the newest
		 * view that shows it.
		 */
		public void setGLView(GLView view) {
			_glView = view;
			_glView.setRenderer(_glRenderer);
		}

		public void setVideoLoss(boolean videoLoss) {
			_glRenderer.setVideoLoss(videoLoss);
		}

		public boolean isVideoLoss() {
			return _glRenderer.isVideoLoss();
		}

		public void saveImage() {
			_glRenderer.saveImage();
		}
		
		public GLView getGLView() {
			return _glView;
		}
	}
	
	/**
	 * With getItemPosition returning POSITION_NONE, notifying the adapter recreates every page
	 * with the current layout. The explicit onPageSelected call runs the hook even when the page
	 * index does not change.
	 */
	public void notifyDataSetChanged(int position) {
		_adapter.notifyDataSetChanged();
		_pager.setCurrentItem(position);
		onPageSelected(position);
	}

	protected class LiveAdapter extends FragmentStatePagerAdapter {

		public LiveAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return LiveFragment.createInstance(position);
		}

		@Override
		public int getCount() {
			// Rounds up, so a partly filled last page still counts: 10 channels at division 4 give
			// 10 / 4 = 2 with 2 left over, so 3 pages. No channels give 0 pages.
			int count = _channels.size();
			count /= _division;
			if (_channels.size() - _division * count > 0) {
				++count;
			}

			return count;
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every existing fragment as stale, so a division change rebuilds all pages with
			// the new layout instead of reusing old ones.
			return POSITION_NONE;
		}
	}

	/**
	 * One pager page; _position is the page index, and the channels it shows are computed from it
	 * and the activity's division.
	 */
	static public class LiveFragment extends Fragment implements
			View.OnTouchListener {
		int _position;

		/**
		 * Keeps the position in the arguments Bundle, so it is restored when the state pager
		 * adapter recreates the fragment.
		 */
		static LiveFragment createInstance(int position) {
			Bundle args = new Bundle();
			args.putInt("position", position);

			LiveFragment fragment = new LiveFragment();
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			_position = getArguments().getInt("position");
		}

		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {

			LiveActivity activity = (LiveActivity) this.getActivity();

			// Each cell is the page size divided by the grid side: with a 720x540 page, the 3x3
			// layout gives 240x180 cells, and cell k of page p shows channel p * 9 + k.
			final View view = inflater.inflate(activity.getLayout(),
					container, false);
			Bundle bundle = activity.getBundle();
			int cx, cy;
			switch (activity.getLayout()) {
			case R.layout.fragment_live:
				initGLView(view, R.id.glView, _position,
						bundle.getInt("cxPage"), bundle.getInt("cyPage"));
				((GLView) view.findViewById(R.id.glView))
						.setZoomMode(true);
				// In single view getCount equals the channel count, so every page position here is
				// a valid channel index.
				Channel channel = activity.getChannel(_position);
				// PTZ buttons get touch handling only for PTZ channels; otherwise they are made
				// INVISIBLE, which keeps their space in the layout.
				if (channel.hasPtz()) {
					view.findViewById(R.id.panLeft).setOnTouchListener(this);
					view.findViewById(R.id.panRight).setOnTouchListener(this);
					view.findViewById(R.id.tiltUp).setOnTouchListener(this);
					view.findViewById(R.id.tiltDown).setOnTouchListener(this);
					view.findViewById(R.id.zoomIn).setOnTouchListener(this);
					view.findViewById(R.id.zoomOut).setOnTouchListener(this);
				} else {
					view.findViewById(R.id.panLeft).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.panRight).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.tiltUp).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.tiltDown).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.zoomIn).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.zoomOut).setVisibility(View.INVISIBLE);
				}
				break;
			case R.layout.fragment_div4:
				cx = bundle.getInt("cxPage") / 2;
				cy = bundle.getInt("cyPage") / 2;
				initGLView(view, R.id.glView1, _position * 4 + 0, cx, cy);
				initGLView(view, R.id.glView2, _position * 4 + 1, cx, cy);
				initGLView(view, R.id.glView3, _position * 4 + 2, cx, cy);
				initGLView(view, R.id.glView4, _position * 4 + 3, cx, cy);
				break;
			case R.layout.fragment_div9:
				cx = bundle.getInt("cxPage") / 3;
				cy = bundle.getInt("cyPage") / 3;
				initGLView(view, R.id.glView1, _position * 9 + 0, cx, cy);
				initGLView(view, R.id.glView2, _position * 9 + 1, cx, cy);
				initGLView(view, R.id.glView3, _position * 9 + 2, cx, cy);
				initGLView(view, R.id.glView4, _position * 9 + 3, cx, cy);
				initGLView(view, R.id.glView5, _position * 9 + 4, cx, cy);
				initGLView(view, R.id.glView6, _position * 9 + 5, cx, cy);
				initGLView(view, R.id.glView7, _position * 9 + 6, cx, cy);
				initGLView(view, R.id.glView8, _position * 9 + 7, cx, cy);
				initGLView(view, R.id.glView9, _position * 9 + 8, cx, cy);
				break;
			case R.layout.fragment_div16:
				cx = bundle.getInt("cxPage") / 4;
				cy = bundle.getInt("cyPage") / 4;
				initGLView(view, R.id.glView1, _position * 16 + 0, cx, cy);
				initGLView(view, R.id.glView2, _position * 16 + 1, cx, cy);
				initGLView(view, R.id.glView3, _position * 16 + 2, cx, cy);
				initGLView(view, R.id.glView4, _position * 16 + 3, cx, cy);
				initGLView(view, R.id.glView5, _position * 16 + 4, cx, cy);
				initGLView(view, R.id.glView6, _position * 16 + 5, cx, cy);
				initGLView(view, R.id.glView7, _position * 16 + 6, cx, cy);
				initGLView(view, R.id.glView8, _position * 16 + 7, cx, cy);
				initGLView(view, R.id.glView9, _position * 16 + 8, cx, cy);
				initGLView(view, R.id.glView10, _position * 16 + 9, cx, cy);
				initGLView(view, R.id.glView11, _position * 16 + 10, cx, cy);
				initGLView(view, R.id.glView12, _position * 16 + 11, cx, cy);
				initGLView(view, R.id.glView13, _position * 16 + 12, cx, cy);
				initGLView(view, R.id.glView14, _position * 16 + 13, cx, cy);
				initGLView(view, R.id.glView15, _position * 16 + 14, cx, cy);
				initGLView(view, R.id.glView16, _position * 16 + 15, cx, cy);
				break;
			}

			return view;
		}

		/**
		 * Reapplies the cell sizes from the activity's Bundle, which the activity has already
		 * updated for the new orientation.
		 */
		public void onConfigurationChanged(Configuration newConfig) {
			LiveActivity activity = (LiveActivity) this.getActivity();

			Bundle bundle = activity.getBundle();
			int cx, cy;
			switch (activity.getLayout()) {
			case R.layout.fragment_live:
				setGLSize(R.id.glView, bundle.getInt("cxPage"),
						bundle.getInt("cyPage"));
				break;
			case R.layout.fragment_div4:
				cx = bundle.getInt("cxPage") / 2;
				cy = bundle.getInt("cyPage") / 2;
				setGLSize(R.id.glView1, cx, cy);
				setGLSize(R.id.glView2, cx, cy);
				setGLSize(R.id.glView3, cx, cy);
				setGLSize(R.id.glView4, cx, cy);
				break;
			case R.layout.fragment_div9:
				cx = bundle.getInt("cxPage") / 3;
				cy = bundle.getInt("cyPage") / 3;
				setGLSize(R.id.glView1, cx, cy);
				setGLSize(R.id.glView2, cx, cy);
				setGLSize(R.id.glView3, cx, cy);
				setGLSize(R.id.glView4, cx, cy);
				setGLSize(R.id.glView5, cx, cy);
				setGLSize(R.id.glView6, cx, cy);
				setGLSize(R.id.glView7, cx, cy);
				setGLSize(R.id.glView8, cx, cy);
				setGLSize(R.id.glView9, cx, cy);
				break;
			case R.layout.fragment_div16:
				cx = bundle.getInt("cxPage") / 4;
				cy = bundle.getInt("cyPage") / 4;
				setGLSize(R.id.glView1, cx, cy);
				setGLSize(R.id.glView2, cx, cy);
				setGLSize(R.id.glView3, cx, cy);
				setGLSize(R.id.glView4, cx, cy);
				setGLSize(R.id.glView5, cx, cy);
				setGLSize(R.id.glView6, cx, cy);
				setGLSize(R.id.glView7, cx, cy);
				setGLSize(R.id.glView8, cx, cy);
				setGLSize(R.id.glView9, cx, cy);
				setGLSize(R.id.glView10, cx, cy);
				setGLSize(R.id.glView11, cx, cy);
				setGLSize(R.id.glView12, cx, cy);
				setGLSize(R.id.glView13, cx, cy);
				setGLSize(R.id.glView14, cx, cy);
				setGLSize(R.id.glView15, cx, cy);
				setGLSize(R.id.glView16, cx, cy);
				break;
			}

			super.onConfigurationChanged(newConfig);
		}

		/**
		 * Sizes the cell, sends its taps and scale events to the activity, and binds it to the
		 * channel at position. An empty cell gets a fresh GLRenderer so that it still has a
		 * renderer.
		 */
		private void initGLView(View parent, int glViewId, int position, int cx, int cy) {
			GLView glView = (GLView) parent.findViewById(glViewId);
			ViewGroup.LayoutParams lp = glView.getLayoutParams();
			lp.width = cx;
			lp.height = cy;
			glView.setLayoutParams(lp);

			LiveActivity activity = (LiveActivity) this.getActivity();
			glView.setListener(activity);
			Channel channel = activity.getChannel(position);
			if (channel == null) {
				glView.setRenderer(new GLRenderer());
			} else {
				channel.setGLView(glView);
			}	
		}

		private void setGLSize(int glViewId, int cx, int cy) {
			// Depends on getView, so this works only after onCreateView has built the page.
			GLView view = (GLView) getView().findViewById(glViewId);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = cx;
			lp.height = cy;
			view.setLayoutParams(lp);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LiveActivity activity = (LiveActivity) this.getActivity();
			Channel channel = activity.getChannel(_position);
			// Uses _position as the channel index; this holds because the PTZ buttons are wired
			// only in the single-view layout.
			GLRenderer renderer = channel.getGLView().getRenderer();
			
			boolean handled = false;
			// The mask removes the pointer-index bits, so a press or release with other pointer
			// bits set still matches ACTION_DOWN or ACTION_UP.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (v.getId()) {
			case R.id.panLeft:
				if (action == MotionEvent.ACTION_DOWN) {
					renderer.ptzAction(PTZ_PAN_LEFT);
				} else if (action == MotionEvent.ACTION_UP) {
					renderer.ptzAction(PTZ_STOP);
				}
				handled = true;
				break;
			case R.id.panRight:
				if (action == MotionEvent.ACTION_DOWN) {
					renderer.ptzAction(PTZ_PAN_RIGHT);
				} else if (action == MotionEvent.ACTION_UP) {
					renderer.ptzAction(PTZ_STOP);
				}
				handled = true;
				break;
			case R.id.tiltUp:
				if (action == MotionEvent.ACTION_DOWN) {
					renderer.ptzAction(PTZ_TILT_UP);
				} else if (action == MotionEvent.ACTION_UP) {
					renderer.ptzAction(PTZ_STOP);
				}
				handled = true;
				break;
			case R.id.tiltDown:
				if (action == MotionEvent.ACTION_DOWN) {
					renderer.ptzAction(PTZ_TILT_DOWN);
				} else if (action == MotionEvent.ACTION_UP) {
					renderer.ptzAction(PTZ_STOP);
				}
				handled = true;
				break;
			case R.id.zoomOut:
				if (action == MotionEvent.ACTION_DOWN) {
					renderer.ptzAction(PTZ_ZOOM_OUT);
				} else if (action == MotionEvent.ACTION_UP) {
					renderer.ptzAction(PTZ_STOP);
				}
				handled = true;
				break;
			case R.id.zoomIn:
				if (action == MotionEvent.ACTION_DOWN) {
					renderer.ptzAction(PTZ_ZOOM_IN);
				} else if (action == MotionEvent.ACTION_UP) {
					renderer.ptzAction(PTZ_STOP);
				}
				handled = true;
				break;
			}
			
			// Returning true for the PTZ buttons makes Android keep sending the gesture to them,
			// so the ACTION_UP that sends PTZ_STOP arrives.
			return handled;
		}
	}

	@Override
	public void onSingleTap(int position) {
		// Do nothing
	}

	@Override
	public void onDoubleTap(int position) {
		if (_division == 1) {
			// Treats position as a channel index and opens the grid page that contains it: channel
			// 6 with a 4-cell grid gives page 6 / 4 = 1. From a grid, the same position opens that
			// channel in single view.
			changeDivision(_divToggle, position / _divToggle);
		} else {
			changeDivision(1, position);
		}
	}

	@Override
	public void onScale(float scale) {
		if (getPager() != null) {
			// Zoom mode stays on while the scale is anything other than exactly 1.0.
			getPager().setZoomMode(scale != 1.0f);
		}
	}
}
