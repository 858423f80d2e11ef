/*
 * Builds a grid of service tiles from a fixed list of titled, iconed entries and turns each tap
 * into a navigation. A tap can start a plain activity, start an activity with title and search-key
 * extras, or open a web page in an in-app browser with an address built from the stored login and
 * vehicle details. Construction stores those details, fills the tile list, then binds a nested
 * adapter and registers this object as the click listener. The local-service tile first fetches a
 * per-city address map once into a static string, and the city code passed in is also kept
 * statically for other screens to read through getCityCode.
 */
package nortador.extservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.idq.ui_IdqMain;

public class PtExtendedService implements AdapterView.OnItemClickListener {
	/**
	 * Tile ids matched in onItemClick; they start at 0 and are independent of where a tile sits in
	 * the grid.
	 */
	final public static int PAGE_001 = 0;
	final public static int PAGE_002 = 1;
	final public static int PAGE_003 = 2;
	final public static int PAGE_004 = 3;
	final public static int PAGE_005 = 4;
	final public static int PAGE_006 = 5;
	final public static int PAGE_007 = 6;
	final public static int PAGE_008 = 7;
	final public static int PAGE_009 = 8;
	final public static int PAGE_010 = 9;
	final public static int PAGE_011 = 10;
	final public static int PAGE_012 = 11;
	final public static int PAGE_013 = 12;
	final public static int PAGE_014 = 13;
	final public static int PAGE_015 = 14;
	final public static int PAGE_016 = 15;
	final public static int PAGE_017 = 16;
	final public static int PAGE_018 = 17;
	final public static int PAGE_019 = 18;
	final public static int PAGE_020 = 19;
	final public static int PAGE_021 = 20;
	final public static int PAGE_022 = 21;
	final public static int PAGE_023 = 22;
	final public static int PAGE_024 = 23;
	final public static int PAGE_025 = 24;
	final public static int PAGE_026 = 25;

	/**
	 * 活动上下文,调用"startActivity"函数需要用到
	 */
	private Context context;

	private GridView grid_Svr;
	private View view;
	private YxdGridViewAdapter grid_SvrAdapter;
	/**
	 * Shared by reference with the adapter; it is filled once in initMainId and not changed
	 * afterwards.
	 */
	private List<GridDataItem> GridItems = new ArrayList<GridDataItem>();
	/**
	 * Login and vehicle details that are copied into web addresses; tel can be rewritten by the
	 * PAGE_023 branch.
	 */
	private String user, pwd;
	private String userId;
	private String tel;
	private String registerCity;
	private String registerProvince;
	private String carNo;
	private String carLoad;
	private String carLen;
	private String carName;
	private int type;

	public static String lastCityName = null;
	public static int lastCityCode = 0;
	/**
	 * Static, so all instances share one value: each construction overwrites it, and the
	 * room-service lookup and ui_LogisticsPark read the latest one.
	 */
	private static int citycode = 0;

	/**
	 * Takes an already inflated root view, which must contain a GridView named grid_view.
	 */
	public PtExtendedService(Context context, String userId, String user, String pwd, String tel, String registerProvince,
							 String registerCity, int type, String carName, String carLen, String carLoad, String carNo, int citycode, View v) {
		initService(context, userId, user, pwd, tel, registerProvince, registerCity, type, carName,
				carLen, carLoad, carNo, citycode, v);
	}

	public PtExtendedService(Context context, String userId, String layName, String user,
							 String pwd, String tel, String registerProvince, String registerCity, int type, String carName, String carLen,
							 String carLoad, String carNo, int citycode) {
		// Inflates the named layout without a parent and uses it as the root view, so that layout
		// must also contain grid_view.
		View v = MRes.inflate(LayoutInflater.from(context), layName, null);
		initService(context, userId, user, pwd, tel, registerProvince, registerCity, type, carName, carLen, carLoad, carNo, citycode, v);
	}

	private void initService(Context context, String userId, String user, String pwd, String tel, String registerProvince,
							 String registerCity, int type, String carName, String carLen, String carLoad, String carNo, int citycode, View v) {
		this.context = context;
		this.userId = userId;
		this.user = user;
		this.pwd = pwd;
		this.tel = tel;
		this.registerProvince = registerProvince;
		this.registerCity = registerCity;
		this.type = type;
		this.carName = carName;
		this.carLen = carLen;
		this.carLoad = carLoad;
		this.carNo = carNo;
		this.view = v;
		// Written to the static field, replacing the value set by any earlier instance.
		PtExtendedService.citycode = citycode;
		// Tiles are added before the adapter is attached, so the first layout pass already has the
		// full list.
		this.initMainId();

		grid_Svr = (GridView) MRes.findViewById(this.view, "grid_view");
		grid_SvrAdapter = new YxdGridViewAdapter(context, GridItems);
		grid_Svr.setAdapter(grid_SvrAdapter);
		grid_Svr.setOnItemClickListener(this);

		// Needs grid_Svr, so it must run after the lookup above.
		changeGridViewColumns();
	}

