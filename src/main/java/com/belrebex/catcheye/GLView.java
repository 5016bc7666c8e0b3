/*
 * Shows a GLRenderer and turns touch input into zoom, pan and tap events. Each touch goes first to
 * the pinch detector, and to the tap and drag detector only when no pinch is in progress. In zoom
 * mode pinches set the renderer's scale within 1 to 5, drags pan through setScroll, and lifting
 * the finger commits the pan with setScrollDone. Taps go to the Listener with the renderer's
 * channel, so setRenderer and setListener must both be called before touches arrive.
 */
package com.belrebex.catcheye;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class GLView extends GLSurfaceView
{
	private final static float MIN_SCALE = 1.0f;
	private final static float MAX_SCALE = 5.0f;

	private Listener _listener;
	private GestureDetector _gestureDetector;
	private ScaleGestureDetector _scaleDetector;
	/**
	 * Zoom carried across pinches; turning zoom mode off does not reset it.
	 */
	private float _scaleFactor;
	private boolean _zoomMode;
	private GLRenderer _renderer;

	public GLView(Context context)
	{
		super(context);
		init();
	}

	public GLView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		_gestureDetector = new GestureDetector(getContext(), new GestureListener());
		_scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		_scaleFactor = 1.0f;
		_zoomMode = false;
		// The client version must be set before setRenderer, which GLSurfaceView requires.
		setEGLContextClientVersion(2);
	}

	public void setRenderer(GLRenderer renderer)
	{
		super.setRenderer(renderer);
		// setRenderMode is allowed only after setRenderer, and in this mode frames are drawn only
		// when requestRender is called.
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		_renderer = renderer;
	}

	public void setZoomMode(boolean flag)
	{
		_zoomMode = flag;
	}

	public void setListener(Listener listener)
	{
		_listener = listener;
	}

	public GLRenderer getRenderer()
	{
		return _renderer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		_scaleDetector.onTouchEvent(ev);
		// The gesture detector is skipped during a pinch, so two-finger movement does not also
		// pan.
		if (!_scaleDetector.isInProgress()) {
			_gestureDetector.onTouchEvent(ev);
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					if (_zoomMode) {
						_renderer.setScrollDone();
					}
					break;
			}
		}
		return true;
	}

	public interface Listener
	{
		public void onScale(float scaleFactor);
		public void onSingleTap(int channel);
		public void onDoubleTap(int channel);
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev)
		{
			// This fires only after the double-tap timeout, so a double tap does not also report
			// single taps.
			_listener.onSingleTap(_renderer.getChannel());
			return super.onSingleTapConfirmed(ev);
		}

		@Override
		public boolean onDoubleTap(MotionEvent ev)
		{
			_listener.onDoubleTap(_renderer.getChannel());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent ev)
		{
			Log.d("GLView", "onLongPress");
			super.onLongPress(ev);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (_zoomMode) {
				// The distance runs from the down point to the current point, which is why
				// setScroll replaces the offset instead of adding to it.
				_renderer.setScroll(e1.getX() - e2.getX(), e1.getY() - e2.getY());
				requestRender();
			}
			return true;
		}
	}

	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (_zoomMode) {
				_scaleFactor *= detector.getScaleFactor();
				// For example, a running zoom of 4.0 times a pinch of 1.5 gives 6.0, which is
				// clamped to 5.0.
				_scaleFactor = Math.max(MIN_SCALE, Math.min(_scaleFactor, MAX_SCALE));
				_renderer.setScale(_scaleFactor);
				_listener.onScale(_scaleFactor);
				requestRender();
			}
			return true;
		}
	}
}
