/*
 * Touch handling runs before the list sees each event: handlePull tracks vertical movement, and
 * once it takes a gesture for the header it swallows the events and cancels the list's own
 * handling. The header's height lives in its container's layout params, and the state (normal,
 * ready, refreshing) is derived from it. The footer only counts how far an upward drag went at the
 * bottom. The owner learns of refresh and load-more through IXListViewListener and must end each
 * with stopRefresh or stopLoadMore.
 */
package cn.dorrario.hangSms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talmevan.gjdxmobile.R;

/**
 * A ListView with a pull-to-refresh header and a "load more" footer.
 * Pulling down while the list is at its top grows the header; letting go once it is taller than
 * its content starts a refresh, which lasts until stopRefresh(). Clicking the footer, or pulling
 * up at the bottom, asks for more rows until stopLoadMore(). Heights are set directly, without
 * animation.
 */
public class XListView extends ListView {
	/**
	 * Finger movement is divided by this: a 90 px drag grows the header by 50 px.
	 */
	private static final float PULL_RATIO = 1.8f;
	/**
	 * Upward drag at the bottom needed to load more, in dp; the constructor converts it to pixels,
	 * e.g. 100 px at density 2.
	 */
	private static final int LOAD_MORE_PULL_DP = 50;

	private static final String HEADER_HINT_NORMAL = "下拉刷新";
	private static final String HEADER_HINT_READY = "松开刷新数据";
	private static final String HINT_LOADING = "正在加载...";
	private static final String FOOTER_HINT_NORMAL = "查看更多";

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	private IXListViewListener mListener;

	/**
	 * The header content's parent; its layout height is what grows and shrinks, so the content
	 * itself keeps its size.
	 */
	private View mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	private boolean mPullRefreshEnabled = true;
	private int mHeaderState = STATE_NORMAL;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mPullLoadEnabled;
	/**
	 * True from startLoadMore until stopLoadMore or disabling loads; it blocks a second request in
	 * between.
	 */
	private boolean mLoading;
	private int mLoadMorePull;

	// Touch tracking.
	private float mLastY = Float.NaN;
	/**
	 * True while the current gesture drives the header; set on the first qualifying move and
	 * cleared on down, up or cancel.
	 */
	private boolean mPullingHeader;
	/**
	 * Kept as a float so small moves divided by PULL_RATIO still add up before being truncated to
	 * whole pixels.
	 */
	private float mHeaderPull;
	private float mFooterPull;