	/**
	 * Title may carry HTML, which the adapter renders with Html.fromHtml; icon is a drawable
	 * resource id resolved by name.
	 */
	private class GridDataItem {
		public String title;
		public int icon;
		public int id;

		public GridDataItem(String title, int icon, int id) {
			this.title = title;
			this.icon = icon;
			this.id = id;
		}
	}

	/**
	 * Resolves the drawable through the stored context, so context must be set before initMainId
	 * runs, as initService does.
	 */
	private int getDrawableId(String name) {
		return MRes.drawable(context, name);
	}

	public static int getCityCode() {
		return citycode;
	}

	/**
	 * Add order is grid order, while the third argument decides what a tap opens, e.g. the tile at
	 * position 1 maps to PAGE_018 and the freight-insurance tile with icon page_o_003 maps to
	 * PAGE_021.
	 */
	private void initMainId() {
		GridItems.add(new GridDataItem("<font color='red'>三证核查</font>",
		 getDrawableId("page_002"), PAGE_002));
		GridItems.add(new GridDataItem("本地服务", getDrawableId("page_018"),
		 PAGE_018));

		GridItems.add(new GridDataItem("加油服务", getDrawableId("page_004"),
		 PAGE_004));
		GridItems.add(new GridDataItem("轮胎服务", getDrawableId("page_005"),
		 PAGE_005));
		GridItems.add(new GridDataItem("买车卖车", getDrawableId("page_006"),
		 PAGE_006));
		GridItems.add(new GridDataItem("求职招聘", getDrawableId("page_007"),
		 PAGE_007));
		GridItems.add(new GridDataItem("配件维修", getDrawableId("page_009"),
		 PAGE_009));
		GridItems.add(new GridDataItem("停车住宿", getDrawableId("page_010"),
		 PAGE_010));
		GridItems.add(new GridDataItem("场站园区", getDrawableId("page_011"),
		 PAGE_011));
		GridItems.add(new GridDataItem("新闻资讯", getDrawableId("page_012"),
		 PAGE_012));
		GridItems.add(new GridDataItem("法规服务", getDrawableId("page_013"),
		 PAGE_013));
		GridItems.add(new GridDataItem("违章查询", getDrawableId("page_014"),
		 PAGE_014));
		GridItems.add(new GridDataItem("路况信息", getDrawableId("page_015"),
		 PAGE_015));
		GridItems.add(new GridDataItem("天气预报", getDrawableId("page_016"),
		 PAGE_016));
		GridItems.add(new GridDataItem("防骗宝典", getDrawableId("page_017"),
		 PAGE_017));
		GridItems.add(new GridDataItem("货运保险", getDrawableId("page_o_003"),
		 PAGE_021));
		GridItems.add(new GridDataItem("卡友帮", getDrawableId("page_022"),
		 PAGE_022));
		GridItems.add(new GridDataItem("货运金", getDrawableId("page_023"),
		 PAGE_023));
	}

	/**
	 * 获取当前控件的外部界面
	 */
	public View getView() {
		return this.view;
	}

