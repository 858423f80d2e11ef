/*
 * Shows a questionnaire read from a locally cached JSON file as a list of single-choice radio
 * groups, then posts the chosen answers. CheckNewQus is static: it fetches the questionnaire from
 * the server using the same cache file name, and opens this screen only when the server's version
 * is newer than the version saved in PtConfig. In onCreate, initQus parses the cached file, and
 * additem inflates one view per question, collecting the QusItem list that submit later reads.
 * After a successful submit, submitResult saves the version, so CheckNewQus will not open this
 * version again.
 */
package phb.cet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;

public class ui_Questionnaire extends YxdActivity
{
	/**
	 * Used when the questionnaire JSON has no "post" field.
	 */
	private static final String DefaultPostURL = SvrConfig.QusURL + "qus.htm";
	private static final String DefaultGetURL = SvrConfig.QusURL + "qus_query.htm";
	/**
	 * The same name links the file CheckNewQus requests with the file initQus reads.
	 */
	private static final String saveFileName = "qus_query.json";
	private LinearLayout mainview;
	private TextView tv_desc;
	private Button btnSubmit;
	private String postUrl = null;
	private String ver = null;
	/**
	 * Both ids are looked up by name at runtime; a value of 0 means the resource was not found.
	 */
	private int view_item_id = 0;
	private int view_opts_item_id = 0;
	/**
	 * Stays null when parsing fails before the list is created; in that case submit returns
	 * immediately.
	 */
	private ArrayList<QusItem> datas;
	
	@Override
	public int  getContentView() {
		return R.layout.ui_questionnaire; 
	}

	/**
	 * For a question with no options, opts and group are null, and submit skips it.
	 */
	public class QusItem
	{
		public String title;
		public String[] opts;
		public RadioGroup group;
		public int type;
		public View v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		view_item_id = MRes.layout(this, "list_qus_item");
		view_opts_item_id = MRes.getIdByName(this, "style", "qus_radio");
		
		mainview = (LinearLayout)findViewById(R.id.mainview);
		tv_desc = (TextView)findViewById(R.id.tv_desc);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		initQus(mainview, tv_desc, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				datas = (ArrayList<QusItem>) sender;
				if (datas == null) {
					btnSubmit.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Builds a JSON array with one zero-based option index per answered question and posts it
	 * together with the questionnaire version and, if someone is logged in, the user name.
	 */
	private void submit() {
		if (datas == null || datas.size() == 0) return;
		
		if (TextUtils.isEmpty(postUrl)) {
			MCommon.Hint(this, "未指定数据接收地址，无法提交。");
			return;
		}

		QusItem item;
		JSONArray items = new JSONArray();
		for (int i = 0; i < datas.size(); i++) {
			item = datas.get(i);
			if (item == null || item.group == null) continue;
			
			int index = -1;
			// The option index is the radio button's child position, which matches the order
			// additem added them; for example, a checked third option gives 2.
			for (int j = 0; j < item.opts.length; j++) {
				RadioButton rb = (RadioButton)item.group.getChildAt(j);
				if (rb.isChecked()) {
					index = j;
					break;
				}
			}
			
			if (index == -1) {
				// The number shown is i+1, which counts questions in list order, including ones
				// skipped for having no options.
				MCommon.Hint(this, String.format("第 %d 题还未回答，请回答后再提交。", i+1));
				return;
			}
			items.add(index);
		}
		
		JSONObject qus = new JSONObject();
		qus.put("ver", ver);
		if (PtUser.User != null) qus.put("user", PtUser.User.getUserName());
		qus.put("items", items);
		
		// The button stays disabled during the request; the callback re-enables it whatever the
		// outcome.
		this.btnSubmit.setEnabled(false);
		Common.showWaitDlg(this, "正在提交数据...");
		YxdHttp.httpPost(this, postUrl, qus.toJSONString(), null, true, 0, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (btnSubmit != null) btnSubmit.setEnabled(true);
				Common.hideWaitDlg();
				YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj)sender;
				// A null sender shows no message at all.
				if (obj != null) {
					submitResult(obj.ResultContent);
				}
			}
		});
	}
	
