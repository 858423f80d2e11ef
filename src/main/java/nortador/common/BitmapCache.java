package nortador.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Loads picture files into ImageViews off the UI thread and keeps the loaded bitmaps in a memory
 * cache; also reads a picture file scaled down to a size limit.
 */
public class BitmapCache {
	// Longest side of a picture shown in a list row.
	private static final int VIEW_SIZE = 320;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	// The path each view was last asked to show; a load that finishes late for a reused view is
	// not put into it.
	private final WeakHashMap<ImageView, String> viewPaths = new WeakHashMap<ImageView, String>();

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	public BitmapCache(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the picture in iv: thumbPath when given, else sourcePath scaled down. The callback
	 * gets every request once, with the bitmap or with null when the file can't be read; a
	 * cached picture is shown and reported at once.
	 */
	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath, final ImageCallback callback) {
		final String path = !TextUtils.isEmpty(thumbPath) ? thumbPath : sourcePath;
		if (TextUtils.isEmpty(path)) {
			if (callback != null)
				callback.imageLoad(iv, null, sourcePath);
			return;
		}
		Bitmap bmp = getCached(path);
		if (iv != null)
			viewPaths.put(iv, path);
		if (bmp != null) {
			if (iv != null)
				iv.setImageBitmap(bmp);
			if (callback != null)
				callback.imageLoad(iv, bmp, sourcePath);
			return;
		}
		if (iv != null)
			iv.setImageBitmap(null);
		new Thread() {
			@Override
			public void run() {
				Bitmap b = null;
				try {
					b = path.equals(thumbPath) ? BitmapFactory.decodeFile(path) : revitionImageSize(path, VIEW_SIZE, VIEW_SIZE);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				final Bitmap result = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null)
							imageCache.put(path, new SoftReference<Bitmap>(result));
						if (iv != null && path.equals(viewPaths.get(iv)) && !activity.isFinishing())
							iv.setImageBitmap(result);
						if (callback != null)
							callback.imageLoad(iv, result, sourcePath);
					}
				});
			}
		}.start();
	}

	private Bitmap getCached(String path) {
		SoftReference<Bitmap> ref = imageCache.get(path);
		return ref == null ? null : ref.get();
	}

	/**
	 * Reads a picture file, halving its size until it fits in maxWidth x maxHeight.
	 */
	public static Bitmap revitionImageSize(String path, int maxWidth, int maxHeight) throws IOException {
		if (path == null)
			throw new IOException("no picture file");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0)
			throw new IOException("not a picture file: " + path);
		int sample = 1;
		while ((options.outWidth / sample) > maxWidth || (options.outHeight / sample) > maxHeight)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = new BufferedInputStream(new FileInputStream(new File(path)));
		try {
			Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
			if (bmp == null)
				throw new IOException("not a picture file: " + path);
			return bmp;
		} finally {
			in.close();
		}
	}
}
