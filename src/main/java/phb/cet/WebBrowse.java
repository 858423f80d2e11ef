/*
 * Web page activity that takes a callback supplied by the caller. It fires that callback when the
 * page navigates to a fixed local URL or when the page is closed.
 */
package phb.cet;

import android.os.Bundle;
import android.webkit.WebView;

import nortador.frame.base.INotifyEvent;

public class WebBrowse extends ui_WebBrowse {
    public static INotifyEvent callback = null;

    private INotifyEvent mCallback = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static field is a one-shot handoff, so set it before starting the activity. Clearing
        // it here keeps a later launch from inheriting it.
        mCallback = callback;
        callback = null;
    }

    @Override
    protected boolean doUrlFilter(WebView view, String url) {
        boolean bCtrl = false;
        // The URL is matched ignoring case. Returning true marks it as handled here.
        if ("http://127.0.0.1/OK".equalsIgnoreCase(url)) {
            doCallBack();
            finish();
            bCtrl = true;
        }
        return bCtrl;
    }

    @Override
    protected void doPageClose() {
        doCallBack();
        super.doPageClose();
    }

    private void doCallBack() {
        try {
            if (mCallback != null) {
                mCallback.exec(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
