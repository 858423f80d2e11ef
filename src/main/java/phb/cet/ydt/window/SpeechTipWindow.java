/*
 * A full-width popup that shows the speech tip layout just below the status bar and closes on any
 * touch of its content. Its height is the screen height minus the status bar height.
 */
package phb.cet.ydt.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.NortaDor.CET.R;

import phb.cet.ydt.utils.ViewUtils;

@SuppressLint("ClickableViewAccessibility")
public class SpeechTipWindow extends PopupWindow {

    private int statusHeight;

    public SpeechTipWindow(Context context) {
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT); //设置宽为match_parent
        this.statusHeight = ViewUtils.getStatusHeight(context);
        {
            int[] size = ViewUtils.getScreenSize(context);
            int screenHeight = size[1];
            @SuppressLint("InternalInsetResource")
            int navigationBarHeight = ViewUtils.getStatusHeight(context);
            // For example, a 1920 px screen with a 72 px status height gives 1848 px. Drawn at y =
            // statusHeight by show, the popup then reaches exactly to the bottom of the screen.
            int height = screenHeight - navigationBarHeight;

            this.setHeight(height); //设置高
        }

        View conView = LayoutInflater.from(context).inflate(R.layout.window_speech_tip, null);

        conView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                // Returning true consumes the touch, so a tap anywhere on the content closes the
                // tip and does nothing else.
                return true;
            }
        });

        this.setContentView(conView);
    }

    public void show(View view) {

        // Gravity 0 means no gravity, so (0, statusHeight) is measured from the top-left corner of
        // the anchor's window.
        this.showAtLocation(view, 0, 0, statusHeight);
    }
}
