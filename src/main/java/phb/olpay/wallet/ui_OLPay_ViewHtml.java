package phb.olpay.wallet;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import phb.cet.ui_WebBrowse;

/**
 * Shows what the pay server returned in "content": a web address is opened as a page, anything
 * else is shown as HTML. "title" and "textsize" (a WebSettings.TextSize ordinal) are read by the
 * browser base.
 */
public class ui_OLPay_ViewHtml extends ui_WebBrowse {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String content = getIntent().getStringExtra("content");
		boolean isUrl = content != null && URLUtil.isNetworkUrl(content.trim());
		// The browser base opens the "url" extra by itself.
		if (isUrl)
			getIntent().putExtra("url", content.trim());
		super.onCreate(savedInstanceState);
		if (!isUrl && !TextUtils.isEmpty(content))
			web.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}
}
