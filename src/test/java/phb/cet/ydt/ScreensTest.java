package phb.cet.ydt;

import static testsupport.AppHost.text;
import static testsupport.AppHost.rows;
import static testsupport.AppHost.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcMsgHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONObject;

import nortador.ui.YxdSelectCity;
import phb.cet.ydt.data.LocationItem;
import phb.cet.ydt.data.OptionData;
import phb.cet.ydt.message.SearchItem;
import phb.cet.ydt.utils.MpcService;
import phb.data.SelectCity;
import testsupport.AppHost;
import testsupport.SecondApp;

/**
 * Each screen of phb.cet.ydt opens as the app opens it (from the tiles of ui_Main, or from the
 * screen before it) and shows what its onCreate fills in; the driver driver01 is in Zhengzhou.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppHost host;

	@Before
	public void logIn() throws Exception {
		AppHost.locatePhone(34.7466, 113.6254);
		host = new AppHost();
		host.loginAs("driver01", "123456");
	}

	/**
	 * The app's services end with the test, and the user leaves the feed (back ends its refresh
	 * timer): each test has an Application of its own, and a service or timer left running would
	 * hand the old one to the app's statics (e.g. the MPC task's context).
	 */
	@After
	public void stopServices() {
		Activity feed = host.find(ui_YDT_Message.class);
		if (feed != null)
			feed.onBackPressed();
		for (Service s : host.services)
			s.onDestroy();
	}

	@Test
	public void messageListsTheCargoFromMyCityThenTheNearby() throws Exception {
		Activity a = host.tap(R.id.lay_HuoYuan, ui_YDT_Message.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		host.runUntilRows(list, 7);
		assertEquals("郑州市", text(a, R.id.from_view));
		assertEquals("目的地", text(a, R.id.to_view));
		assertEquals("货物车辆", text(a, R.id.condition_view));
		// the routes of the rows; the nearby places' messages follow a separator row
		List<String> routes = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
			TextView route = (TextView) row.findViewById(R.id.item_search_location);
			routes.add((route != null ? route : (TextView) row).getText().toString());
		}
		assertEquals("[郑州市 → 北京市朝阳区, 郑州市金水区 → 上海市浦东新区, 郑州市中牟县 → 广州市天河区, "
				+ "郑州市中原区 → 贵阳市南明区, 以下是周边地区的信息, 洛阳市 → 北京市, 许昌市魏都区 → 石家庄市]", routes.toString());
		// the 车源 side lists the car messages from here that the server recommends
		ListView cars = (ListView) a.findViewById(R.id.recommend_listview);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < cars.getAdapter().getCount(); i++) {
			SearchItem car = (SearchItem) cars.getAdapter().getItem(i);
			assertEquals(SearchItem.SOURCE_CAR, car.cat);
			ids.add(car.id);
		}
		assertTrue(ids.toString(), ids.containsAll(Arrays.asList(880101L, 880102L)));
	}

	/** Taps the cell named name of a grid of the place picker. */
	private static void pickPlace(GridView grid, String name) {
		Object a = grid.getAdapter();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			String n = item instanceof LocationItem ? ((LocationItem) item).name
					: a instanceof SelectCity.GridViewAdapter ? ((SelectCity.GridViewAdapter) a).getdata(i)
					: a instanceof YxdSelectCity.YxdGridViewAdapter ? ((YxdSelectCity.YxdGridViewAdapter) a).getdata(i)
					: MpcService.locIdToName2((Integer) item);
			if (name.equals(n)) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not in the picker");
	}

	/** Runs until the dialog on top has the title. */
	private Dialog dialogTitled(String title) throws Exception {
		for (int i = 0; i < 50; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView t = d == null ? null : (TextView) d.findViewById(R.id.tvTitle);
			if (t != null && t.getText().toString().startsWith(title))
				return d;
			host.run(100, null);
		}
		throw new AssertionError("no dialog " + title);
	}

	@Test
	public void messagePopupShowsTheContactAndTheDataOfARelayedPublisher() throws Exception {
		Activity a = host.tap(R.id.lay_HuoYuan, ui_YDT_Message.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		host.runUntilRows(list, 7);
		// origin 青岛 instead of 郑州, through the place picker
		a.findViewById(R.id.from_layout).performClick();
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		GridView places = (GridView) picker.findViewById(R.id.can_select_view);
		pickPlace(places, "山东");
		pickPlace(places, "青岛市");
		pickPlace(places, "全青岛市");
		pickPlace((GridView) picker.findViewById(R.id.selected_view), "郑州市");
		picker.findViewById(R.id.ok_view).performClick();
		for (int i = 0; i < 50 && !(rows(list) == 1 && cell(list, 0, R.id.item_search_location).startsWith("青岛")); i++)
			host.run(100, null);
		assertEquals("青岛市", text(a, R.id.from_view));
		assertEquals("青岛市 → 郑州市", cell(list, 0, R.id.item_search_location));
		// the message's contact comes with the popup
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Dialog popup = dialogTitled("货源");
		assertEquals("0532-55503333", ((TextView) popup.findViewById(R.id.tvTel)).getText().toString());
		// a relayed Qingdao publisher's data comes from the user-info service, through the app server
		popup.findViewById(R.id.btnNeutral).performClick();
		Dialog info = dialogTitled("用户资料");
		String data = ((TextView) info.findViewById(R.id.tvMsg)).getText().toString();
		assertTrue(data, data.contains("孙立") && data.contains("青岛港联物流有限公司"));
	}

	/** Picks province and city in the place picker (SelectCity, YxdSelectCity) inside parent. */
	private void pickCity(View parent, String province, String city) throws Exception {
		CheckBox provinces = (CheckBox) parent.findViewById(R.id.chkbtn_province);
		if (!provinces.isChecked())
			provinces.performClick();
		GridView grid = (GridView) parent.findViewById(R.id.grid_view);
		pickPlace(grid, province);
		pickPlace(grid, city);
	}

	/** Picks the city in the ui_SelCity that button of the screen on top opens, back on that screen. */
	private void selCity(int button, String province, String city) throws Exception {
		Activity p = host.top();
		pickCity(host.tap(button, phb.cet.ui_SelCity.class).getWindow().getDecorView(), province, city);
		host.tap(R.id.btnSubmit, p.getClass());
	}

	/** The cargo form of shipper01, filled: 20 吨 of 普货 from Guangzhou to city, with remark. */
	private Activity cargoForm(String province, String city, String remark) throws Exception {
		host.loginAs("shipper01", "654321");
		Activity p = host.tap(R.id.lay_FaBuHY, ui_YDT_PutMsg.class);
		selCity(R.id.btnFrom, "广东", "广州市");
		selCity(R.id.btnTo, province, city);
		assertEquals("广东-广州市 → " + province + "-" + city, text(p, R.id.btnFrom) + " → " + text(p, R.id.btnTo));
		((EditText) p.findViewById(R.id.edtNeedNum)).setText("20");
		((EditText) p.findViewById(R.id.edtComment)).setText(remark);
		return p;
	}

	/** Searches key in the single search on top and runs until ui_YDT_Main lists what it finds. */
	private ListView singleSearch(String key) throws Exception {
		((EditText) host.top().findViewById(R.id.edtKey)).setText(key);
		ListView list = (ListView) host.tap(R.id.btnSubmit, ui_YDT_Main.class).findViewById(R.id.listview);
		host.runUntilRows(list, 1);
		return list;
	}

	@Test
	public void cargoPublishedByAShipperIsFoundByADriversSingleSearch() throws Exception {
		Activity p = cargoForm("河南", "郑州市", "木箱包装");
		publishOnce(p).findViewById(R.id.btnNegative).performClick();    // 完成
		host.run(300, null);
		// a driver searches from there
		host.loginAs("driver01", "123456");
		Activity s = host.tap(R.id.lay_SFind, ui_YDT_SingleSearch.class);
		assertEquals("出发地: 郑州市", text(s, R.id.btnFrom));
		s.findViewById(R.id.btnFrom).performClick();
		pickCity(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "广东", "广州市");
		assertEquals("出发地: 广东广州市", text(s, R.id.btnFrom));
		ListView list = singleSearch("木箱");
		assertEquals(1, rows(list));
		assertEquals("广东省广州市->河南省郑州市,普货20吨，木箱包装", cell(list, 0, R.id.msg));
		assertEquals("货源", cell(list, 0, R.id.cat));
	}

	@Test
	public void mainListsWhatTheSingleSearchFinds() throws Exception {
		host.tap(R.id.lay_SFind, ui_YDT_SingleSearch.class);
		ListView list = singleSearch("北京");
		Activity a = host.top();
		assertEquals(1, rows(list));
		assertEquals("河南省郑州市->北京市朝阳区,普货18吨，求9.6米平板车，运费4500元，马上装车", cell(list, 0, R.id.msg));
		assertEquals("货源", cell(list, 0, R.id.cat));
		assertEquals("已加载1条(~1)", text(a, R.id.tvCount));
	}

	/** Adds a destination through the city picker: its province, then its city unless the picker fills in a province's one city, then OK. */
	private void addTo(Activity a, String... places) throws Exception {
		a.findViewById(R.id.btnAddTo).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		for (String place : places)
			pickPlace((GridView) d.findViewById(R.id.grid_view), place);
		d.findViewById(R.id.msg_btnOk).performClick();
	}

	@Test
	public void singleSearchNewRefusesItsOriginAndFindsTheMessagesToBeijingAndShanghai() throws Exception {
		Activity a = host.tap(R.id.lay_BFind, ui_YDT_SingleSearch_New.class);
		assertEquals("河南郑州市", text(a, R.id.tvForm));
		addTo(a, "河南", "郑州市");
		assertEquals("达到不能和起点相同", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.tvTo));
		addTo(a, "北京");
		addTo(a, "上海");
		assertEquals("北京市,上海市", text(a, R.id.tvTo));
		Activity m = host.tap(a, R.id.btnSubmit, ui_YDT_Main.class);
		ListView list = (ListView) m.findViewById(R.id.listview);
		host.runUntilRows(list, 2);
		assertEquals(2, rows(list));
		assertTrue(cell(list, 0, R.id.msg).startsWith("河南省郑州市->北京市朝阳区,"));
		assertTrue(cell(list, 1, R.id.msg).startsWith("河南省郑州市金水区->上海市浦东新区,"));
	}

	/** The visibility of the new-messages mark of the first line of the list. */
	private static int newMark(ListView lines) {
		return lines.getAdapter().getView(0, null, lines).findViewById(R.id.newMsg).getVisibility();
	}

	@Test
	public void customMainWatchesANewLineAndLineMsgReadsItsMessages() throws Exception {
		// without a line yet, 智能配货 asks a shipper for one: cars from here to Shijiazhuang
		host.loginAs("shipper01", "654321");
		Activity l = host.tap(R.id.lay_PeiHuo, phb.cet.ui_SelLine.class);
		l.findViewById(R.id.tvLineType).performClick();
		host.pickItem(0);    // 车源
		pickCity(l.findViewById(R.id.layTo), "河北", "石家庄市");
		Activity c = host.tap(l, R.id.btnSubmit, ui_YDT_CustomMain.class);
		ListView lines = (ListView) c.findViewById(R.id.listview);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("郑州市 → 石家庄市 (车源)", cell(lines, 0, R.id.from) + " → " + cell(lines, 0, R.id.to) + " (" + cell(lines, 0, R.id.cat) + ")");
		// once started, the server's count of the line's messages marks it new
		c.findViewById(R.id.btnStart).performClick();
		for (int i = 0; i < 150 && newMark(lines) != View.VISIBLE; i++)
			host.run(100, null);
		assertEquals(View.VISIBLE, newMark(lines));
		// the line's messages
		lines.performItemClick(null, 0, 0);
		Activity a = host.run(10000, ui_YDT_LineMsg.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		host.runUntilRows(list, 1);
		assertEquals("郑州市 - 石家庄市", text(a, R.id.tvName));
		assertEquals(1, rows(list));
		assertEquals("河南省郑州市->北京市,河北省石家庄市,9.6米平板车，载重18吨，求货", cell(list, 0, R.id.msg));
		// back on the lines, the line is read; the shipper stops watching them
		host.tap(a, R.id.btnBack, ui_YDT_CustomMain.class).findViewById(R.id.btnStop).performClick();
		assertEquals(View.GONE, newMark(lines));
	}

	/** Submits the form on top once (no repeats) and runs until the app says 发布成功. */
	private Dialog publishOnce(Activity form) throws Exception {
		form.findViewById(R.id.btnSubmit).performClick();
		host.pickItem(0);    // 发布1次，不重发
		return dialogTitled("发布成功");
	}

	@Test
	public void carPublishedByADriverIsRecommendedInAShippersFeed() throws Exception {
		Activity p = host.tap(R.id.lay_FaBuCY, ui_YDT_PutMsg.class);
		host.run(1000, null);
		// the form comes filled from my car and where I am
		assertEquals("河南-郑州市", text(p, R.id.btnFrom));
		assertEquals("河南 - 郑州市", text(p, R.id.tvPut));
		((EditText) p.findViewById(R.id.edtComment)).setText("今天空车回程");
		publishOnce(p).findViewById(R.id.btnNegative).performClick();    // 完成
		host.run(300, null);
		// a shipper in Zhengzhou finds the car among the cars his feed recommends
		host.loginAs("shipper01", "654321");
		Activity a = host.tap(R.id.lay_HuoYuan, ui_YDT_Message.class);
		a.findViewById(R.id.btnCars).performClick();
		ListView cars = (ListView) a.findViewById(R.id.recommend_listview);
		for (int i = 0; i < 50 && cars.getAdapter().getCount() == 0; i++)
			host.run(100, null);
		SearchItem car = (SearchItem) cars.getAdapter().getItem(0);
		assertEquals("河南省郑州市->全国,9.6米平板车，载重18吨，求货，今天空车回程", car.content);
		assertEquals(View.VISIBLE, cars.getVisibility());
	}

	/** Runs until row 0 of the list shows state. */
	private void runUntilState(ListView list, String state) throws Exception {
		for (int i = 0; i < 50 && !(rows(list) > 0 && state.equals(cell(list, 0, R.id.state))); i++)
			host.run(100, null);
		assertEquals(state, cell(list, 0, R.id.state));
	}

	/** The server's id of the first message of the history list. */
	private static long firstId(ListView list) {
		return ((MpcMsgHistory.UserNewMsgItem) list.getAdapter().getItem(list.getHeaderViewsCount())).id;
	}

	/** The state of message id as the server answers its contact (-1: gone). */
	private static int serverState(long id) {
		com.alibaba.fastjson.JSONObject r = com.alibaba.fastjson.JSON.parseObject(com.cyderia.mpc.MpClnt.MsgGetExInfo(id, ""));
		return r.getIntValue("success") == 1 ? r.getIntValue("state") : -1;
	}

	@Test
	public void putMsgHistoryDealsResendsAndDeletesWhatIPublished() throws Exception {
		Activity p = cargoForm("贵州", "贵阳市", "整车配送");
		publishOnce(p).findViewById(R.id.btnPositive).performClick();    // 继续发布
		Activity a = host.tap(R.id.btnHistory, ui_YDT_PutMsg_History.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals("历史记录 - 货源", text(a, R.id.tvName));
		assertEquals(1, rows(list));
		assertEquals("广东省广州市->贵州省贵阳市,普货20吨，整车配送", cell(list, 0, R.id.msg));
		assertEquals("正常", cell(list, 0, R.id.state));
		long first = firstId(list);
		assertEquals(0, serverState(first));
		// deal
		a.findViewById(R.id.btnEdit).performClick();
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		a.findViewById(R.id.btnDeal).performClick();
		runUntilState(list, "已成交");
		assertEquals(1, serverState(first));
		// resend: the server takes it as a new message
		a.findViewById(R.id.btnReSend).performClick();
		host.pickItem(0);
		runUntilState(list, "正常");
		long again = firstId(list);
		assertTrue(again > first);
		assertEquals(0, serverState(again));
		// delete
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		a.findViewById(R.id.btnDelete).performClick();
		for (int i = 0; i < 50 && rows(list) > 0; i++)
			host.run(100, null);
		assertEquals(0, rows(list));
		assertEquals(-1, serverState(again));
	}

	@Test
	public void putMsgHistoryKeepsOneRowForACarMessageEditedFromIt() throws Exception {
		Activity p = host.tap(R.id.lay_FaBuCY, ui_YDT_PutMsg.class);
		host.run(1000, null);
		((EditText) p.findViewById(R.id.edtComment)).setText("今天空车回程");
		publishOnce(p).findViewById(R.id.btnPositive).performClick();    // 继续发布
		ListView list = (ListView) host.tap(R.id.btnHistory, ui_YDT_PutMsg_History.class).findViewById(R.id.listview);
		assertEquals(1, rows(list));
		// the row opens the form with the message; it goes out again with a new remark
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Activity e = host.run(10000, ui_YDT_PutMsg.class);
		((EditText) e.findViewById(R.id.edtComment)).setText("明天空车回程");
		publishOnce(e).findViewById(R.id.btnPositive).performClick();    // 继续发布
		list = (ListView) host.tap(R.id.btnHistory, ui_YDT_PutMsg_History.class).findViewById(R.id.listview);
		assertEquals(1, rows(list));
		assertTrue(cell(list, 0, R.id.msg), cell(list, 0, R.id.msg).endsWith("明天空车回程"));
	}

	@Test
	public void twoAppsPublishResendAndDeleteTheirOwnMessages() throws Exception {
		// Two apps at once: this one (driver01) and the app of another phone (shipper01), which
		// logs in after it. A second app is a second client of the native stand-in with its own
		// session, so it runs as a process of its own: a second JVM that makes the MPC calls of
		// the app's message tasks through the native stand-in (testsupport.SecondApp).
		SecondApp shipper = new SecondApp("shipper01", "654321");
		try {
			assertEquals(1, shipper.login.getIntValue("success"));
			Activity p = host.tap(R.id.lay_FaBuCY, ui_YDT_PutMsg.class);
			host.run(1000, null);
			publishOnce(p).findViewById(R.id.btnPositive).performClick();    // 继续发布
			JSONObject goods = shipper.call("goods");
			assertEquals(goods.toString(), 1, goods.getIntValue("success"));
			Activity a = host.tap(R.id.btnHistory, ui_YDT_PutMsg_History.class);
			ListView list = (ListView) a.findViewById(R.id.listview);
			long car = firstId(list);
			// the car message is driver01's, not shipper01's
			assertEquals(0, shipper.call("change " + car + " 2").getIntValue("success"));
			assertEquals(0, serverState(car));

			a.findViewById(R.id.btnEdit).performClick();
			list.performItemClick(null, list.getHeaderViewsCount(), 0);
			a.findViewById(R.id.btnReSend).performClick();
			host.pickItem(0);    // 发布1次，不重发
			for (int i = 0; i < 50 && firstId(list) == car; i++)
				host.run(100, null);
			assertEquals(0, serverState(firstId(list)));
			JSONObject again = shipper.call("goods");
			assertEquals(again.toString(), 1, again.getIntValue("success"));

			list.performItemClick(null, list.getHeaderViewsCount(), 0);
			a.findViewById(R.id.btnDelete).performClick();
			for (int i = 0; i < 50 && rows(list) > 0; i++)
				host.run(100, null);
			assertEquals(0, rows(list));
			assertEquals(1, shipper.call("change " + again.getLongValue("id") + " 2").getIntValue("success"));
		} finally {
			shipper.close();
		}
	}

	/** Taps the view under root that shows text. */
	private static boolean tapText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root.performClick();
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				if (tapText(((android.view.ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	/** The goods grid of the condition picker, opened from screen m. */
	private GridView goodsPicker(Activity m) throws Exception {
		m.findViewById(R.id.condition_layout).performClick();
		host.run(300, null);
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return (GridView) picker.findViewById(R.id.can_select_view);
	}

	@Test
	public void goodManagerKeepsACustomGoods() throws Exception {
		Activity m = host.tap(R.id.lay_HuoYuan, ui_YDT_Message.class);
		// the last goods of the condition picker is 自定义
		GridView goods = goodsPicker(m);
		goods.performItemClick(null, goods.getAdapter().getCount() - 1, 0);
		Activity a = host.run(10000, ui_YDT_Good_Manager.class);
		GridView chosen = (GridView) a.findViewById(R.id.goods_manager_selected);
		for (int i = 0; i < 50 && chosen.getAdapter().getCount() == 0; i++)
			host.run(100, null);    // the goods load in the background
		assertEquals(OptionData.GOODS.length, chosen.getAdapter().getCount());
		// at most 43 goods are chosen: two of the 44 go back first
		chosen.performItemClick(null, 0, 0);
		chosen.performItemClick(null, 0, 0);
		((EditText) a.findViewById(R.id.goods_manager_define)).setText("红木");
		assertTrue(tapText(a.getWindow().getDecorView(), "添加"));
		assertEquals(OptionData.GOODS.length - 1, chosen.getAdapter().getCount());
		assertTrue(tapText(a.getWindow().getDecorView(), "保存"));
		assertEquals(m, host.run(10000, ui_YDT_Message.class));
		// the picker now offers it first
		assertEquals("红木", goodsPicker(m).getAdapter().getItem(0));
	}
}
