/*
 * Main menu screen: a grid of five entries, each opening a check screen, and a header showing two
 * point balances that can be refreshed by tapping it. The class also serves as a static gateway
 * for requests. Each static helper fills a PtIdqManager request object with its arguments and
 * callback, then passes it to Execute, which submits it through the shared IdqExec. That executor
 * is created in onCreate, so these helpers depend on onCreate having run. On start, a login
 * request fetches the points when PtIdqManager.isWantInitSite() is true; otherwise the stored
 * values are shown at once.
 */
package nortador.idq;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdExecuteObj;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;

public class ui_IdqMain extends YxdActivity {
	private GridView gridView_main; // 网格显示
	/**
	 * The order matches both the switch in onItemClick and imgId: position n opens the nth screen
	 * and shows the nth image.
	 */
	private static final String[] data = new String[] { "身份证核查", "行驶证核查", "驾驶证核查", "行驶证核查结果", "驾驶证核查结果" };// 加载数据
	private YxdGridViewAdapter gridadapter_main;
	private int[] imgId = null;
	/**
	 * A static executor shared by all request helpers; each onCreate replaces it with one bound to
	 * the newest activity.
	 */
	private static IdqExec exec = null;
	/**
	 * Balances displayed by updatePoint; this class only reads them.
	 */
	public static int tvPoints = 0;
	public static int tvPoints2 = 0;
	/**
	 * Copied from the launching intent's "user" and "pwd" extras into static fields, readable
	 * without an instance.
	 */
	public static String username;
	public static String password;

	@Override
	public int getContentView() {
		return MRes.getIdByName(this, "layout", "ui_idq_main");
	}

