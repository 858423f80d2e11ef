package nortador.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.WeakHashMap;

/**
 * Stretches a view's height (vertical) or width (horizontal) from one size to another. A from
 * size of -1 starts at the view's current size. The view is made visible when it starts and
 * hidden (GONE) when it has shrunk to 0; at the end it gets back its own layout size. Starting
 * a stretch on a view stops the one still running on it.
 */
public class StretchAnimation {
	public enum TYPE {
		horizontal, vertical
	}

	// The layout width and height each view had before it was first stretched.
	private static final WeakHashMap<View, int[]> layoutSizes = new WeakHashMap<View, int[]>();
	private static final WeakHashMap<View, ValueAnimator> running = new WeakHashMap<View, ValueAnimator>();

	private int mFrom;
	private int mTo;
	private TYPE mType;
	private int mDuration;
	private Interpolator mInterpolator;

	public StretchAnimation(int from, int to, TYPE type, int duration) {
		mFrom = from;
		mTo = to;
		mType = type;
		mDuration = duration;
	}

	public void setInterpolator(Interpolator i) {
		mInterpolator = i;
	}

	public void startAnimation(final View view) {
		if (view == null || view.getLayoutParams() == null)
			return;
		ValueAnimator old = running.remove(view);
		if (old != null)
			old.cancel();
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		int[] size = layoutSizes.get(view);
		if (size == null) {
			size = new int[] { lp.width, lp.height };
			layoutSizes.put(view, size);
		}
		final int layoutSize = mType == TYPE.vertical ? size[1] : size[0];
		int from = mFrom;
		if (from < 0)
			from = mType == TYPE.vertical ? view.getHeight() : view.getWidth();
		setSize(view, lp, from);
		view.setVisibility(View.VISIBLE);

		final ValueAnimator anim = ValueAnimator.ofInt(from, mTo);
		anim.setDuration(mDuration);
		if (mInterpolator != null)
			anim.setInterpolator(mInterpolator);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setSize(view, lp, (Integer) animation.getAnimatedValue());
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cancelled)
					return;
				if (running.get(view) == anim)
					running.remove(view);
				if (mTo <= 0)
					view.setVisibility(View.GONE);
				setSize(view, lp, layoutSize);
			}
		});
		running.put(view, anim);
		anim.start();
	}

	private void setSize(View view, ViewGroup.LayoutParams lp, int size) {
		if (mType == TYPE.vertical)
			lp.height = size;
		else
			lp.width = size;
		view.setLayoutParams(lp);
	}
}
