package phb.cet.ydt.utils;

import android.content.Context;
import android.view.WindowManager;

public class ViewUtils {
	
	/**
	 * return two element array[ width,height ]
	 */
	public static int[] getScreenSize(Context context){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Index 0 holds the default display's width and index 1 its height, in pixels.
		int[] size={ 	
				windowManager.getDefaultDisplay().getWidth(),
				windowManager.getDefaultDisplay().getHeight()
		};
		return size;
	}
	
	/**
	 * Height of the status bar in pixels, from the system's "status_bar_height" dimension; 0 when
	 * the system has none.
	 */
	public static int getStatusHeight(Context context){
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
	
}