	/**
	 * Aims at about 100dp per column, or 150dp above 480dp: 360dp gives 3 columns, 480dp gives 4,
	 * 600dp gives 4 (600/150), and 481dp drops to 3.
	 */
	public void changeGridViewColumns() {
		int dpW = MCommon.getScreenWidthAsDp(this.context);
		int w = dpW / 100;
		if (dpW > 480)
			w = dpW / 150;
		this.grid_Svr.setNumColumns(w);
	}

	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
		if (position >= 0) {
			// Position indexes GridItems in the same order the adapter shows them; the branch is
			// then chosen by item.id, not by position.
			GridDataItem item = GridItems.get(position);
			if (item != null) {
				switch (item.id) {
				case PAGE_001:// 里程查询
					gotoActivity(ui_MileageQuery.class);
					break;
				// Passes the stored login name and password to the check screen as extras.
				case PAGE_002: {// 三证查询
					Intent intent = new Intent(this.context, ui_IdqMain.class);
					intent.putExtra("user", user);
					intent.putExtra("pwd", pwd);
					this.context.startActivity(intent);
				}
					break;
				case PAGE_004:// 加油服务
					gotoActivity(ui_OilSvr.class);
					break;
				case PAGE_005:// 轮胎服务
					gotoActivity(ui_Tire.class);
					break;
				case PAGE_006:// 买车卖车
					gotoActivity(ui_SellingCars.class);
					break;
				case PAGE_007:// 求职招聘
					gotoActivity(ui_JOB.class);
					break;
				case PAGE_008:// 保险安全
					gotoWebView(
									"http://dxbx.freightinfo.example/mobile/index.asp?u="
											+ user, "保险安全");
					break;
				case PAGE_009:// 配件维修
					// Title and search keywords go as extras; the parking screen below gets only a
					// title, since null extras are skipped.
					gotoActivity(ui_PoiSearch.class, "配件与维修", "汽车维修,汽车配件");
					break;
				case PAGE_010:// 停车住宿
					gotoActivity(ui_PoiParkingAccommodations.class, "停车住宿", null);
					break;
				case PAGE_011:// 场站园区
					gotoActivity(ui_LogisticsPark.class);
					break;
				case PAGE_012:// 新闻资讯
					gotoActivity(ui_News.class);
					break;
				case PAGE_013:// 法规服务
					gotoActivity(ui_Policy.class);
					break;
				case PAGE_014:// 违章查询
					gotoActivity(ui_ViolationQuery.class);
					break;
				case PAGE_015:// 路况信息
					gotoActivity(ui_TMC.class);
					break;
				case PAGE_016:// 天气预报
					gotoActivity(ui_Weather.class);
					break;
				case PAGE_017:// 防骗宝典
					gotoActivity(ui_FPBD.class);
					break;
				case PAGE_018:// 本地服务
					gotoRoomSvr(this.context);
					break;
				case PAGE_019:// 物流网
					gotoWebView("http://m.freightinfo.example/", "全国物流信息网");
					break;
				case PAGE_020:// 其它
					gotoActivity(ui_OtherSvr.class);
					break;
				case PAGE_021:{// 货运保险
					String url = "https://www.zhongbaocloud.com/mobile/home";
					gotoWebView(url,"货运保险");
				}
					break;
				case PAGE_022: {// 卡友帮
					String key = userId;
					// The user name is Base64-encoded from its GB2312 bytes and then URI-encoded,
					// because Base64 output can contain +, / and =, which would otherwise change
					// the query string.
					String name = nortador.frame.common.Base64.StrToBase64(user, "gb2312");
					String u = "http://www.truckclub.example/bx/clientLogin.aspx?target=forum&unikey="
							+ key + "&userName=" + Uri.encode(name);
					gotoWebView(u, "卡友帮");
				}
					break;
				case PAGE_023: // 货运金
				{
					StringBuilder urlbuilder = new StringBuilder();
					// Keeps only the part before the first semicolon, e.g. "a;b" becomes "a"; the
					// result is written back to the field, so later taps start from the trimmed
					// value.
					int index = tel.indexOf(";");
					if (index != -1) {
						tel= tel.substring(0, index);
					}
					// Values are appended as they are, in this fixed parameter order; type goes in
					// as a decimal number.
					urlbuilder.append("http://loan.freightinfo.example/DataInfo.aspx?")
					.append("UserNo=" ).append(user)
					.append("&").append("firstPhone=").append(tel)
					.append("&").append("registrationProvinces=").append(registerProvince)
					.append("&").append("registrationCity=").append(registerCity)
					.append("&").append("customerType=").append(type)
					.append("&").append("firstCarMode=").append(carName)
					.append("&").append("truckLoad=").append(carLoad)
					.append("&").append("carLenth=").append(carLen)
					.append("&").append("carMunber=").append(carNo)
					.append("&").append("uid=").append(userId);
					gotoWebView(urlbuilder.toString(),"货运金即时贷");
				}
					break;
				}

			}
		}
	}

	private void gotoActivity(Class<?> cls) {
		Intent i = new Intent(context, cls);
		startActivity(i);
	}

	/**
	 * Each extra is added only when its value is non-null.
	 */
	private void gotoActivity(Class<?> cls, String title, String poikey) {
		Intent i = new Intent(context, cls);
		if (title != null)
			i.putExtra("title", title);
		if (poikey != null)
			i.putExtra("poikey", poikey);
		startActivity(i);
	}

	/**
	 * The overloads all end in one launcher: a font size of 0 adds no textsize extra, and
	 * ui_WebBrowse is the default target.
	 */
	private void gotoWebView(String url, String title) {
		gotoWebView(url, title, 0);
	}

	private void gotoWebView(String url, String title, int fontsize) {
		gotoWebView(context, url, title, fontsize);
	}

	private static void gotoWebView(Context context, String url, String title,
			int fontsize) {
		gotoWebView(context, url, title, fontsize, ui_WebBrowse.class);
	}

	private static void gotoWebView(Context context, String url, String title,
			int fontsize, Class<?> cls) {
		Intent i = new Intent(context, cls);
		i.putExtra("url", url);
		i.putExtra("title", title);
		// Only positive sizes are passed on.
		if (fontsize > 0)
			i.putExtra("textsize", fontsize);
		context.startActivity(i);
	}

	/**
	 * Raw JSON text mapping city codes to addresses, shared by all instances; once it holds
	 * non-empty text it is not fetched again.
	 */
	private static String roomsvrdata = null;

	/**
	 * With an empty cache it shows a wait dialog and starts the download, with "appadv.data"
	 * handed to Common.initDataFromURL alongside the address. The callback hides the dialog,
	 * stores the result and continues with the static city code. The return below leaves the
	 * lookup to that callback alone.
	 */
	private static void gotoRoomSvr(final Context context) {
		// 数据未加载时先从服务器获取
		if (TextUtils.isEmpty(roomsvrdata)) {
			Common.showWaitDlg(context, "正在加载...");
			Common.initDataFromURL(context,
					"http://client.freightinfo.example/query/appadv.html", "appadv.data",
					null, new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							Common.hideWaitDlg();
							roomsvrdata = (String) sender;
							// If the callback delivers empty text, the next method shows the
							// load-failure hint instead of opening a page.
							gotoRoomSvr(context, citycode);
						}
					});
			return;
		}
		gotoRoomSvr(context, citycode);
	}

	public static void gotoRoomSvr(Context context, int city) {
		// Negative codes end silently with no hint; 0 goes on to the lookup.
		if (city < 0) {
			return;
		}
		if (TextUtils.isEmpty(roomsvrdata)) {
			MCommon.Hint(context, "加载数据失败");
			return;
		}
		try {
			JSONObject json = JSONObject.parseObject(roomsvrdata);
			// Keys are city codes written as decimal strings.
			String url = json.getString(String.valueOf(city));
			// 没有该城市的地址时使用默认地址
			if (TextUtils.isEmpty(url)) {
				// Falls back to the entry under key 88888 with the city appended as cid, e.g. city
				// 101 with no entry of its own opens that address plus ?cid=101.
				url = String.valueOf(json.getString(String.valueOf(88888)))
						+ "?cid=" + String.valueOf(city);
			}
			// NORMAL's ordinal is positive, so the textsize extra is always set here, and the page
			// opens in ui_RoomSvr instead of the default browser.
			gotoWebView(context, url, "本地服务 - " + YDTCity.getCityName(city),
					WebSettings.TextSize.NORMAL.ordinal(), ui_RoomSvr.class);
		} catch (Exception e) {
			// Malformed JSON, or any other failure from parsing to launch, is reported as a server
			// data error.
			e.printStackTrace();
			MCommon.Hint(context, "服务器返回数据异常");
		}
	}

	/**
	 * Shows each GridDataItem as a text-and-icon cell from the ui_svr_gridview_item layout,
	 * reading the list it was given by reference.
	 */
	public static class YxdGridViewAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		/**
		 * 数据表
		 */
		private List<GridDataItem> data;

		public Context context = null;

		public static class Holder {
			public TextView tv = null;
			public ImageView img = null;
		}

		public YxdGridViewAdapter(Context context, List<GridDataItem> list) {
			data = list;
			this.context = context;

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int index) {
			// Returns the position itself rather than the entry; onItemClick reads GridItems
			// directly instead.
			return index;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View mainView = convertView;
			Holder holder;
			// Inflates the cell and stores its two child views in a Holder tag only for new cells;
			// recycled cells reuse that tag, so every cell must come from this layout.
			if (mainView == null) {
				mainView = MRes.inflate(inflater,
						"ui_svr_gridview_item", null);
				holder = new Holder();
				holder.tv = (TextView) MRes.findViewById(mainView,
						"gridview_text");
				holder.img = (ImageView) MRes.findViewById(mainView,
						"gridview_img");
				mainView.setTag(holder);
			} else {
				holder = (Holder) mainView.getTag();
			}

			GridDataItem item = (GridDataItem) data.get(index);
			// fromHtml lets tagged titles, such as the red-font tile, render with their colour.
			holder.tv.setText(Html.fromHtml(item.title));
			holder.img.setImageResource(item.icon);

			return mainView;
		}
	}

	private void startActivity(Intent it) {
		context.startActivity(it);
	}
}