	private final View.OnClickListener mFooterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startLoadMore();
		}
	};

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderContainer = (View) mHeaderContent.getParent();
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		addFooterView(mFooterView, null, false);

		mLoadMorePull = (int) (LOAD_MORE_PULL_DP * getResources().getDisplayMetrics().density);
		// From here the header has an explicit height of 0, so headerHeight reads real pixels, and
		// loads stay off until the owner enables them.
		setHeaderHeight(0);
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnabled = enable;
		// Disabling ends any pull in progress and collapses the header, even mid-refresh;
		// INVISIBLE keeps the content laid out but unseen.
		if (!enable) {
			mPullingHeader = false;
			resetHeader();
		}
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnabled = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterView.setOnClickListener(mFooterClick);
		} else {
			// Turning loads off also ends a load in progress without telling the listener and
			// restores the idle footer text.
			mLoading = false;
			mFooterHint.setText(FOOTER_HINT_NORMAL);
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
			// setOnClickListener made the footer clickable and clearing the listener does not undo
			// that, so clickability is reset here.
			mFooterView.setClickable(false);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void stopRefresh() {
		// Resets when a refresh is running or no pull is in progress; a header the user is
		// dragging without a refresh running is left alone.
		if (mHeaderState == STATE_REFRESHING || !mPullingHeader) {
			mPullingHeader = false;
			resetHeader();
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterHint.setText(FOOTER_HINT_NORMAL);
			mFooterProgress.setVisibility(View.INVISIBLE);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When handlePull consumes the event the list never receives it, so it neither scrolls nor
		// clicks a row.
		return handlePull(ev) || super.dispatchTouchEvent(ev);
	}

	// Tracks the gesture and returns true when it is pulling the header, in which case the list
	// itself does not see the event.
	private boolean handlePull(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		// A new gesture: remember where it starts, drop any pull state, and let the list see the
		// down event as usual.
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			mPullingHeader = false;
			mFooterPull = 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			// mLastY is NaN after up or cancel, so a move without a preceding down counts as no
			// movement.
			float dy = Float.isNaN(mLastY) ? 0 : y - mLastY;
			mLastY = y;
			// The header takes over only at the list's top and only when pulling down or when the
			// header is already open, so pushing up then shrinks it instead of scrolling the list.
			if (!mPullingHeader && mPullRefreshEnabled && isAtTop()
					&& (dy > 0 || headerHeight() > 0)) {
				// The list gives up whatever it was doing, so no row stays pressed or gets clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				mPullingHeader = true;
				// Starts from the current height, so an open refreshing header continues from its
				// size instead of jumping to 0.
				mHeaderPull = headerHeight();
			}
			if (mPullingHeader) {
				// Example: from 0, a move of 36 px gives 20; moves up shrink it, never below 0.
				mHeaderPull = Math.max(0, mHeaderPull + dy / PULL_RATIO);
				setHeaderHeight((int) mHeaderPull);
				// While refreshing the state stays put; otherwise the header is READY only once it
				// is taller than its content.
				if (mHeaderState != STATE_REFRESHING) {
					setHeaderState(headerHeight() > headerContentHeight() ? STATE_READY
							: STATE_NORMAL);
				}
				return true;
			}
			// Only upward moves (dy < 0) count, and only while loads are enabled and idle and the
			// footer row is visible.
			if (mPullLoadEnabled && !mLoading && dy < 0 && isAtBottom()) {
				mFooterPull -= dy;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = Float.NaN;
			if (mPullingHeader) {
				mPullingHeader = false;
				// On release: READY starts a refresh, a refreshing header snaps back to its
				// content height, and anything else collapses.
				if (mHeaderState == STATE_READY) {
					startRefresh();
				} else if (mHeaderState == STATE_REFRESHING) {
					setHeaderHeight(headerContentHeight());
				} else {
					setHeaderHeight(0);
				}
				return true;
			}
			// Example: at density 2 the threshold is 100 px, so an upward drag of 120 px at the
			// bottom loads more.
			if (mFooterPull > mLoadMorePull && mPullLoadEnabled) {
				startLoadMore();
			}
			mFooterPull = 0;
			return false;
		default:
			return mPullingHeader;
		}
	}

	private boolean isAtTop() {
		// Position 0 is the header view; with no children yet the list also counts as being at its
		// top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private boolean isAtBottom() {
		// getCount includes the header and footer, so this holds once the footer row is visible.
		return getLastVisiblePosition() >= getCount() - 1;
	}

	private void startRefresh() {
		setHeaderState(STATE_REFRESHING);
		setHeaderHeight(headerContentHeight());
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Guards both triggers, footer click and pull, so neither can start a second load.
		if (!mPullLoadEnabled || mLoading) {
			return;
		}
		mLoading = true;
		mFooterHint.setText(HINT_LOADING);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void resetHeader() {
		setHeaderState(STATE_NORMAL);
		setHeaderHeight(0);
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		if (state == STATE_REFRESHING) {
			mHeaderHint.setText(HINT_LOADING);
			mHeaderProgress.setVisibility(View.VISIBLE);
		} else {
			mHeaderHint.setText(state == STATE_READY ? HEADER_HINT_READY : HEADER_HINT_NORMAL);
			mHeaderProgress.setVisibility(View.INVISIBLE);
		}
	}

	private int headerHeight() {
		// Reads the layout height, not the laid-out one, so it reflects the last setHeaderHeight
		// at once.
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderContainer.setLayoutParams(lp);
	}

	// The content's own height: the distance past which letting go refreshes.
	private int headerContentHeight() {
		// The laid-out height when there is one; before the first layout it is 0.
		int height = mHeaderContent.getHeight();
		if (height > 0) {
			return height;
		}
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		if (lp.height > 0) {
			return lp.height;
		}
		// Last resort: measure with no limit to get the height the content wants.
		mHeaderContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return mHeaderContent.getMeasuredHeight();
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
