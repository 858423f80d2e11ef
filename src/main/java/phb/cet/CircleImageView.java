/*
 * Reads the border width, border colour, overlay flag and fill colour from the XML attributes
 * once, in the constructor. onDraw then paints in a fixed order: the fill disc, then the image
 * clipped to the inner circle, then the border stroke on top.
 */
package phb.cet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.NortaDor.CET.R;

/**
 * An ImageView drawn as a circle (the user icon): the image is clipped to the largest circle that
 * fits, optionally on a fill colour and inside a border ring.
 */
public class CircleImageView extends ImageView {

	private int borderWidth;
	private boolean borderOverlay;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = arr.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
		borderPaint.setColor(arr.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK));
		borderOverlay = arr.getBoolean(R.styleable.CircleImageView_civ_border_overlay, false);
		fillPaint.setColor(arr.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT));
		arr.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout, or when padding takes the whole view, there is no circle, so the image
		// draws unclipped.
		if (w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float radius = Math.min(w, h) / 2f;
		// Unless the border overlays the image, the image circle lies inside the ring.
		float inner = borderOverlay ? radius : radius - borderWidth;

		// The default fill colour is fully transparent, which skips the fill disc.
		if (fillPaint.getColor() != Color.TRANSPARENT)
			canvas.drawCircle(cx, cy, inner, fillPaint);

		clipPath.reset();
		clipPath.addCircle(cx, cy, inner, Path.Direction.CW);
		// Saving and restoring limits the clip to the image; without it the ring drawn afterwards
		// would be cut away by the inner circle.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);

		// A stroke is centred on its path, so radius - borderWidth/2 keeps the ring inside radius;
		// e.g. radius 50 and width 4 paint the ring from 46 to 50.
		if (borderWidth > 0)
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
	}
}
