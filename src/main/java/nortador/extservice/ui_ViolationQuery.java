/*
 * Runs a vehicle violation lookup screen. At creation it parses three JSON asset tables: a
 * province list, a map from province name to plate prefix, and a map from province name to an
 * array of four-element city entries. One grid serves both province and city picking; the
 * adapter's flags field selects which list it shows. The chosen city sets provincedata,
 * curcityindex and the two required lengths, which control the frame and engine number fields.
 * request validates the input and posts it, and procQuery handles the reply: status 0 shows a
 * captcha, 1 shows the result as HTML, and 2 polls again with the returned job_id.
 */
package nortador.extservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;
import nortador.ui.ex.YxdCarNumberInput;

/**
 * 汽车违章查询
 */
public class ui_ViolationQuery extends YxdActivity {
	private CheckBox chkbtn_province, chkbtn_city;
	private RelativeLayout layCJHM, layFDJH, layCaptcha;
	private TextView tvCarNo;
	private EditText edtCJHM, edtFDJH, edtCaptcha;
	private GridView grid_view;
	private ImageView imgCaptcha;
	private TextView tvResult;
	private YxdGridViewAdapter gridAdapter;
	/**
	 * City array of the selected province, whose entries are indexed 0:name, 1:engine length,
	 * 2:body length, 3:pinyin; it is read by setCity, the adapter in city mode and request.
	 */
	private JSONArray provincedata;//查询地定义
	private JSONArray provincelist;// 所有省份列表
	private JSONObject citylist;// 所有查询地全部地址信息列表
	private JSONObject license; //省车牌对应关系
	private LinearLayout layGridView;
	private Button btnOK;
	/**
	 * Set by setCity and reset to -1 by invalcity; request refuses to send while it is negative.
	 */
	private int curcityindex = -1;
	/**
	 * Required frame-number length for the current city: 0 hides the field, a negative value needs
	 * any non-empty input, and a positive value needs exactly that many characters; fdjh_length
	 * follows the same rule for the engine number.
	 */
	private int cjhm_length = 0;
	private int fdjh_length = 0;
	private int LargeTextSize; //正文显示字体大小
	private int gridviewColumn = 3; //列表显示列数
	
	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_svr_violationquery");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//正文显示字体大小
		LargeTextSize = (int)MRes.getDimension(this, "LargeTextSize");
		
		// initData must run first: initUI binds the adapter, which reads provincelist, and
		// setProvince below needs both the parsed tables and the bound views.
		initData();
		initUI();
		
