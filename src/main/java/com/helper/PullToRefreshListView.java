/*
 * Adds the inflated header as row 0 and runs it through three states. The states go from
 * PULL_TO_REFRESH to RELEASE_TO_REFRESH to REFRESHING. onTouchEvent measures the downward pull
 * while the header is at the top, and pullHeader turns that pull into extra top padding plus an
 * arrow and label change. Releasing in the release state calls prepareForRefresh and then the
 * listener. Releasing in any other state resets the header and scrolls it away. While the state is
 * REFRESHING, touches go straight to the ListView until the caller invokes onRefreshComplete.
 */
package com.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.org.myworldnews.R;

/**
 * A list whose row 0 is a pull-to-refresh header. With the header in view, pulling the list down
 * further stretches the header; pulled past its own height and released, the header shows the
 * refreshing state and the refresh listener is called. onRefreshComplete puts the header back.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * The header states change only in pullHeader, prepareForRefresh and resetHeader.
	 */
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private View mRefreshView;
	private ImageView mRefreshImage;
	private ProgressBar mRefreshProgress;
	private TextView mRefreshText;
	private int mRefreshState = PULL_TO_REFRESH;
	private int mRefreshOriginalTopPadding;
	private int mRefreshViewHeight;
	/**
	 * -1 means no pull start is recorded yet; it is cleared on every down and up.
	 */
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mRefreshView = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this, false);
		mRefreshImage = (ImageView) mRefreshView
				.findViewById(R.id.pull_to_refresh_image);
		mRefreshProgress = (ProgressBar) mRefreshView
				.findViewById(R.id.pull_to_refresh_progress);
		mRefreshText = (TextView) mRefreshView
				.findViewById(R.id.pull_to_refresh_text);
		// Remembered so the header's padding can be restored after each pull.
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		// The header is not selectable, so tapping it is not an item click.
		addHeaderView(mRefreshView, null, false);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, pulls do nothing extra and the list scrolls normally.
		if (mRefreshState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A pull counts only while row 0 is showing and its top has not scrolled above the
				// list.
				if (getFirstVisiblePosition() == 0 && mRefreshView.getTop() >= 0) {
					// The pull is measured from where the header first came fully into view.
					if (mDownY < 0) {
						mDownY = event.getY();
						// The height is read at the start of each pull and sets the release
						// threshold.
						mRefreshViewHeight = mRefreshView.getHeight();
					}
					int pull = (int) (event.getY() - mDownY);
					if (pull > 0) {
						pullHeader(pull);
						// The move is consumed so the list does not scroll while the header
						// stretches.
						return true;
					} else if (mRefreshView.getPaddingTop() != mRefreshOriginalTopPadding) {
						// When the finger goes back above the start point, the padding is
						// restored; pullHeader(0) also returns the state to pull.
						pullHeader(0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDownY = -1;
				if (mRefreshState == RELEASE_TO_REFRESH) {
					prepareForRefresh();
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else if (getFirstVisiblePosition() == 0) {
					resetHeader();
					// Selecting row 1 scrolls the header out of view.
					setSelection(1);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void pullHeader(int pull) {
		// Only half of the finger travel is added: a 200 px pull adds 100 px of padding.
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(),
				mRefreshOriginalTopPadding + pull / 2,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		// With an 80 px header, the release state needs a pull of more than 160 px.
		if (pull / 2 > mRefreshViewHeight) {
			// The arrow and label change only on a state transition, not on every move.
			if (mRefreshState != RELEASE_TO_REFRESH) {
				mRefreshState = RELEASE_TO_REFRESH;
				mRefreshImage.setRotation(180);
				mRefreshText.setText(R.string.pull_to_refresh_release_label);
			}
		} else if (mRefreshState != PULL_TO_REFRESH) {
			mRefreshState = PULL_TO_REFRESH;
			mRefreshImage.setRotation(0);
			mRefreshText.setText(R.string.pull_to_refresh_pull_label);
		}
	}

	private void prepareForRefresh() {
		mRefreshState = REFRESHING;
		// The stretch is removed while the progress bar is shown.
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(),
				mRefreshOriginalTopPadding, mRefreshView.getPaddingRight(),
				mRefreshView.getPaddingBottom());
		mRefreshImage.setVisibility(View.GONE);
		mRefreshProgress.setVisibility(View.VISIBLE);
		mRefreshText.setText(R.string.pull_to_refresh_refreshing_label);
	}

	private void resetHeader() {
		mRefreshState = PULL_TO_REFRESH;
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(),
				mRefreshOriginalTopPadding, mRefreshView.getPaddingRight(),
				mRefreshView.getPaddingBottom());
		mRefreshImage.setRotation(0);
		mRefreshImage.setVisibility(View.VISIBLE);
		mRefreshProgress.setVisibility(View.GONE);
		mRefreshText.setText(R.string.pull_to_refresh_pull_label);
	}

	/**
	 * Puts the header back in its resting state and scrolls it out of view.
	 */
	public void onRefreshComplete() {
		resetHeader();
		// Scrolls only when the header is visible, leaving any other list position alone.
		if (getFirstVisiblePosition() == 0) {
			setSelection(1);
		}
	}
}
