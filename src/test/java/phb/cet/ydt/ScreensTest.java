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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;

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

import phb.cet.ydt.data.LocationItem;
import phb.cet.ydt.data.OptionData;
import phb.cet.ydt.message.SearchItem;
import phb.cet.ydt.utils.MpcService;
import phb.data.CargoLines;
import phb.data.PtConfig;
import phb.data.PtUser;
import testsupport.AppHost;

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
	 * The app's services end with the test: each test has an Application of its own, and a service
	 * left running would hand the old one to the app's statics (e.g. the MPC task's context).
	 */
	@After
	public void stopServices() {
		for (Service s : host.services)
			s.onDestroy();
	}

	/** Taps item which of the list dialog on top. */
	private void pickItem(int which) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView items = (ListView) d.findViewById(R.id.lstView);
		items.performItemClick(items.getChildAt(which), which, which);
		host.run(300, null);
	}

	/** A subscribed line 郑州 -> 北京 (cargo), as ui_SelLine hands it to ui_YDT_CustomMain. */
	private void subscribeLine() {
		CargoLines.Add(410100, 110000, 2);
		CargoLines.Save(PtConfig.Config.AutoCargo, PtUser.User.getUserName());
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
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			String n = item instanceof LocationItem ? ((LocationItem) item).name : MpcService.locIdToName2((Integer) item);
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

	@Test
	public void singleSearchStartsFromMyCity() throws Exception {
		Activity a = host.tap(R.id.lay_SFind, ui_YDT_SingleSearch.class);
		assertEquals("出发地: 郑州市", text(a, R.id.btnFrom));
	}

	@Test
	public void mainListsWhatTheSingleSearchFinds() throws Exception {
		Activity s = host.tap(R.id.lay_SFind, ui_YDT_SingleSearch.class);
		((EditText) s.findViewById(R.id.edtKey)).setText("北京");
		Activity a = host.tap(R.id.btnSubmit, ui_YDT_Main.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		host.runUntilRows(list, 1);
		assertEquals(1, rows(list));
		assertEquals("河南省郑州市->北京市朝阳区,普货18吨，求9.6米平板车，运费4500元，马上装车", cell(list, 0, R.id.msg));
		assertEquals("货源", cell(list, 0, R.id.cat));
		assertEquals("已加载1条(~1)", text(a, R.id.tvCount));
	}

	/** Adds a destination through the city picker: its province, whose one city the picker fills in, then OK. */
	private void addTo(Activity a, String province) throws Exception {
		a.findViewById(R.id.btnAddTo).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) d.findViewById(R.id.grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (province.equals(text(grid.getAdapter().getView(i, null, grid), R.id.gridview_text)))
				grid.performItemClick(null, i, i);
		d.findViewById(R.id.msg_btnOk).performClick();
	}

	@Test
	public void singleSearchNewFindsTheMessagesToBeijingAndShanghai() throws Exception {
		Activity a = host.tap(R.id.lay_BFind, ui_YDT_SingleSearch_New.class);
		assertEquals("河南郑州市", text(a, R.id.tvForm));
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

	@Test
	public void customMainShowsMySubscribedLine() throws Exception {
		subscribeLine();
		Activity a = host.tap(R.id.lay_PeiHuo, ui_YDT_CustomMain.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layFirst).getVisibility());
		assertEquals("13000000011", text(a, R.id.tvPhone));
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("郑州市 → 北京 (货源)", cell(list, 0, R.id.from) + " → " + cell(list, 0, R.id.to) + " (" + cell(list, 0, R.id.cat) + ")");
	}

	@Test
	public void lineMsgListsTheMessagesOfTheLine() throws Exception {
		subscribeLine();
		Activity c = host.tap(R.id.lay_PeiHuo, ui_YDT_CustomMain.class);
		ListView lines = (ListView) c.findViewById(R.id.listview);
		lines.performItemClick(null, 0, 0);
		Activity a = host.run(10000, ui_YDT_LineMsg.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		host.runUntilRows(list, 1);
		assertEquals("郑州市 - 北京", text(a, R.id.tvName));
		assertEquals(1, rows(list));
		assertEquals("河南省郑州市->北京市朝阳区,普货18吨，求9.6米平板车，运费4500元，马上装车", cell(list, 0, R.id.msg));
	}

	@Test
	public void putMsgShowsTheCarFormFilledFromMyCar() throws Exception {
		Activity a = host.tap(R.id.lay_FaBuCY, ui_YDT_PutMsg.class);
		host.run(1000, null);
		assertEquals("发布车源", text(a, R.id.tvName));
		assertEquals("河南-郑州市", text(a, R.id.btnFrom));
		assertEquals("9.6", text(a, R.id.edtCarLength));
		assertEquals("18.0", text(a, R.id.edtCarTonnage));
		assertEquals("平板车", text(a, R.id.tvCarType));
		assertEquals("13000000011", text(a, R.id.tvTel));
		assertEquals("河南 - 郑州市", text(a, R.id.tvPut));
	}

	@Test
	public void putMsgHistoryListsWhatIPublished() throws Exception {
		Activity p = host.tap(R.id.lay_FaBuCY, ui_YDT_PutMsg.class);
		host.run(1000, null);
		p.findViewById(R.id.btnSubmit).performClick();
		pickItem(0);    // 发布1次，不重发
		for (int i = 0; i < 50 && !"发布成功".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText()); i++)
			host.run(100, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();    // 继续发布
		Activity a = host.tap(R.id.btnHistory, ui_YDT_PutMsg_History.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals("历史记录 - 车源", text(a, R.id.tvName));
		assertEquals(1, rows(list));
		assertEquals("车源", cell(list, 0, R.id.cat));
		assertEquals("正常", cell(list, 0, R.id.state));
		assertEquals("河南省郑州市->全国,9.6米平板车，载重18吨，求货", cell(list, 0, R.id.msg));
	}

	@Test
	public void goodManagerListsTheChosenGoods() throws Exception {
		Activity m = host.tap(R.id.lay_HuoYuan, ui_YDT_Message.class);
		m.findViewById(R.id.condition_layout).performClick();
		host.run(300, null);
		// the last goods of the condition picker is 自定义
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		GridView goods = (GridView) picker.findViewById(R.id.can_select_view);
		goods.performItemClick(null, goods.getAdapter().getCount() - 1, 0);
		Activity a = host.run(10000, ui_YDT_Good_Manager.class);
		assertTrue(a instanceof ui_YDT_Good_Manager);
		host.run(1000, null);    // the goods load in the background
		GridView chosen = (GridView) a.findViewById(R.id.goods_manager_selected);
		assertEquals(OptionData.GOODS.length, chosen.getAdapter().getCount());
		assertEquals("重货", ((TextView) chosen.getAdapter().getView(0, null, chosen).findViewById(R.id.item_goods_manager_content)).getText().toString());
	}
}
