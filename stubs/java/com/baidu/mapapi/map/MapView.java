package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for the Baidu map SDK's MapView. No map tiles can be had, so it is a plain view group
 * with a plain background; its BaiduMap keeps what the app puts on the map. Children with
 * MapViewLayoutParams (info windows, popups) are placed with their bottom centre on their map
 * point; other children sit at the top left. A tap goes to the map's marker click listener, a drag
 * moves the map.
 */
public class MapView extends ViewGroup {
	private static final int BACKGROUND = 0xFFEEEAE2;

	private final BaiduMap map;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setBackgroundColor(BACKGROUND);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				map.onShown();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = map.getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			LayoutParams lp = child.getLayoutParams();
			if (lp instanceof MapViewLayoutParams && ((MapViewLayoutParams) lp).position != null) {
				Point p = projection.toScreenLocation(((MapViewLayoutParams) lp).position);
				left = p.x - w / 2;
				top = p.y - h + ((MapViewLayoutParams) lp).yOffset;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				dragging = true;
			}
			if (dragging) {
				map.panBy(lastX - x, lastY - y);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				map.onTap(x, y);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