	private void updatePoint() {

		// The header is optional; its listener is set again on every update, and a tap starts a
		// new point fetch.
		TextView txtUserInfo = (TextView) this.findViewById(MRes.getIdByName(this, "id", "txtUserInfo"));
		if (txtUserInfo != null) {
			txtUserInfo.setText(String.format("普通账户: %d点　核查账户: %d点", tvPoints, tvPoints2));
			txtUserInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPoint();
				}
			});
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the column count for the new screen width.
		changeGridViewColumns();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = this.getIntent();
		username = i.getStringExtra("user");
		password = i.getStringExtra("pwd");

		// Must exist before getPoint below, because IDQLogin submits through Execute, which uses
		// exec.
		exec = new IdqExec(this);
		// One drawable per entry in data, matched by position.
		imgId = new int[] { MRes.getIdByName(this, "drawable", "idp_page_01"), MRes.getIdByName(this, "drawable", "idp_page_02"),
				MRes.getIdByName(this, "drawable", "idp_page_03"), MRes.getIdByName(this, "drawable", "idp_page_04"),
				MRes.getIdByName(this, "drawable", "idp_page_04") };

		// 主页gridview
		gridView_main = (GridView) this.findViewById(MRes.getIdByName(this, "id", "grid_view"));
		gridadapter_main = new YxdGridViewAdapter(this, data, imgId);
		gridView_main.setAdapter(gridadapter_main);

		// Sets the columns once here; onConfigurationChanged sets them again.
		changeGridViewColumns();

		gridView_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside 0 to 4 do nothing.
				switch (position) {
				case 0:
					Intent intent = new Intent(ui_IdqMain.this, ui_Check_IDCard.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(ui_IdqMain.this, ui_Check_XSZ.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(ui_IdqMain.this, ui_Check_JSZ.class);
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(ui_IdqMain.this, ui_Check_XSZ_Result.class);
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(ui_IdqMain.this, ui_Check_JSZ_Result.class);
					startActivity(intent);
					break;
				}
			}
		});

		if (PtIdqManager.isWantInitSite()) {
			getPoint();
		} else {
			updatePoint();
		}
	}

	/**
	 * True while a login request is running and cleared in its completion callback, so taps during
	 * a fetch are ignored.
	 */
	private boolean isGetPointing = false;

	private void getPoint() {
		if (!isGetPointing) {
			isGetPointing = true;
			showWaitDlg("正在获取你的核查点数...");
			IDQLogin(new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					isGetPointing = false;
					hideWaitDlg();
					updatePoint();
				}
			});
		}
	}

	/**
	 * Uses 160 dp per column, or 220 dp once the width exceeds 480 dp; e.g. 360 gives 2, 480 gives
	 * 3, 600 gives 2, and 720 gives 3.
	 */
	public void changeGridViewColumns() {
		int dpW = MCommon.getScreenWidthAsDp(this);
		int w = dpW / 160;
		if (dpW > 480)
			w = dpW / 220;
		gridView_main.setNumColumns(w);
	}

	/**
	 * The single submission point for every request helper; it passes 0 as the last argument.
	 */
	public static void Execute(YxdExecuteObj execObj) {
		YxdExecBase.ExecuteRequest(exec, execObj, 0);
	}

	/**
	 * When the login request completes, callBack is run through OnComplete.
	 */
	public void IDQLogin(INotifyEvent callBack) {
		PtIdqManager.PtIdqExecLogin execObj = new PtIdqManager.PtIdqExecLogin();
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static final class JSZInfoRec {
		public String state; // 核查状态
		public String name; // 证件主名称
		public String cdate; // 初领日期
		public String idate; // 准驾车型发证日期
		public String fzjg;
		public String yxq; // 有效期限
		public String dano; // 档案编号
		public String zjcx; // 准驾车型
		public String diqu; // 地区
		public String idcard; // 身份证号
		/**
		 * Here the photo is a String, while IDCardRec carries it as a Bitmap that ui_IDCardInfo
		 * displays and saves directly.
		 */
		public String icon; // 照片数据
	}

	public static final class XSZInfoRec {
		public String chepai; // 车牌号码
		public String sdate; // 初登日期
		public String color; // 车身颜色
		public String xinghao; // 车辆型号
		public String idate; // 发证日期
		public String ndate; // 检验有效期
		public String chezu; // 车主姓名
		public String cdate;
	}

	public static final class IDCardRec {
		public String id;// 身份证号
		public String name;// 姓名
		public String xb;// 性别
		public String birthday;// 出生年月
		public String addr;// 地址
		public Bitmap icon;// 照片
	}

	/**
	 * Every helper below follows the same pattern: create the request object, copy the arguments,
	 * set OnComplete to the callback, and submit through Execute. None of them returns a result
	 * directly.
	 */
	public static void CheckXSZ(String CarNo, String CarType, String CJY4B, String FDJY, INotifyEvent callBack) {
		PtIdqManager.PtCheckXSZ execObj = new PtIdqManager.PtCheckXSZ();
		execObj.CarNo = CarNo;
		execObj.CarType = CarType;
		execObj.CJY4B = CJY4B;
		execObj.FDJY = FDJY;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void RefreshCheckXSZResult(int flag, INotifyEvent callBack) {
		PtIdqManager.PtCheckRefreshXSZ execObj = new PtIdqManager.PtCheckRefreshXSZ();
		execObj.flag = flag;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void GetCheckXSZResultInfo(String id, String name, INotifyEvent callBack) {
		PtIdqManager.PtCheckGetXSZInfo execObj = new PtIdqManager.PtCheckGetXSZInfo();
		execObj.id = id;
		execObj.name = name;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void DeleteWaitCheckXSZ(String id, INotifyEvent callBack) {
		PtIdqManager.PtDeleteWaitCheckXSZ execObj = new PtIdqManager.PtDeleteWaitCheckXSZ();
		execObj.id = id;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void CheckIDCard(String IDCard, String Name, INotifyEvent callBack) {
		PtIdqManager.PtCheckIDCard execObj = new PtIdqManager.PtCheckIDCard();
		execObj.IDCard = IDCard;
		execObj.Name = Name;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void CheckJSZ(int code, String IDCard, String Name, INotifyEvent callBack) {
		PtIdqManager.PtCheckJSZ execObj = new PtIdqManager.PtCheckJSZ();
		execObj.IDCard = IDCard;
		execObj.Name = Name;
		execObj.code = code;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void RefreshCheckJSZResult(int flag, INotifyEvent callBack) {
		PtIdqManager.PtCheckRefreshJSZ execObj = new PtIdqManager.PtCheckRefreshJSZ();
		execObj.flag = flag;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void GetCheckJSZResultInfo(String id, String name, INotifyEvent callBack) {
		PtIdqManager.PtCheckGetJSZInfo execObj = new PtIdqManager.PtCheckGetJSZInfo();
		execObj.id = id;
		execObj.name = name;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	public static void DeleteWaitCheckJSZ(String id, INotifyEvent callBack) {
		PtIdqManager.PtDeleteWaitCheckJSZ execObj = new PtIdqManager.PtDeleteWaitCheckJSZ();
		execObj.id = id;
		execObj.OnComplete = callBack;
		Execute(execObj);
	}

	/**
	 * Clear does nothing, and DoError returns null for any failed request object.
	 */
	private static class IdqExec extends YxdExecBase {
		/**
		 * @param context
		 *            指定上下文
		 */
		public IdqExec(Context context) {
			super(context);
		}

		@Override
		public void Clear() {
		}

		@Override
		protected YxdExecuteObj DoError(YxdExecuteObj obj) {
			return null;
		}
	}

	public static class YxdGridViewAdapter extends BaseAdapter {
		private String[] data = null;
		private int[] imgId = null;
		public Context context = null;
		private LayoutInflater inflater = null;
		private int main_gridview_item = 0;
		private int gridview_text;
		private int gridview_img;

		/**
		 * 初始化数据
		 * 
		 * @param context
		 *            上下文
		 * @param data
		 *            按钮显示文字
		 * @param imgId
		 *            按钮图片资源ID
		 */
		public YxdGridViewAdapter(Context context, String[] data, int[] imgId) {
			this.data = data;
			this.imgId = imgId;
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			main_gridview_item = MRes.getIdByName(context, "layout", "ui_svr_gridview_item");
			gridview_text = MRes.getIdByName(context, "id", "gridview_text");
			gridview_img = MRes.getIdByName(context, "id", "gridview_img");
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the label.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Views are inflated only when none is recycled; a recycled view reuses the Holder in
			// its tag.
			if (convertView == null) {
				convertView = inflater.inflate(main_gridview_item, null);
				holder = new Holder();
				holder.tv = (TextView) convertView.findViewById(gridview_text);
				holder.img = (ImageView) convertView.findViewById(gridview_img);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Labels pass through Html.fromHtml, so markup in data is rendered rather than shown
			// as text.
			holder.tv.setText(Html.fromHtml(data[position]));
			// imgId must have at least as many entries as data, or this index throws.
			holder.img.setImageResource(imgId[position]);
			return convertView;
		}

		public static class Holder {
			public TextView tv = null;
			public ImageView img = null;
		}
	}
}
