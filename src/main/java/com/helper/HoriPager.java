/*
 * Lays every child side by side at the pager's full size and scrolls the pager itself so that one
 * child fills the view at a time. Touch input passes from onInterceptTouchEvent, which claims
 * sideways drags, to onTouchEvent, which drags the scroll position and on release picks a screen
 * for snapToScreen. snapToScreen starts the Scroller and posts mSettle, which advances the scroll
 * each animation frame and calls the listener when the slide ends. mCurrentScreen is the shared
 * target that layout, setCurrentScreen and the snapping logic all align to.
 */
package com.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child fills the pager and is one screen, side by side. A sideways
 * swipe or fling moves to the next or previous screen; the listener hears the screen once the
 * switch has settled.
 */
public class HoriPager extends ViewGroup {

	/**
	 * Fling speed in pixels per second, because computeCurrentVelocity(1000) reports velocity per
	 * 1000 ms; a faster release moves one screen however far the drag went.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnScreenSwitchListener mOnScreenSwitchListener;
	private int mCurrentScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;

	public HoriPager(Context context) {
		super(context);
		init(context);
	}

	public HoriPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child gets exactly the pager's own size, so each one is a full page.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans x from i*width to (i+1)*width; with a width of 480, child 2 spans 960
			// to 1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Realigns only when no slide is running, so a layout pass during an animation does not
		// make the page jump.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	/**
	 * Shows the given screen, sliding to it when animate is set.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		// Clamps to a valid child index; with no children, min gives -1 and max raises it to 0.
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		if (animate) {
			snapToScreen(mCurrentScreen);
		} else {
			// Stops any running slide and its frame callback so they cannot overwrite the jump.
			mScroller.forceFinished(true);
			removeCallbacks(mSettle);
			scrollTo(mCurrentScreen * getWidth(), 0);
			screenSwitched();
		}
	}

	private void snapToScreen(int screen) {
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = mCurrentScreen * getWidth() - getScrollX();
		// The duration equals the distance in pixels as milliseconds, so a 480 px slide takes 480
		// ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		// Removing the callback first keeps only one mSettle chain running.
		removeCallbacks(mSettle);
		postOnAnimation(mSettle);
	}

	/**
	 * Moves the slide on, one frame at a time, and reports the screen once it has settled.
	 */
	private final Runnable mSettle = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			} else {
				// Lands exactly on the screen boundary once the Scroller is done.
				scrollTo(mCurrentScreen * getWidth(), 0);
				screenSwitched();
			}
		}
	};

	private void screenSwitched() {
		if (mOnScreenSwitchListener != null) {
			mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
		}
	}

	/**
	 * Takes the gesture from the child screen once it moves sideways more than up or down.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastMotionX = ev.getX();
			mDownY = ev.getY();
			// A touch that lands while a slide is still running is claimed at once, so the moving
			// page can be caught.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Claims the gesture only past the touch slop and only when the horizontal travel
			// exceeds the vertical travel, so vertical scrolls still reach the child.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			removeCallbacks(mSettle);
			mDownX = mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left gives a positive delta, which increases the scroll.
			int delta = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			int maxX = (getChildCount() - 1) * getWidth();
			// Clamped between the first and last screens, so the pager never scrolls past either
			// end.
			scrollTo(Math.max(0, Math.min(getScrollX() + delta, maxX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Picks the nearest screen by rounding at half a width: with width 480 and scrollX
			// 250, (250+240)/480 is 1. Math.max avoids dividing by zero before layout.
			int whichScreen = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
			// A positive velocity means the finger moved right, so the pager goes back one screen;
			// a fast fling overrides the position and counts from mCurrentScreen.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				whichScreen = mCurrentScreen - 1;
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				whichScreen = mCurrentScreen + 1;
			}
			snapToScreen(whichScreen);
			// The tracker is released here and obtained again on the next touch.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
