package phb.cet.ydt.window;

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
	
}