		// Stays skipped when the province asset failed to parse, which leaves the field null.
		if (provincelist != null)
			this.setProvince(provincelist.getString(0)); //显示默认查询地，第一个省份
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} 
	
	// 初始化所有数据
	private void initData() {
		// 所有省份列表
		String cfg = Common.readAssetsFile(this, "vqprovincelist.json", "utf-8");
		// Each asset is parsed in its own try, so one malformed file leaves only its own field
		// null and the rest of the screen still loads.
		try {
			provincelist = JSONArray.parseArray(cfg);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 省车牌对应关系
		cfg = Common.readAssetsFile(this, "vqlicense.json", "utf-8");
		try {
			license = JSONObject.parseObject(cfg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 所有查询地全部地址信息列表
		cfg = Common.readAssetsFile(this, "vqcitylist.json","utf-8");
		try {
			citylist = JSONObject.parseObject(cfg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initUI() {
		btnOK = (Button) MRes.findViewById(this, "btnOK");
		chkbtn_province = (CheckBox)MRes.findViewById(this, "chkbtn_province");
		chkbtn_city = (CheckBox) MRes.findViewById(this, "chkbtn_city");
		
		layCJHM = (RelativeLayout) MRes.findViewById(this, "layCJHM");
		layFDJH = (RelativeLayout) MRes.findViewById(this, "layFDJH");
		layGridView = (LinearLayout) MRes.findViewById(this,"layGridView");
		layCaptcha = (RelativeLayout) MRes.findViewById(this,"layCaptcha");
		imgCaptcha = (ImageView) MRes.findViewById(this, "imgCaptcha");
		tvCarNo = (TextView) MRes.findViewById(this, "tvCarNo");
		tvResult = (TextView) MRes.findViewById(this, "tvResult");
		edtCJHM = (EditText) MRes.findViewById(this, "edtCJHM");
		edtFDJH = (EditText) MRes.findViewById(this, "edtFDJH");
		edtCaptcha = (EditText) MRes.findViewById(this, "edtCaptcha");
		grid_view = (GridView)MRes.findViewById(this, "grid_view");

		gridAdapter = new YxdGridViewAdapter(this);
		grid_view.setAdapter(gridAdapter);
		
		layCaptcha.setVisibility(View.GONE); //默然隐藏验证码一行
		
		// 选择查询地，省份名称或市名称
		grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Which toggle is checked decides whether the grid is showing provinces or cities.
				// Checking the city toggle after a province pick fires its listener, which
				// switches the adapter to city mode and refills the grid.
				if (chkbtn_province.isChecked()) {
					setProvince(gridAdapter.getdata(position));

					chkbtn_city.setChecked(true);//选择省份后自动显示城市选择列表
				}
				else if (chkbtn_city.isChecked()) {
					setCity(position);
					
					chkbtn_city.setChecked(false);//全局查询地选择后，把列表收起来
				}
			}
		});

		// Columns are set from the screen width before the first fill; the grid then stays hidden
		// until one of the toggles is checked.
		changeGridViewColumns();
		gridAdapter.notifyDataSetChanged();

		layGridView.setVisibility(View.GONE);
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				request();
			}
		});

		tvCarNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selCarNumber();
			}
		});
		
		chkbtn_province.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (!isChecked)
					layGridView.setVisibility(View.GONE);
				else
				{
					// Unchecking the city toggle first hides the grid through its own listener,
					// and updateGridView then makes it visible again in province mode.
					chkbtn_city.setChecked(false); //省城市列表，当选择省份列表时同时收起来
					gridAdapter.flags = 0;
					updateGridView();
				}
			}
		});

		chkbtn_city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (!isChecked)
					layGridView.setVisibility(View.GONE);
				else
				{
					// 选择城市列表前,检查是否选择了省份
					String txtprovince = chkbtn_province.getText().toString();
					// The province toggle's text is the record of the chosen province; it stays
					// empty until setProvince writes a name.
					if (txtprovince == null || txtprovince.length() == 0)
					{
						MCommon.Hint(ui_ViolationQuery.this, "请选择省份");
						chkbtn_city.setChecked(false);
					}
					else
					{
						chkbtn_province.setChecked(false); //省份列表，当选择城市列表时同时收起来
						gridAdapter.flags = 1;
						updateGridView();
					}
				}
			}
		});
		
		imgCaptcha.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCaptcha(true);
			}
		});
	}
	
	private void changeGridViewColumns() {
		// Integer division, so a 1080 px wide window gives 6 columns and the 31st of 31 items
		// lands on a sixth row.
		this.gridviewColumn = MCommon.getScreenWidth(this.getWindow()) / 160; //每列显示控件最好不要小于160px
		grid_view.setNumColumns(this.gridviewColumn);
	}
	
	/**
	 * Ceiling division of items by columns: 31 items over 6 columns gives 5 full rows plus 1 left
	 * over, so 6 rows; a count below 1 yields 1.
	 */
	private int getRowCount(int itemcount) {
		int rowcount = 1;
		if (itemcount >= 1) {
			rowcount = itemcount / this.gridviewColumn;   //行数 
			if (itemcount % this.gridviewColumn > 0) //如果有多余的列的数据，则需要再多一行
				rowcount++;
		}
		return rowcount;
	}
	
	// 打开或关闭验证码
	private void showCaptcha(boolean show) {
		if (show)
		{
			// The image is fetched asynchronously and only a non-null bitmap replaces the old one.
			// The input is cleared and the row shown at once, before the image arrives, and the
			// row's visibility is what request checks later.
			YxdHttp.getHttpBitmap(this, "http://cha.weiche.me/getcaptcha", new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (sender != null)
					{
						Bitmap bitmap = (Bitmap)sender;
						imgCaptcha.setImageBitmap(bitmap);
					}
				}});

			edtCaptcha.setText("");
			layCaptcha.setVisibility(View.VISIBLE);
		}
		else
		{
			layCaptcha.setVisibility(View.GONE);
		}
	}

	//全局查询地选择器选择后，重新加载列表
	private void updateGridView() {
		gridAdapter.notifyDataSetChanged();
		// The container height is rows × item height. A laid-out first child gives a measured
		// height plus 1 dp. Before any layout the height falls back to 23 dp + LargeTextSize,
		// which is the adapter's fixed 22 dp + LargeTextSize row plus the same 1 dp. Any exception
		// leaves the old height, and the grid is shown either way.
		if (grid_view.getCount() > 0)
		{
			//重新设置查询地选择器列表高度
			try {
				int h = 0;
				View v = grid_view.getChildAt(0);
				if (v != null)
					h = v.getHeight() + MCommon.DpToPx(this, 1);
				else
					h = MCommon.DpToPx(this, 23) + LargeTextSize; //在LargeTextSize基础上，+23,等效于item的高度
				ViewGroup.LayoutParams p = layGridView .getLayoutParams();  
				p.height =  getRowCount(grid_view.getCount()) * h;
				layGridView .setLayoutParams(p);  
			} catch (Exception e) {
			}
		}
		layGridView.setVisibility(View.VISIBLE);
	}

	//显示对话框，让用户选择车牌号
	private void selCarNumber() {
		// The dialog starts from the current plate text, and its callback writes back whatever
		// number the user confirms.
		new YxdCarNumberInput(this, tvCarNo.getText().toString(), new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				YxdCarNumberInput cbox = (YxdCarNumberInput)sender;
				tvCarNo.setText(cbox.getCarNumber());
			}
		}).show();
	}

	//根据查询地，自动把车牌号码的第一个转换成对应的车牌
	private void setProvince(String pname) {
		// An empty or null name changes nothing, not even the city selection.
		if (pname != null && pname.length() != 0) {
			chkbtn_province.setText(pname);
			
			//根据查询地，自动把车牌号码的第一个转换成对应的车牌
			if (this.license != null) {
				// If a plate is already entered, only its first character is replaced by the
				// province's prefix: prefix "X" with plate "Yabc1234" gives "Xabc1234".
				String txt = this.license.getString(pname);
				if (txt != null && txt.length() > 0)
				{
					if (this.tvCarNo.getText().length() == 0)
						this.tvCarNo.setText(txt);
					else
					{
						String carNo = this.tvCarNo.getText().toString();
						txt = txt + carNo.substring(1);
						this.tvCarNo.setText(txt);
					}
				}
			}
	
			//根据查询地信息查找城市信息列表
			if (citylist != null)
			{
				// A province missing from the city table yields null, and setCity(-1) then clears
				// the city and hides both number fields.
				this.provincedata = this.citylist.getJSONArray(pname);
				if (this.provincedata != null && this.provincedata.size() > 0)
					setCity(0); //查询地，默认第一个城市
				else
					setCity(-1);
			}
			else
			{
				this.provincedata = null;
				setCity(-1);
			}
		}
	}
	
	// 选中查询地城市
	private void setCity(int index) {
		// 取出选中的城市信息
		if (this.provincedata == null || index < 0 || index >= this.provincedata.size())
		{
			this.invalcity();
			return;
		}

		// 0:city_name 1:engine_num_length 2:body_num_length 3:city_pinyin
		JSONArray citydata = this.provincedata.getJSONArray(index);
		// Entries that do not have exactly four elements are treated as invalid, because request
		// later reads element 3.
		if (citydata == null || citydata.size() != 4)
		{
			this.invalcity();
			return;
		}
		
		curcityindex = index;//更新选择的当前城市索引
		chkbtn_city.setText(citydata.getString(0));

		// Element 2 is the body (frame) length and element 1 the engine length, the reverse of the
		// order of the fields below.
		cjhm_length = citydata.getIntValue(2);
		fdjh_length = citydata.getIntValue(1);
		//更新车架号控件信息
		if (cjhm_length == 0)
			layCJHM.setVisibility(View.GONE);
		else if (cjhm_length < 0) {
			layCJHM.setVisibility(View.VISIBLE);
			edtCJHM.setHint("输入全部车架号码");
		} else {
			layCJHM.setVisibility(View.VISIBLE);
			edtCJHM.setHint(String.format("输入后%d位车架号码", cjhm_length));
		}
		//更新发动机号控件信息
		if (fdjh_length == 0)
			layFDJH.setVisibility(View.GONE);
		else if (fdjh_length < 0) {
			layFDJH.setVisibility(View.VISIBLE);
			edtFDJH.setHint("输入全部发动机号");
		} else {
			layFDJH.setVisibility(View.VISIBLE);
			edtFDJH.setHint(String.format("输入后%d位发动机号", fdjh_length));
		}
	}
	
	//无效城市
	private void invalcity()
	{
		// The stored lengths are left unchanged, but request stops on curcityindex < 0 before
		// reading them.
		curcityindex = -1;
		chkbtn_city.setText("");
		layCJHM.setVisibility(View.GONE);
		layFDJH.setVisibility(View.GONE);
	}
	
	// 请求查询
	private void request()
	{
		// The checks run in screen order, and the first one that fails shows its hint and stops
		// the request.
		if (this.provincedata == null || this.curcityindex < 0)
		{
			MCommon.Hint(this, "请选择查询地点.");
			return;
		}
		// The plate's first character is the province prefix, and the rest is sent separately
		// below.
		if (tvCarNo.getText().length() < 7)
		{
			MCommon.Hint(this, "请填写车牌号码.");
			return;
		}

		int cjhm_len = edtCJHM.getText().length();
		int fdjh_len = edtFDJH.getText().length();
		// With length -1, any non-empty frame number passes; with length 6, exactly 6 characters
		// are required; with 0, the field is hidden and not checked.
		if (this.cjhm_length < 0 && cjhm_len < 1)
		{
			MCommon.Hint(this, "请输入全部车架号.");
			return;
		}
		if (this.cjhm_length > 0 && cjhm_len != this.cjhm_length)
		{
			MCommon.Hint(this, String.format("请输入后%d位车架号.", cjhm_length));
			return;
		}
		if (this.fdjh_length < 0 && fdjh_len < 1)
		{
			MCommon.Hint(this, "请输入全部发动机号.");
			return;
		}
		if (this.fdjh_length > 0 && fdjh_len != this.fdjh_length)
		{
			MCommon.Hint(this, String.format("请输入后%d位发动机号.", fdjh_length));
			return;
		}
		// The captcha is checked only while its row is visible, which happens after a status-0
		// reply or a tap on the image.
		if (layCaptcha.getVisibility() == View.VISIBLE && edtCaptcha.getText().length() < 2)
		{
			MCommon.Hint(this, "请输入正确的验证码");
			return;
		}
		
		// The city entry is read again to get its pinyin (element 3) for the form.
		JSONArray city = this.provincedata.getJSONArray(this.curcityindex);
		if (city == null || city.size() == 0)
		{
			MCommon.Hint(this, "请选择查询地点.");
			return;
		}
		String body_num = this.edtCJHM.getText().toString();
		// The server is sent a fixed placeholder text when the current city does not need the
		// field.
		if (cjhm_length == 0)
			body_num = "选填"; //如果不需要车架号啊，app里发给服务器一个任意值
		String engine_num = this.edtFDJH.getText().toString();
		if (fdjh_length == 0)
			engine_num = "选填";
		
		String captcha = this.edtCaptcha.getText().toString();
		// The same kind of placeholder stands in for the captcha while its row is hidden.
		if (layCaptcha.getVisibility() == View.GONE)
			captcha = "验证码";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("province", this.chkbtn_province.getText().toString()));
		params.add(new BasicNameValuePair("city_pinyin", city.getString(3)));
		// Splits the plate: character 0 goes as car_province and the rest as license_plate_num.
		params.add(new BasicNameValuePair("car_province", this.tvCarNo.getText().subSequence(0, 1).toString()));
		params.add(new BasicNameValuePair("license_plate_num", this.tvCarNo.getText().toString().substring(1)));
		params.add(new BasicNameValuePair("body_num", body_num));
		params.add(new BasicNameValuePair("engine_num", engine_num));
		params.add(new BasicNameValuePair("save", "0"));
		params.add(new BasicNameValuePair("captcha", captcha));

		// The wait dialog stays up across every polling round, and every branch of the reply
		// handling hides it except the status-2 poll.
		showWaitDlg("正在查询...");
		this.httpRequest(params);
	}

	private void httpRequest(List<NameValuePair> params) {
		YxdHttp.httpPost(this, "http://chaxun.weiche.me/", params, null, true, 0, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// An empty reply or an unexpected sender type hides the dialog without any hint.
				if (sender == null || sender.getClass() != YxdHttp.YxdHttpPostReqObj.class)
				{
					hideWaitDlg();
					return;
				}
				else
				{
					YxdHttp.YxdHttpPostReqObj reqObj = (YxdHttp.YxdHttpPostReqObj)sender;
					// A successful reply goes to procQuery, which becomes responsible for hiding
					// the dialog.
					if (reqObj.getIsOK())
						procQuery(reqObj);
					else
					{
						hideWaitDlg();
						MCommon.Hint(ui_ViolationQuery.this, "查询失败, 请稍候再试.");
					}
				}
			}
	    });
	}

	private void procQuery(YxdHttp.YxdHttpPostReqObj reqObj)
	{
		try {
			// A parse failure or a missing key lands in the catch, shows the exception message,
			// and still reaches hideWaitDlg below.
			JSONObject ret = JSONObject.parseObject(reqObj.ResultContent);	
			
			int job_status = ret.getIntValue("job_status");
			// The user must fill in the captcha and press OK again, and that starts a fresh full
			// request.
			if (job_status == 0) //请求查询中，需要输入验证码
			{
				MCommon.Hint(this, "请输入验证码");
				this.showCaptcha(true);
			}
			else if (job_status == 1) //请求查询成功
			{
				// The plate is shown in red, followed by the server's data string, which is
				// rendered as HTML.
				this.tvResult.setText(Html.fromHtml("<font color=\"red\">" + this.tvCarNo.getText().toString() + "</font>的违章信息: " + ret.getString("data")));
			}
			else if (job_status == 2) //请求查询中，用于等待结果
			{
				// A job_id reply is re-posted at once with job_id as its only parameter, and each
				// answer comes back through this same method.
				String job_id = ret.getString("job_id");
				if (job_id == null || job_id.length() == 0)
				{
					MCommon.Hint(this, "查询失败.(状态:2)");
					hideWaitDlg();
					return;
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("job_id", ret.getString("job_id")));
				
				this.httpRequest(params); //请求查询结果
				
				// Returns before hideWaitDlg so the dialog stays up while polling continues.
				return; //继续请求结果
			}
			else
				MCommon.Hint(this, String.format("查询失败.(状态:%d)", job_status));
		} catch (Exception e) {
			MCommon.Hint(this, e.getMessage());
		}
		hideWaitDlg(); //隐藏等待条
	}

	//查询地真体选项控件
	public class YxdGridViewAdapter extends BaseAdapter {
		/**
		 * 0 makes every method below read provincelist; any other value makes them read
		 * provincedata.
		 */
		public int flags = 0; //0:盛份 1:城市
		public Context context = null;
		private LayoutInflater inflater = null;
		private int msg_selectcity_gridview_item;
		private int gridview_text;

		public YxdGridViewAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			msg_selectcity_gridview_item = MRes.layout(context, "msg_selectcity_gridview_item");
			gridview_text = MRes.id(context, "gridview_text");
		}
		
		@Override
		public int getCount() {
			int ret = 0;
			if (this.flags == 0) //省份
			{
				if (provincelist != null)
					ret = provincelist.size();
			}
			else //城市
			{
				if (provincedata != null)
					ret = provincedata.size();
			}
			
			return ret;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers fetch text through getdata or the backing
			// arrays.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * In province mode it returns the province name at that position; the click handler calls
		 * it only while the province toggle is checked.
		 */
		public String getdata(int position)
		{
			String txt = null;
			if (this.flags == 0) //省份
			{
				if (provincelist != null)
					txt = provincelist.getString(position);
			}
			else //城市
			{
				if (provincedata != null)
					txt = provincedata.toString();
			}
			return txt; //如果出错，则将返回null
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// New rows are inflated with a fixed height of 22 dp + LargeTextSize and cache their
			// TextView in a Holder tag; recycled rows reuse both.
			if (convertView == null) {
				convertView = inflater.inflate(msg_selectcity_gridview_item, null);
				
				holder = new Holder();
				holder.tv = (TextView) convertView.findViewById(gridview_text);
				convertView.setTag(holder);
				
				int grid_h = MCommon.DpToPx(context, 22) + LargeTextSize; //设置GridView的行高，与字体大小一致
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, grid_h));
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (this.flags == 0) //省份
			{
				if (provincelist == null)
					holder.tv.setText(null);
				else
					holder.tv.setText(provincelist.getString(position));
			}
			else //城市
			{
				if (provincedata == null)
					holder.tv.setText(null);
				else
				{
					//0:city_name 1:engine_num_length 2:body_num_length 3:city_pinyin
					JSONArray data = provincedata.getJSONArray(position);
					holder.tv.setText(data.getString(0));
				}
			}
			
			return convertView;
		}
		
	    public class Holder 
	    {
	    	public TextView tv = null;
	    }
	}
}
