package nortador.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows one picture that can be dragged with one finger and pinch-zoomed with two. The owner
 * feeds it the touch events (mouseDown, mousePointDown, mouseMove, mouseUp). The picture starts
 * fitted into the screen area and centred; ICustomMethod is told whenever it changes between
 * that fitted size (false) and a zoomed-in size (true).
 */
public class YxdImageControl extends ImageView {
	public interface ICustomMethod {
		void customMethod(Boolean currentStatus);
	}

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	// Largest zoom, as a multiple of the fitted size.
	private static final float MAX_ZOOM = 4f;

	private Bitmap bitmap;
	private int screenW;
	private int screenH;
	private int statusBarHeight;
	private ICustomMethod callback;

	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private float fitScale = 1f;
	private int mode = MODE_NONE;
	private float startX, startY;
	private float startDist;
	private float midX, midY;
	private boolean zoomed = false;

	public YxdImageControl(Context context) {
		super(context);
	}

	public YxdImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YxdImageControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows bmp fitted into this view (screenW x screenH while it is not laid out yet; without
	 * those, the display height less statusBarHeight). A picture smaller than that keeps its
	 * own size.
	 */
	public void imageInit(Bitmap bmp, int screenW, int screenH, int statusBarHeight, ICustomMethod callback) {
		this.bitmap = bmp;
		this.screenW = screenW;
		this.screenH = screenH;
		this.statusBarHeight = statusBarHeight;
		this.callback = callback;
		setImageBitmap(bmp);
		setScaleType(ScaleType.MATRIX);
		fitScale = Math.min(1f, Math.min((float) areaWidth() / bmp.getWidth(), (float) areaHeight() / bmp.getHeight()));
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		mode = MODE_NONE;
		center();
		setImageMatrix(matrix);
		setZoomed(false);
	}

	public void mouseDown(MotionEvent event) {
		if (bitmap == null)
			return;
		savedMatrix.set(matrix);
		startX = event.getRawX();
		startY = event.getRawY();
		mode = MODE_DRAG;
	}

	public void mousePointDown(MotionEvent event) {
		if (bitmap == null || event.getPointerCount() < 2)
			return;
		startDist = spacing(event);
		// Fingers closer than 10 px give no usable zoom base.
		if (startDist > 10f) {
			savedMatrix.set(matrix);
			int[] loc = new int[2];
			getLocationInWindow(loc);
			midX = (event.getX(0) + event.getX(1)) / 2 - loc[0];
			midY = (event.getY(0) + event.getY(1)) / 2 - loc[1];
			mode = MODE_ZOOM;
		}
	}

	public void mouseMove(MotionEvent event) {
		if (bitmap == null)
			return;
		if (mode == MODE_DRAG) {
			matrix.set(savedMatrix);
			matrix.postTranslate(event.getRawX() - startX, event.getRawY() - startY);
			center();
			setImageMatrix(matrix);
		} else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
			float dist = spacing(event);
			if (dist > 10f) {
				matrix.set(savedMatrix);
				float scale = dist / startDist;
				float current = getScale(savedMatrix);
				if (current * scale > fitScale * MAX_ZOOM)
					scale = fitScale * MAX_ZOOM / current;
				matrix.postScale(scale, scale, midX, midY);
				center();
				setImageMatrix(matrix);
			}
		}
	}

	// Ends a drag or zoom; a picture zoomed out below the fitted size springs back to it.
	public void mouseUp() {
		if (bitmap == null)
			return;
		mode = MODE_NONE;
		if (getScale(matrix) < fitScale) {
			matrix.reset();
			matrix.postScale(fitScale, fitScale);
			center();
			setImageMatrix(matrix);
		}
		setZoomed(getScale(matrix) > fitScale * 1.01f);
	}

	private void setZoomed(boolean v) {
		if (zoomed != v) {
			zoomed = v;
			if (callback != null)
				callback.customMethod(Boolean.valueOf(v));
		}
	}

	private int areaWidth() {
		return getWidth() > 0 ? getWidth() : screenW;
	}

	private int areaHeight() {
		if (getHeight() > 0)
			return getHeight();
		return screenH > 0 ? screenH : getResources().getDisplayMetrics().heightPixels - statusBarHeight;
	}

	private float getScale(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	// Centres the picture on an axis where it is smaller than the area, and keeps the area
	// covered on an axis where it is larger.
	private void center() {
		float scale = getScale(matrix);
		float[] v = new float[9];
		matrix.getValues(v);
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = v[Matrix.MTRANS_X];
		float top = v[Matrix.MTRANS_Y];
		int aw = areaWidth();
		int ah = areaHeight();
		float dx = 0, dy = 0;
		if (w <= aw)
			dx = (aw - w) / 2 - left;
		else if (left > 0)
			dx = -left;
		else if (left + w < aw)
			dx = aw - (left + w);
		if (h <= ah)
			dy = (ah - h) / 2 - top;
		else if (top > 0)
			dy = -top;
		else if (top + h < ah)
			dy = ah - (top + h);
		matrix.postTranslate(dx, dy);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
