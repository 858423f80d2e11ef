/*
 * An abstract activity that shows a web page in an embedded WebView with a back button, a close
 * button, a progress bar and a menu button, whose visibility changes as loads start and finish.
 * onCreate finds views by name, enables JavaScript, applies a text size, installs the chrome and
 * view clients, then calls initUI, which reads the "url" and "title" extras and starts the first
 * load. Link clicks pass through doUrlFilter, then tel: handling, then overrideUrlLoading, and
 * each finished page goes to pageInited. Subclasses supply the popup layout and icon resources and
 * may override the protected hooks.
 */
package nortador.ui.ex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.ex.YxdDownListDialog.OnInitMenuItem;
import nortador.ui.ex.YxdDownListDialog.YxdFuncMenuList;

public abstract class YxdWebBrowse extends YxdActivity implements
		DownloadListener {

	public View btn_back, btn_close;
	public ImageView btnDown;

	protected abstract int getLayDownPopupIconResID();

	protected abstract int getLayDownPopupResID();

	public ProgressBar progressBar;
	public WebView web;
	private String title;
	private String murl;
	/**
	 * Menu index 0 to 5 into the font size choices, shared by every instance; the default 3 means
	 * 125% zoom. A user's choice is stored here, so later pages opened without a textsize extra
	 * reuse it.
	 */
	public static int WebBrowseTextSize = 3;

	/**
	 * Fills the extras that onCreate and initUI read, then starts the activity. The text size is
	 * stored as the enum ordinal, not as a menu index. A null intent does nothing.
	 */
	public static void openURL(Context context, Intent it, String url,
			String title, TextSize textsize) {
		if (it != null) {
			it.putExtra("url", url);
			if (!TextUtils.isEmpty(title))
				it.putExtra("title", title);
			if (textsize != null)
				it.putExtra("textsize", textsize.ordinal());
			context.startActivity(it);
		}
	}

	private WebSettings settings;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View tvName = MRes.findViewById(this, "tvName");
		if (tvName != null)
			tvName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getTitle() != null)
						MCommon.Hint(YxdWebBrowse.this, getTitle().toString());
				}
			});
		btn_back = MRes.findViewById(this, "btnBack");
		btnDown = (ImageView) MRes.findViewById(this, "btnDown");
		progressBar = (ProgressBar) MRes.findViewById(this, "progressBar");
		btn_close = MRes.findViewById(this, "btnClose");
		web = (WebView) MRes.findViewById(this, "webView");
		settings = web.getSettings();
		web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		web.setDownloadListener(this);
		settings.setJavaScriptEnabled(true);
		// -1 means the extra is absent, so the shared menu index is used. Otherwise the value is
		// an enum ordinal, and one past the end of TextSize is ignored, leaving the WebView's own
		// size.
		int txtSize = getIntent().getIntExtra("textsize", -1);
		if (txtSize < 0) {
			setTextSize(WebBrowseTextSize);
		} else {
			if (txtSize < WebSettings.TextSize.values().length)
				settings.setTextSize(WebSettings.TextSize.values()[txtSize]);
		}
		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onCloseWindow(WebView window) {
				// The dialogs and the close hook run only on the main thread. Off it, onJsAlert
				// and onJsConfirm still return true without showing anything.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					doPageClose();
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					// The dialog can't be cancelled and has no close button, so its button is the
					// only way out, and it confirms the result so the page's script continues.
					Dialog dlg = new YxdAlertDialog.Builder(YxdWebBrowse.this)
							.setTitle("提示").setMessage(message)
							.setCancelable(false).setCloseButtonVisible(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).create();
					dlg.show();
				}
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					// OK confirms and Cancel cancels, which the page's confirm() receives as true
					// or false.
					Dialog dlg = new YxdAlertDialog.Builder(YxdWebBrowse.this)
							.setTitle("提示").setMessage(message)
							.setCancelable(false).setCloseButtonVisible(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											result.confirm();
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											result.cancel();
										}

									}).create();
					dlg.show();
				}
				return true;
			}

			// These overloads carry no @Override. They match the file chooser signatures WebView
			// looks up for file inputs. All three store the callback and open the image picker,
			// ignoring acceptType and capture.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				filePathCallback = uploadMsg;
				pickImage();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				filePathCallback = uploadMsg;
				pickImage();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				filePathCallback = uploadMsg;
				pickImage();
			}
		});
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself. A null URL returns
				// false, and a URL that doUrlFilter claims stays true, so it is dropped.
				boolean rv = true;
				if (url != null) {
					if (!doUrlFilter(view, url)) {
						int i;
						// Matches "tel:" anywhere in the URL and takes the text after its first
						// occurrence. For example, "tel:10086" gives "10086", shown as a one-item
						// list that dials when tapped.
						if ((i = url.indexOf("tel:")) > -1) {
							final String tel = url.substring(i + 4);
							new YxdAlertDialog.Builder(YxdWebBrowse.this)
									.setItems(new CharSequence[] { tel },
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													MCommon.startDial(
															YxdWebBrowse.this,
															tel);
												}
											}).setTitle("拨打电话").show();
						} else {
							// Any other URL goes to the overridable hook, which by default reloads
							// it through openUrl so the progress bar shows.
							rv = overrideUrlLoading(view, url);
						}
					}
				} else
					rv = false;
				return rv;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageInited(view, url, null);
			}
		});
		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		initUI();
	}

	/**
	 * The pending file input callback, held between pickImage and onActivityResult. A new request
	 * overwrites an earlier one.
	 */
	private ValueCallback<Uri> filePathCallback;
	private final static int ACTION_PICTURE = 0;

	private void pickImage() {
		Intent it = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(it, ACTION_PICTURE);
	}

	@Override
	public void onBackPressed() {
		// The back key walks the page history before leaving the activity.
		if (web != null && web.canGoBack())
			web.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean rv;
		// Only the key-down of the menu key is consumed and opens the same popup as btnDown; every
		// other event goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showMenu();
			rv = true;
		} else
			rv = super.dispatchKeyEvent(event);

		return rv;
	}

	protected void initUI() {
		if (btn_back != null) {
			btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					web.goBack();
				}
			});
			// Starts hidden; updateUI shows it once the WebView has history.
			btn_back.setVisibility(View.GONE);
		}
		if (btn_close != null) {
			btn_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// Runs before any load, so the back button stays hidden at first.
		updateUI();
		Intent it = getIntent();
		murl = it.getStringExtra("url");
		title = it.getStringExtra("title");
		setTitle(title);
		// With no URL, the progress bar is hidden and the menu button shown over an empty page.
		if (murl == null || murl.length() == 0) {
			progressBar.setVisibility(View.GONE);
			btnDown.setVisibility(View.VISIBLE);
		} else {
			openUrl(murl);
		}
	}

	/**
	 * 重定位处理
	 * 
	 * @return 返回true表示不继续重定型
	 */
	protected boolean doUrlFilter(WebView view, String url) {
		// The default keeps no URL back, so each one goes on to the tel: check.
		return false;
	}

	/**
	 * 关闭
	 */
	protected void doPageClose() {
		finish();
	}

	/**
	 * 刷新
	 */
	protected void doRefresh() {
		// Same visibility switch as openUrl; pageInited reverses it when the page finishes.
		btnDown.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		web.reload();
	}

	public void updateUI() {
		if (web != null && btn_back != null) {
			if (web.canGoBack())
				btn_back.setVisibility(View.VISIBLE);
			else
				btn_back.setVisibility(View.GONE);
		}
	}

	public void openUrl(String url) {
		if (url != null) {
			btnDown.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			web.loadUrl(url);
		}
	}

	public void pageInited(WebView view, String url, String data) {
		progressBar.setVisibility(View.GONE);
		btnDown.setVisibility(View.VISIBLE);
		// On the first page, a non-empty caller title is kept. After navigating, or with no caller
		// title, the page's own title is shown.
		if (!web.canGoBack() && !TextUtils.isEmpty(title))
			setTitle(title);
		else
			setTitle(view.getTitle());
		updateUI();
	}

	public boolean overrideUrlLoading(WebView view, String url) {
		openUrl(url);
		return true;
	}

	private void showMenu() {
		YxdDownListDialog dlg = new YxdDownListDialog(this);
		// btnDown anchors the popup, and the items are rebuilt through onInitMenuItem each time it
		// opens.
		dlg.showList(btnDown, getLayDownPopupResID(),
				getLayDownPopupIconResID(), new OnInitMenuItem() {

					@Override
					public void onInitItem(Context context,
							YxdFuncMenuList sender) {
						onInitMenuItem(context, sender);
					}
				}, null);

	}

	/**
	 * Adds the font and refresh entries. An override that skips super drops them.
	 */
	protected void onInitMenuItem(Context context, YxdFuncMenuList sender) {
		sender.addItem(new YxdFuncMenuList.ListItem("调整字体", MRes.drawable(this, "ofm_font_icon"),
				new INotifyEvent() {

					@Override
					public void exec(Object arg0) {
						adjustFontSize();
					}
				}));
		sender.addItem(new YxdFuncMenuList.ListItem("刷新", MRes.drawable(this, "ofm_refresh_icon"),
				new INotifyEvent() {

					@Override
					public void exec(Object arg0) {
						doRefresh();
					}
				}));
	}

	public void adjustFontSize() {
		// The label positions match the cases in getTextSize and getTextSizeAsType and the stored
		// WebBrowseTextSize.
		showSelDialog("设置字体大小", new String[] { "50%", "75%", "100%", "125%",
				"150%", "200%" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setTextSize(which);
				WebBrowseTextSize = which;
			}
		});
	}

	/**
	 * Maps a menu index to a zoom percent. For example, 3 gives 125, and any index outside 0 to 5
	 * gives 100.
	 */
	private int getTextSize(int which) {
		int percent = 100;
		switch (which) {
		case 0:
			percent = 50;
			break;
		case 1:
			percent = 75;
			break;
		case 2:
			percent = 100;
			break;
		case 3:
			percent = 125;
			break;
		case 4:
			percent = 150;
			break;
		case 5:
			percent = 200;
			break;
		default:
			percent = 100;
			break;
		}

		return percent;
	}

	/**
	 * The coarse enum fallback. Indices 2 and 3 both map to NORMAL, so 100% and 125% look the same
	 * on this path.
	 */
	private TextSize getTextSizeAsType(int which) {
		TextSize txtSize;
		switch (which) {
		case 0:
			txtSize = WebSettings.TextSize.SMALLEST;
			break;
		case 1:
			txtSize = WebSettings.TextSize.SMALLER;
			break;
		case 2:
			txtSize = WebSettings.TextSize.NORMAL;
			break;
		case 3:
			txtSize = WebSettings.TextSize.NORMAL;
			break;
		case 4:
			txtSize = WebSettings.TextSize.LARGER;
			break;
		case 5:
			txtSize = WebSettings.TextSize.LARGEST;
			break;
		default:
			txtSize = WebSettings.TextSize.NORMAL;
			break;
		}
		return txtSize;
	}

	@SuppressLint("NewApi")
	private void setTextSize(int which) {
		// setTextZoom exists from API level 14; older devices get the nearest TextSize enum
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			settings.setTextZoom(getTextSize(which));
		else
			settings.setTextSize(getTextSizeAsType(which));
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// Downloads are not fetched here. The URL is handed to whatever app handles ACTION_VIEW,
		// and the other arguments go unused.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked image sends its URI to the page; a cancel or an empty result sends null so the
		// file input is released. The callback is cleared in both cases, so it is answered only
		// once.
		if (resultCode == RESULT_OK && data != null) {
			if (filePathCallback != null) {
				Uri result = data.getData();
				System.err.println("uri : " + result);
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(result);
					filePathCallback = null;
				}
			}
		} else {
			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(null);
				filePathCallback = null;
			}
		}
	}
}
