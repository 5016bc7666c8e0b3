/*
 * Shows video channels in a swipeable pager where each page holds one GLView or a 2x2, 3x3 or 4x4
 * grid of them. The adapter derives the page count from the channel list and _division. Each page
 * fragment inflates the layout the activity currently names and binds every slot to the channel at
 * its index, or to a fresh GLRenderer when no channel exists. Page pixel size is kept in a shared
 * Bundle under "cxPage" and "cyPage"; onCreate and the rotate methods write it, and the fragments
 * read it to size their views. changeDivision swaps layout and division, then forces every page to
 * be rebuilt.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener, GLView.Listener {
	/**
	 * Pairs a channel name with its renderer and, once a page binds it, with the GLView that draws
	 * it; _glView stays null until setGLView runs.
	 */
	protected class Channel {
		private GLRenderer _glRenderer;
		private GLView _glView;
		private String _name;
		
		
		public Channel(String name, GLRenderer renderer) {
			_name = name;
			_glView = null;
			_glRenderer = renderer;
		}
		
		public String getName() {
			return _name;
		}
		
		/**
		 * Clears the video-loss state, passes the frame size to the renderer and asks the bound
		 * view to redraw. setGLView must have run first, since _glView starts null.
		 */
		public void videoUpdate(int w, int h) {
			_glRenderer.setVideoLoss(false);
			_glRenderer.setVideoSize(w, h);
			_glView.requestRender();
		}
		
		/**
		 * Each rebuilt page calls this again with its new view, so the channel always points at
		 * the most recently bound view and hands it the same renderer.
		 */
		public void setGLView(GLView glView) {
			_glView = glView;
			_glView.setRenderer(_glRenderer);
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

	protected class SearchAdapter extends FragmentStatePagerAdapter {
		public SearchAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return SearchFragment.createInstance(position);
		}

		@Override
		public int getCount() {
			// Ceiling division of channels by cells per page. For example, 10 channels at division
			// 4 gives 2 full pages plus a remainder of 2, so 3 pages; the last page fills its two
			// spare slots with placeholders.
			int count = _channels.size();
			int pages = count / _division;
			
			if (count - (_division * pages) > 0) {
				pages++;
			}
			
			return pages;
		}
		
		@Override 
        public int getItemPosition(Object object) { 
            // POSITION_NONE makes the pager discard and recreate every page on
            // notifyDataSetChanged. Without it, pages already built would keep the old layout
            // after a division change.
            return POSITION_NONE; 
        }
	}
	
	/**
	 * One pager page; it learns its index from arguments and reads layout and size from the owning
	 * SearchActivity.
	 */
	public static class SearchFragment extends Fragment {
		int _position;
		
		static SearchFragment createInstance(int position) {
			// Storing the index in arguments lets the fragment manager restore it when it
			// recreates the fragment.
			Bundle args = new Bundle();
			args.putInt("position", position);

			SearchFragment f = new SearchFragment();
			f.setArguments(args);
			
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			_position = getArguments().getInt("position");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			SearchActivity activity = (SearchActivity)getActivity();
			// The layout is read at creation time, so a change to _layout only reaches pages built
			// afterwards.
			View view = inflater.inflate(activity.getLayout(), container, false);
			Bundle bundle = activity.getBundle();
			
			switch (activity.getLayout()) {
			case R.layout.fragment_search:
				// The single view takes the whole page and is put in zoom mode.
				initGLView(view, R.id.glView, _position, 
						bundle.getInt("cxPage"), bundle.getInt("cyPage"));
				((GLView)view.findViewById(R.id.glView)).setZoomMode(true);
				break;

			case R.layout.fragment_div4:
			{
				// Each cell is half the page in each direction, so a 640x480 page gives 320x240
				// cells.
				int width = bundle.getInt("cxPage") / 2;
				int height = bundle.getInt("cyPage") / 2;

				// Slot channel index is page * 4 + slot, so page 2 shows channels 8 to 11.
				initGLView(view, R.id.glView1, _position * 4 + 0, width, height);
				initGLView(view, R.id.glView2, _position * 4 + 1, width, height);
				initGLView(view, R.id.glView3, _position * 4 + 2, width, height);
				initGLView(view, R.id.glView4, _position * 4 + 3, width, height);
			}
			break;
			
			case R.layout.fragment_div9:
			{
				int width = bundle.getInt("cxPage") / 3;
				int height = bundle.getInt("cyPage") / 3;

				// Page 1 at division 9 covers channels 9 to 17.
				initGLView(view, R.id.glView1, _position * 9 + 0, width, height);
				initGLView(view, R.id.glView2, _position * 9 + 1, width, height);
				initGLView(view, R.id.glView3, _position * 9 + 2, width, height);
				initGLView(view, R.id.glView4, _position * 9 + 3, width, height);
				initGLView(view, R.id.glView5, _position * 9 + 4, width, height);
				initGLView(view, R.id.glView6, _position * 9 + 5, width, height);
				initGLView(view, R.id.glView7, _position * 9 + 6, width, height);
				initGLView(view, R.id.glView8, _position * 9 + 7, width, height);
				initGLView(view, R.id.glView9, _position * 9 + 8, width, height);
			}
			break;
			
			case R.layout.fragment_div16:
			{
				int width = bundle.getInt("cxPage") / 4;
				int height = bundle.getInt("cyPage") / 4;

				// Page 1 at division 16 covers channels 16 to 31.
				initGLView(view, R.id.glView1, _position * 16 + 0, width, height);
				initGLView(view, R.id.glView2, _position * 16 + 1, width, height);
				initGLView(view, R.id.glView3, _position * 16 + 2, width, height);
				initGLView(view, R.id.glView4, _position * 16 + 3, width, height);
				initGLView(view, R.id.glView5, _position * 16 + 4, width, height);
				initGLView(view, R.id.glView6, _position * 16 + 5, width, height);
				initGLView(view, R.id.glView7, _position * 16 + 6, width, height);
				initGLView(view, R.id.glView8, _position * 16 + 7, width, height);
				initGLView(view, R.id.glView9, _position * 16 + 8, width, height);
				initGLView(view, R.id.glView10, _position * 16 + 9, width, height);
				initGLView(view, R.id.glView11, _position * 16 + 10, width, height);
				initGLView(view, R.id.glView12, _position * 16 + 11, width, height);
				initGLView(view, R.id.glView13, _position * 16 + 12, width, height);
				initGLView(view, R.id.glView14, _position * 16 + 13, width, height);
				initGLView(view, R.id.glView15, _position * 16 + 14, width, height);
				initGLView(view, R.id.glView16, _position * 16 + 15, width, height);
			}
			break;
			}
			
			return view;
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// Resizes the existing views in place from the Bundle, without rebinding channels. It
			// relies on the activity having already written the new cxPage and cyPage values.
			SearchActivity activity = (SearchActivity)getActivity();
			Bundle bundle = activity.getBundle();

			switch (activity.getLayout()) {
			case R.layout.fragment_search:
				setGLSize(R.id.glView, bundle.getInt("cxPage"), bundle.getInt("cyPage"));
				break;

			case R.layout.fragment_div4:
			{
				int width = bundle.getInt("cxPage") / 2;
				int height = bundle.getInt("cyPage") / 2;

				setGLSize(R.id.glView1, width, height);
				setGLSize(R.id.glView2, width, height);
				setGLSize(R.id.glView3, width, height);
				setGLSize(R.id.glView4, width, height);
			}
			break;
			
			case R.layout.fragment_div9:
			{
				int width = bundle.getInt("cxPage") / 3;
				int height = bundle.getInt("cyPage") / 3;

				setGLSize(R.id.glView1, width, height);
				setGLSize(R.id.glView2, width, height);
				setGLSize(R.id.glView3, width, height);
				setGLSize(R.id.glView4, width, height);
				setGLSize(R.id.glView5, width, height);
				setGLSize(R.id.glView6, width, height);
				setGLSize(R.id.glView7, width, height);
				setGLSize(R.id.glView8, width, height);
				setGLSize(R.id.glView9, width, height);
			}
			break;
			
			case R.layout.fragment_div16:
			{
				int width = bundle.getInt("cxPage") / 4;
				int height = bundle.getInt("cyPage") / 4;

				setGLSize(R.id.glView1, width, height);
				setGLSize(R.id.glView2, width, height);
				setGLSize(R.id.glView3, width, height);
				setGLSize(R.id.glView4, width, height);
				setGLSize(R.id.glView5, width, height);
				setGLSize(R.id.glView6, width, height);
				setGLSize(R.id.glView7, width, height);
				setGLSize(R.id.glView8, width, height);
				setGLSize(R.id.glView9, width, height);
				setGLSize(R.id.glView10, width, height);
				setGLSize(R.id.glView11, width, height);
				setGLSize(R.id.glView12, width, height);
				setGLSize(R.id.glView13, width, height);
				setGLSize(R.id.glView14, width, height);
				setGLSize(R.id.glView15, width, height);
				setGLSize(R.id.glView16, width, height);
			}
			break;
			}

			super.onConfigurationChanged(newConfig);
		}

		/**
		 * Sizes the view, registers the activity for its tap and scale callbacks, then binds a
		 * channel or a placeholder renderer.
		 */
		private void initGLView(View v, int id, int num, int w, int h) {
			GLView glView = (GLView)v.findViewById(id);
			LayoutParams params = glView.getLayoutParams();
			params.width = w;
			params.height = h;

			glView.setLayoutParams(params);

			SearchActivity activity = (SearchActivity)getActivity();
			glView.setListener(activity);
			Channel channel = activity.getChannel(num);
			
			// getChannel returns null for slots past the end of the list, for example slot 11 when
			// there are 10 channels. Such a view still gets its own renderer.
			if (channel == null) {
				glView.setRenderer(new GLRenderer());
			} else {
				channel.setGLView(glView);
			}
		}
		
		private void setGLSize(int id, int w, int h) {
			// getView is non-null only after onCreateView has returned, so this only works on a
			// built page.
			GLView v = (GLView) getView().findViewById(id);
			LayoutParams params = v.getLayoutParams();
			params.width = w;
			params.height = h;

			v.setLayoutParams(params);
		}
	}

	protected SearchAdapter _adapter;
	/**
	 * Page width and height in pixels ("cxPage", "cyPage") and the measured label height
	 * ("cyLabel"), shared with the fragments.
	 */
	private Bundle _bundle;
	/** False from the subclass's onPause until its next connection. */
	protected boolean _canBack;
	protected List<Channel> _channels;
	/**
	 * Last grid division used; a double tap in single view returns to it. It starts at 4, and
	 * switching to division 1 leaves it unchanged.
	 */
	private int _divToggle;
	/**
	 * Channels per page: 1, 4, 9 or 16.
	 */
	protected int _division;
	/**
	 * Layout resource matching _division; fragments inflate it.
	 */
	private int _layout;
	protected Menu _menu;
	protected GLPager _pager;

	public Channel getChannel(int num) {
		// Returns null for any index outside the list, including negative ones; initGLView depends
		// on this for spare grid slots.
		return (num < 0 || num >= _channels.size()) ? null : _channels.get(num);
	}
	
	public int getDivision() {
		return _division;
	}
	
	public int getLayout() {
		return _layout;
	}
	
	public Bundle getBundle() {
		return _bundle;
	}
	
	public GLPager getPager() {
		return _pager;
	}
	
	public int channelCount() {
		return _channels.size();
	}
	
	/**
	 * Rebuilds all pages, then jumps to the given page. onPageSelected is called directly because
	 * setCurrentItem may not report a selection when the index does not change.
	 */
	public void notifyDataSetChanged(int page) {
		_adapter.notifyDataSetChanged();
		_pager.setCurrentItem(page);
		onPageSelected(page);
	}
	
	/**
	 * Hook for subclasses, called on every page selection; empty here.
	 */
	protected void pageSelected(int position) {
		
	}
	
	/**
	 * Hook for subclasses, called with each pager scroll state; empty here.
	 */
	protected void pageStateChanged(int state) {
	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getIntent().getStringExtra("Name"));
		
		_canBack = true;
		_division = 1;
		_divToggle = 4;
		_layout = R.layout.fragment_search;
		_channels = new ArrayList<Channel>();
		_adapter = new SearchAdapter(getSupportFragmentManager());
		_pager = (GLPager)findViewById(R.id.viewPager);
		_pager.setAdapter(_adapter);
		_pager.setOnPageChangeListener(this);

		_bundle = new Bundle();

		// In landscape the page is the full display. In portrait it is full width at a 4:3 ratio,
		// so a width of 480 gives a height of 360.
		Point size = getDisplaySize();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_bundle.putInt("cxPage", size.x);
			_bundle.putInt("cyPage", size.y);
		} else {
			_bundle.putInt("cxPage", size.x);
			_bundle.putInt("cyPage", (int)(size.x * 240.f / 320.f));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_search, menu);
		_menu = menu;
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only in single view does the pager page index equal the channel index, and only then is
		// saving checked against video loss. _menu is the menu kept by onCreateOptionsMenu.
		if (_division == 1 && _channels.size() > 0) {
			_menu.findItem(R.id.menu_save_image).setEnabled(!_channels.get(_pager.getCurrentItem()).isVideoLoss());
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
			
		case R.id.menu_div1:
			changeDivision(1, 0);
			return true;
			
		case R.id.menu_div4:
			changeDivision(4, 0);
			return true;
			
		case R.id.menu_div9:
			changeDivision(9, 0);
			return true;
			
		case R.id.menu_div16:
			changeDivision(16, 0);
			return true;
			
		case R.id.menu_save_image:
			// Uses the page index as the channel index, which holds in single view. changeDivision
			// disables this item in grid views.
			_channels.get(_pager.getCurrentItem()).saveImage();
			return true;
			
		default:
			return super.onOptionsItemSelected(item); 
		}
	}

	public void onChangeDivision(MenuItem item) {
		// Enables the 9-cell entry from 8 channels upward and the 16-cell entry from 16 channels
		// upward.
		_menu.findItem(R.id.menu_div9).setEnabled(_channels.size() >= 8);
		_menu.findItem(R.id.menu_div16).setEnabled(_channels.size() >= 16);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		pageStateChanged(state);		
	}

	@Override
	public void onPageScrolled(int position, float positionOffest,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		pageSelected(position);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Label height is only known once layout has run. It is stored before the rotate calls,
		// and only while the labels show, because landscape sets the labels to height 0, and
		// portrait restores them from this value.
		int cyLabel = findViewById(R.id.textInfo).getHeight();
		if (cyLabel > 0)
			_bundle.putInt("cyLabel", cyLabel);
		
		// Reapplies the current orientation every time focus changes, so the chrome and pager size
		// match the screen whenever the window gains or loses focus.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rotateLandscape();
		} else {
			rotatePortrait();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The Bundle sizes are updated before the superclass call, which passes the change on to
		// the fragments; they then read the new values.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rotatePortrait();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rotateLandscape();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Shows the action bar and controls again and restores the label heights from "cyLabel".
	 * getInt yields 0 if no height was ever stored. The pager becomes full width at 4:3.
	 */
	private void rotatePortrait() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().show();
		
		findViewById(R.id.textInfo).setVisibility(View.VISIBLE);
		findViewById(R.id.textDate).setVisibility(View.VISIBLE);
		findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
		findViewById(R.id.prev).setVisibility(View.VISIBLE);
		findViewById(R.id.rew).setVisibility(View.VISIBLE);
		findViewById(R.id.play).setVisibility(View.VISIBLE);
		findViewById(R.id.ff).setVisibility(View.VISIBLE);
		findViewById(R.id.next).setVisibility(View.VISIBLE);
		
		View v = findViewById(R.id.textInfo);
		LayoutParams params = v.getLayoutParams();
		// Undoes rotateLandscape setting the label height to 0.
		params.height = _bundle.getInt("cyLabel");
		v.setLayoutParams(params);
		
		v = findViewById(R.id.textDate);
		params = v.getLayoutParams();
		params.height = _bundle.getInt("cyLabel");
		v.setLayoutParams(params);

		params = _pager.getLayoutParams();
		params.width = getDisplaySize().x;
		params.height = (int)(params.width * 240.f / 320.f);
		
		// Written before the fragments resize, so their onConfigurationChanged reads the portrait
		// page size.
		_bundle.putInt("cxPage", params.width);
		_bundle.putInt("cyPage", params.height);
		
		_pager.setLayoutParams(params);
	}
	
	/**
	 * Goes fullscreen, hides the action bar and controls, and gives the pager the whole display.
	 */
	private void rotateLandscape() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		
		// INVISIBLE still reserves layout space, which is why the two labels also get height 0
		// below.
		findViewById(R.id.textInfo).setVisibility(View.INVISIBLE);
		findViewById(R.id.textDate).setVisibility(View.INVISIBLE);
		findViewById(R.id.seekBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.prev).setVisibility(View.INVISIBLE);
		findViewById(R.id.rew).setVisibility(View.INVISIBLE);
		findViewById(R.id.play).setVisibility(View.INVISIBLE);
		findViewById(R.id.ff).setVisibility(View.INVISIBLE);
		findViewById(R.id.next).setVisibility(View.INVISIBLE);
		
		View v = findViewById(R.id.textInfo);
		LayoutParams params = v.getLayoutParams();
		params.height = 0;
		v.setLayoutParams(params);
		
		v = findViewById(R.id.textDate);
		params = v.getLayoutParams();
		params.height = 0;
		v.setLayoutParams(params);

		Point size = getDisplaySize();
		_bundle.putInt("cxPage", size.x);
		_bundle.putInt("cyPage", size.y);

		params = _pager.getLayoutParams();
		params.width = size.x;
		params.height = size.y;
		_pager.setLayoutParams(params);
	}
	
	/**
	 * Tries Display.getSize first. Any of the three reflection failures falls back to the
	 * deprecated getWidth and getHeight, so a size is returned in every case.
	 */
	@SuppressWarnings("deprecation")
	private Point getDisplaySize() {
		Display d = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		// Display.getSize is looked up reflectively; fall back to the old width/height getters if it is unavailable
        try {
            Method getSize = Display.class.getMethod("getSize", Point.class);
            getSize.invoke(d, size);
    	} catch (IllegalAccessException e) { 
    		size.x = d.getWidth();
    		size.y = d.getHeight();
    	} catch (InvocationTargetException e) { 
    		size.x = d.getWidth();
    		size.y = d.getHeight();
        } catch (NoSuchMethodException e) { 
    		size.x = d.getWidth();
    		size.y = d.getHeight();
        }
        
        return size;
	}
	
	/**
	 * Does nothing when the division is unchanged. Otherwise it sets the division, layout and menu
	 * icon, then rebuilds the pages and shows the given page. A value other than 1, 4, 9 or 16
	 * changes no state but still triggers the rebuild.
	 */
	public void changeDivision(int division, int page) {
		if (_division != division) {
			switch (division) {
			case 1:
				_division = 1;
				_layout = R.layout.fragment_search;
				_menu.findItem(R.id.menu_div).setIcon(R.drawable.ic_menu_div1)
					.setTitle(R.string.menu_div1);
				break;
				
			case 4:
				// Only grid divisions are remembered in _divToggle, so a double tap in single view
				// returns to the last grid.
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
			
			notifyDataSetChanged(page);
		}
	}
	
	@Override
	public void onSingleTap(int channel) {
	}

	@Override
	public void onDoubleTap(int channel) {
		if (_division == 1) {
			// In single view the page number is the channel index. The target grid page is channel
			// / _divToggle, so channel 10 at division 9 opens page 1.
			changeDivision(_divToggle, channel / _divToggle);
		} else {
			// From a grid, the tapped channel's index becomes the single-view page number. For
			// example, channel 5 opens page 5.
			changeDivision(1, channel);
		}
	}

	@Override
	public void onScale(float scaleFactor) {
		if (getPager() != null) {
			// Any scale factor other than exactly 1.0 turns zoom mode on for the pager, and 1.0
			// turns it off.
			getPager().setZoomMode(scaleFactor != 1.0f);
		}
	}
}