	/**
	 * Only "state" equal to 1 counts as success; if the reply cannot be parsed, the catch block
	 * shows the raw response text.
	 */
	private void submitResult(String data) {
		try {
			JSONObject json = JSONObject.parseObject(data);
			if (json.getIntValue("state") == 1) {
				// Saving the version is what makes CheckNewQus ignore this questionnaire from now
				// on.
				PtConfig.Config.QusVer = this.ver;
				PtConfig.Config.SaveToFile(null);
				MCommon.Hint(this, "提交成功，感谢您的参与和支持");
				this.finish();
			}else {
				MCommon.Hint(this, "提交失败，错误信息: " + json.getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			MCommon.Hint(this, "服务器返回数据异常: " + data);
		}
	}
	
	public static void CheckNewQus(final Context context) {
		Common.initDataFromURL(context, DefaultGetURL, saveFileName, null, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (sender == null) return;
				String tmp = (String)sender;
				JSONObject qus;
				try {
					qus = JSONObject.parseObject(tmp);
					if (qus == null) return;
					
					// For example, a stored "3" against a server "4" opens the screen; a missing
					// stored version becomes -1, so any positive server version opens it; a
					// missing or non-positive server version never does.
					int ver = MCommon.strToInt(PtConfig.Config.QusVer, -1);
					int curver = MCommon.strToInt(qus.getString("ver"), -1);
					if (curver <= 0 || ver >= curver) return;
					
					Intent intent = new Intent(context, ui_Questionnaire.class);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void initQus(final LinearLayout v, final TextView desc, final INotifyEvent callback) {
		if (v == null) return;
		String tmp = Common.initDataFromFile(this, saveFileName, null);
		JSONObject qus;
		JSONArray items;
		JSONObject item;
		ArrayList<QusItem> data = null;
		try {
			qus = JSONObject.parseObject(tmp);
			// Returning here, or at the missing "items" check below, skips the callback, so datas
			// stays null.
			if (qus == null) return;
			
			this.setTitle(qus.getString("title"));
			desc.setText(qus.getString("desc"));
			String tmp_post_url = qus.getString("post");
			if(TextUtils.isEmpty(tmp_post_url)){
				postUrl = DefaultPostURL;
			}else {
				postUrl = tmp_post_url;
			}
			ver = qus.getString("ver");
			items = qus.getJSONArray("items");
			if (items == null) return;
			
			int j;
			j = items.size();
			QusItem it;
			data = new ArrayList<QusItem>();
			for (int i = 0; i < j; i++) {
				item = items.getJSONObject(i);
				it = additem(v, item);
				if (it != null) data.add(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (callback != null) callback.exec(data);
	}
	
	private QusItem additem(LinearLayout v, JSONObject item) {
		// Without the item layout no question can be shown, so each item is dropped.
		if (view_item_id == 0) return null;
		QusItem qi = new QusItem();
		qi.v = LayoutInflater.from(this).inflate(view_item_id, null);
		if (qi.v == null) return null;
		
		qi.title = item.getString("t");
		qi.type = item.getIntValue("m");
		TextView title = (TextView)MRes.findViewById(qi.v, "item_title");
		if (title != null) title.setText(qi.title);
		
		JSONArray opts;
		opts = item.getJSONArray("o");
		if (opts != null && opts.size() > 0) {
			qi.group = (RadioGroup) MRes.findViewById(qi.v, "item_opts");
			qi.opts = new String[opts.size()];
			for (int j = 0; j < opts.size(); j++) {
				qi.opts[j] = opts.getString(j);
				
				if (qi.group != null) {
					RadioButton oitem = new RadioButton(this);
					oitem.setText(qi.opts[j]);
					oitem.setButtonDrawable(R.drawable.radio_bg_selector);
					if(view_opts_item_id!=0){
						oitem.setTextAppearance(this, view_opts_item_id);
					}
					// The minimum height comes from a dimension resource, truncated to whole
					// pixels by getResourcesValue.
					oitem.setMinHeight(getResourcesValue(MRes.dimen(getApplicationContext(),
							"datalist_item_minheight")));
					ViewGroup.LayoutParams params = oitem.getLayoutParams();
					// A newly created RadioButton normally has no layout params yet, so
					// full-width, wrap-height params are built here.
					if (params == null) {
						params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}else {
						params.width = ViewGroup.LayoutParams.MATCH_PARENT;
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
					
					oitem.setLayoutParams(params);
					qi.group.addView(oitem);
				}
			}
		}else {
			qi.opts = null;
			qi.group = null;
		}
		// Views are appended in JSON order, so each view's position matches its index in datas
		// whenever no item was dropped.
		v.addView(qi.v);
		return qi;
	}
	
	protected int getResourcesValue(int id){
		// getDimension returns pixels as a float; the cast truncates, e.g. 48.75 becomes 48.
		float f= getResources().getDimension(id);
		return (int)f;
	}
}
