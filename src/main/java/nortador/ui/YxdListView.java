package nortador.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

/**
 * ListView with a pull-down header that asks for a refresh and a footer that asks for more rows
 * (pulled up or tapped). Both call the OnLoadListener; the caller ends them with stopRefresh()
 * and stopLoadMore().
 * Item clicks report the position in the adapter: the header row is not counted.
 */
public class YxdListView extends ListView {

	public interface OnLoadListener {
		public void onRefresh();
		public void onLoadMore();
	}

	// Header tip texts; callers replace them after the view is created.
	public String header_hint_normal = "下拉刷新";
	public String header_hint_loading = "正在加载...";
	public String header_hint_ready = "松开刷新";

	private static final String footer_hint_normal = "查看更多";
	private static final String footer_hint_ready = "松开载入更多";

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	// A finger move of 1.8 px opens the header or footer by 1 px.
	private static final float OFFSET_RADIO = 1.8f;
	// The footer must be pulled up this far (dp) before release loads more.
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private OnLoadListener mListener;
	private AbsListView.OnScrollListener mScrollListener;

	// mHeaderView is the list row; mHeaderContainer is the inflated layout whose height is the
	// visible part of the header, and mHeaderContent the fixed-height part inside it.
	private LinearLayout mHeaderView;
	private View mHeaderContainer;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private int mHeaderState = STATE_NORMAL;

	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;

	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mLoadMoreable = true;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;

	private float mLastY = -1;

	public YxdListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderContainer = MRes.inflate(inflater, "yxd_lstview_head", null);
		mHeaderContent = MRes.findViewById(mHeaderContainer, "head_contentLayout");
		mHeaderArrow = (ImageView) MRes.findViewById(mHeaderContainer, "head_arrowImageView");
		mHeaderProgress = MRes.findViewById(mHeaderContainer, "head_progressBar");
		mHeaderHint = (TextView) MRes.findViewById(mHeaderContainer, "head_tipsTextView");
		mHeaderView = new LinearLayout(context);
		// Inside a LinearLayout a height of 0 really is 0, which a list row would not honour.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(mHeaderView, null, false);

		mFooterView = MRes.inflate(inflater, "yxd_lstview_bottom", null);
		mFooterContent = MRes.findViewById(mFooterView, "xlistview_footer_content");
		mFooterProgress = MRes.findViewById(mFooterView, "xlistview_footer_progressbar");
		mFooterHint = (TextView) MRes.findViewById(mFooterView, "xlistview_footer_hint_textview");
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		// Scrolls reach the caller's listener from here on; setting one does not call it at once.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null)
					mScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mScrollListener != null)
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		setHeaderState(STATE_NORMAL);
		setFooterState(STATE_NORMAL);
		mFooterContent.setVisibility(View.GONE);
	}

	public void setOnLoadListener(OnLoadListener l) {
		mListener = l;
	}

	/**
	 * Callers set their scroll listener before the views it touches are looked up, so it is only
	 * kept here and first called on the next scroll or layout.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		// Callers index their data with the position, so the header row is taken off.
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable && !mPullRefreshing)
			setHeaderVisibleHeight(0);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			if (!mPullLoading)
				setFooterState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mPullLoading = false;
			setFooterBottomMargin(0);
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * false ends a refresh or load in progress and ignores pulls and footer taps until it is set
	 * back to true.
	 */
	public void setLoadMoreable(boolean value) {
		mLoadMoreable = value;
		if (!value) {
			stopRefresh();
			stopLoadMore();
		}
	}

	/**
	 * Changes the loading text; shown at once while a refresh is running.
	 */
	public void setHeaderHintLoading(String value) {
		header_hint_loading = value;
		if (mHeaderState == STATE_LOADING)
			mHeaderHint.setText(value);
	}

	/**
	 * Opens the header in its loading state and calls onRefresh, as a pull would.
	 */
	public void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mEnablePullRefresh)
			setHeaderVisibleHeight(getHeaderContentHeight());
		setSelection(0);
		if (mListener != null)
			mListener.onRefresh();
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		setFooterState(STATE_NORMAL);
		setFooterBottomMargin(0);
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading || !mLoadMoreable)
			return;
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null)
			mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1)
			mLastY = ev.getRawY();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && mEnablePullRefresh && mLoadMoreable && !mPullRefreshing
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// Pulling down at the top opens the header.
				setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO));
				setHeaderState(getHeaderVisibleHeight() > getHeaderContentHeight() ? STATE_READY : STATE_NORMAL);
				setSelection(0);
			} else if (getLastVisiblePosition() == getCount() - 1 && mEnablePullLoad && mLoadMoreable && !mPullLoading
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// Pulling up at the end lifts the footer.
				setFooterBottomMargin((int) (getFooterBottomMargin() - deltaY / OFFSET_RADIO));
				setFooterState(getFooterBottomMargin() > MCommon.DpToPx(getContext(), PULL_LOAD_MORE_DELTA) ? STATE_READY : STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getHeaderVisibleHeight() > 0 && !mPullRefreshing) {
				if (getHeaderVisibleHeight() > getHeaderContentHeight()) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					setHeaderVisibleHeight(getHeaderContentHeight());
					if (mListener != null)
						mListener.onRefresh();
				} else {
					setHeaderState(STATE_NORMAL);
					setHeaderVisibleHeight(0);
				}
			}
			if (getFooterBottomMargin() > 0) {
				if (getFooterBottomMargin() > MCommon.DpToPx(getContext(), PULL_LOAD_MORE_DELTA))
					startLoadMore();
				else
					setFooterState(STATE_NORMAL);
				setFooterBottomMargin(0);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		switch (state) {
		case STATE_LOADING:
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(header_hint_loading);
			break;
		case STATE_READY:
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(180f);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			mHeaderHint.setText(header_hint_ready);
			break;
		default:
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(0f);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			mHeaderHint.setText(header_hint_normal);
			break;
		}
	}

	private void setFooterState(int state) {
		switch (state) {
		case STATE_LOADING:
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHint.setVisibility(View.INVISIBLE);
			break;
		case STATE_READY:
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterHint.setText(footer_hint_ready);
			break;
		default:
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterHint.setText(footer_hint_normal);
			break;
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		lp.height = height < 0 ? 0 : height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private int getHeaderContentHeight() {
		// The content has a fixed height in the layout, so it is known before the first layout.
		int h = mHeaderContent.getLayoutParams().height;
		if (h <= 0)
			h = mHeaderContent.getHeight();
		return h;
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = margin < 0 ? 0 : margin;
		mFooterContent.setLayoutParams(lp);
	}
}
