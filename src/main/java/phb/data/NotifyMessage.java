/*
 * Fetches a notification description from the configured notify URL and acts on it only when its
 * "ver" is newer than the last one acknowledged and its kind/level targeting matches the current
 * user. A matching notification is shown in one of three ways: a modal dialog with up to three
 * buttons, a web page, or a system message. notifyOK acknowledges a notification by storing its
 * ver in PtConfig and saving the config, so that version fails the newer-version test on later
 * checks. In dialog mode, show keeps the JSON in the data field. A button click maps to flag 1–3
 * and picks the matching c1/c2/c3 URL. An empty URL is acknowledged at once; otherwise a GET is
 * sent and the notification is acknowledged only when the reply's state is 1.
 */
package phb.data;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;

import phb.cet.WebBrowse;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdDialog;

/**
 * Each instance serves one dialog: show sets the notification JSON, the inflated view and the
 * dialog, and the click handlers read them.
 */
public class NotifyMessage implements View.OnClickListener {
	private Context context;
	private View view;
	private Dialog dlg;
	private JSONObject data;

	public NotifyMessage(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing without a notify URL or a non-empty user; otherwise the fetched text reaches
	 * the callback as a String, and a null result is ignored.
	 */
	public static void CheckNotify(final Context context) {
		if (TextUtils.isEmpty(SvrConfig.NotifyURL) || PtUser.User == null
				|| PtUser.User.isEmpty) {
			return;
		}
		System.err.println("SvrConfig.NotifyURL:" + SvrConfig.NotifyURL);
		Common.initDataFromURL(context, SvrConfig.NotifyURL, "notify_data.json",
				null, new INotifyEvent() {

					@Override
					public void exec(Object sender) {
						if (sender == null)
							return;
						String tmp = (String) sender;
						try {
							JSONObject data = JSONObject.parseObject(tmp);
							if (data != null) {
								// Missing or non-numeric versions become -1. Stored "3" with
								// server "4" shows the notification, server "3" is skipped, and a
								// server ver of 0 or missing is never shown.
								int ver = MCommon.strToInt(
										PtConfig.Config.NotifyVer, -1);
								int curver = MCommon.strToInt(
										data.getString("ver"), -1);
								if (curver > 0 && ver < curver) {
									// With auth 1, users without real-name authentication are
									// skipped without acknowledging, so the notification is
									// checked again next time.
									if (data.getIntValue("auth") == 1) {
										if (PtUser.User.Info == null
												|| !PtUser.User.Info.RealNameAuth) {
											return;
										}
									}
									int kind = data.getIntValue("kind");
									int level = data.getIntValue("level");
									int ukind = PtUser.User.Kind;
									int ulevel = PtUser.User.getLevel();
									// Level only filters when kind is 2 and level is not -1;
									// otherwise it is replaced by the user's level and always
									// matches. Kind -1 matches any user kind. Example: kind 2,
									// level 3 reaches only Kind-2 users at level 3, while kind 1,
									// level 5 reaches every Kind-1 user.
									if (level == -1 || kind != 2)
										level = ulevel;
									if (kind == -1)
										kind = ukind;

									if ((kind == ukind) && (level == ulevel)) {
										int type = data.getIntValue("type");
										String title = data.getString("title");
										// Type 0 is acknowledged through a dialog button, type 1
										// when WebBrowse invokes the callback, type 2 immediately
										// after the HTML-stripped message is added to PtSysMsg;
										// any other type does nothing.
										switch (type) {
										case 0:
											new NotifyMessage(context)
													.show(data);
											break;
										case 1:
											String url = data.getString("url");
											if (!TextUtils.isEmpty(url)) {
												// Parameters are joined with "&", so the configured
												// url is expected to already carry a query string.
												url += "&username="
														+ PtUser.User.UserName
														+ "&ident="
														+ PtUser.User.Ident
														+ "&ver="
														+ MCommon.GetVersionCode(context);
												// WebBrowse.callback is a single static slot, so the
												// latest opened notification replaces any earlier
												// callback.
												WebBrowse.callback = new INotifyEvent() {

													@Override
													public void exec(
															Object sender) {
														notifyOK(data);
													}
												};
												WebBrowse.openURL(context, url,
														title, WebBrowse.class);
											}
											break;
										case 2:
											String msg = data.getString("msg");
											PtSysMsg.add(Html
													.fromHtml(msg)
													.toString(), 2);
											notifyOK(data);
											break;
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * A null argument shows nothing; title and msg are rendered as HTML and hidden when empty.
	 */
	public void show(JSONObject data) {
		this.data = data;
		if (data != null) {
			view = MRes.inflate(context, R.layout.msg_notify_popview, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.msg_title);
			TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
			View layBottom = view.findViewById(R.id.msg_Bottom);
			Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
			Button btnNeutral = (Button) view.findViewById(R.id.btnNeutral);
			Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
			btnNegative.setOnClickListener(this);
			btnNeutral.setOnClickListener(this);
			btnPositive.setOnClickListener(this);

			String s = data.getString("title");
			if (TextUtils.isEmpty(s)) {
				tvTitle.setVisibility(View.GONE);
			} else {
				tvTitle.setText(Html.fromHtml(s));
				tvTitle.setVisibility(View.VISIBLE);
			}

			s = data.getString("msg");
			if (TextUtils.isEmpty(s)) {
				tvMsg.setVisibility(View.GONE);
			} else {
				tvMsg.setText(Html.fromHtml(s));
				tvMsg.setVisibility(View.VISIBLE);
			}
			// Zero buttons hides the whole bottom bar; one to three fill Negative, Neutral and
			// Positive in that order and hide the unused ones; any other count leaves the buttons
			// as the layout defines them.
			JSONArray buttons = data.getJSONArray("buttons");
			switch (buttons.size()) {
			case 0:
				layBottom.setVisibility(View.GONE);
				break;
			case 1:
				btnNegative.setText(Html.fromHtml(buttons.getString(0)));
				btnNeutral.setVisibility(View.GONE);
				btnPositive.setVisibility(View.GONE);
				break;
			case 2:
				btnNegative.setText(Html.fromHtml(buttons.getString(0)));
				btnNeutral.setText(Html.fromHtml(buttons.getString(1)));
				btnPositive.setVisibility(View.GONE);
				break;
			case 3:
				btnNegative.setText(Html.fromHtml(buttons.getString(0)));
				btnNeutral.setText(Html.fromHtml(buttons.getString(1)));
				btnPositive.setText(Html.fromHtml(buttons.getString(2)));
				break;
			}
			dlg = new YxdDialog(context,
					MRes.getIdByName(context, "style", "dialog"));
			dlg.addContentView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// Not cancelable, so the dialog closes only through a button click, which always
			// passes through doPost.
			dlg.setCancelable(false);
			dlg.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Each button maps to a flag that selects the key c1, c2 or c3 in doPost.
		switch (v.getId()) {
		case R.id.btnNegative:
			doPost(1);
			break;
		case R.id.btnNeutral:
			doPost(2);
			break;
		case R.id.btnPositive:
			doPost(3);
			break;
		}

	}

	private void doPost(int flag) {
		if ((PtUser.User == null) || (PtUser.User.isEmpty) || (data == null))
			return;
		String url = null;
		switch (flag) {
		case 1:
			url = data.getString("c1");
			break;
		case 2:
			url = data.getString("c2");
			break;
		case 3:
			url = data.getString("c3");
			break;
		}
		// An empty URL acknowledges locally; otherwise the dialog closes as soon as the request is
		// issued and acknowledgement waits for the reply.
		if (TextUtils.isEmpty(url)) {
			notifyOK(data);
			dlg.dismiss();
		} else {
			url += "&c=" + String.valueOf(flag) + "&user="
					+ PtUser.User.getUserName() + "&ver="
					+ MCommon.GetVersionCode(context) + "&ident="
					+ PtUser.User.Ident;
			Common.showWaitDlg(context, "正在提交数据...");
			YxdHttp.HttpGet(context, url, new IHttpGetCallBack() {
				@Override
				public void resultData(Object sender, byte[] data,
						String contentCharset, String contentType) {
					Common.hideWaitDlg();
					String v = resultAsString(data, contentCharset);
					submitResult(v);
				}
			}, 100);
			dlg.dismiss();
		}
	}

	/**
	 * Returns null for an empty body or an unsupported charset, and uses the platform default
	 * charset when none is given.
	 */
	private String resultAsString(byte[] recvBuf, String contentCharset) {
		String s = null;
		if (recvBuf == null || recvBuf.length == 0) {
			s = null;
		} else if (contentCharset == null || contentCharset.length() == 0) {
			s = new String(recvBuf);
		} else {
			try {
				s = new String(recvBuf, contentCharset);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return s;
	}

	/**
	 * State 1 acknowledges and shows the optional msg; any other state shows "(state)msg", for
	 * example "(0)failed", without acknowledging, so the notification returns on the next check. A
	 * null or unparsable response ends in the catch.
	 */
	private void submitResult(String resp) {
		try {
			JSONObject json = JSONObject.parseObject(resp);
			if (json.getIntValue("state") == 1) {
				notifyOK(data);
				String hint = json.getString("msg");
				if (!TextUtils.isEmpty(hint))
					MCommon.Hint(context, hint);
			} else {
				MCommon.Hint(context,
						String.format("(%d)%s", json.getIntValue("state"),
								json.getString("msg")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			MCommon.Hint(context, "数据异常: " + data);
		}
	}

	/**
	 * Records ver as the last acknowledged version and saves the config, so CheckNotify's ver <
	 * curver test skips it afterwards.
	 */
	static void notifyOK(JSONObject data) {
		PtConfig.Config.NotifyVer = data.getString("ver");
		PtConfig.Config.SaveToFile(null);
	}

}
