/*
 * Drives each extra-service screen through AppHost in an emulated app. logIn places the phone in
 * Zhengzhou and signs driver01 in before every test. Screens are opened from the main screen
 * (host.tap) or from a PtExtendedService grid built the way the app builds it. The helpers then
 * keep the app running in short steps until rows or a text appear, and read titles, tab labels,
 * list cells and dialog items. Most waits are bounded polling loops that return without failing,
 * so a timeout shows up as the assertion that follows them failing.
 */
package nortador.extservice;

import static testsupport.AppHost.text;
import static testsupport.AppHost.rows;
import static testsupport.AppHost.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nortador.ui.YxdActivityGroup;
import nortador.ui.ex.YxdWebBrowse;
import phb.cet.ydt.ui_YDT_Message;
import phb.cet.ydt.utils.MpcService;
import phb.data.PtUser;
import testsupport.AppHost;

/**
 * Each screen of nortador.extservice opens as the app opens it (most from the grid of extra
 * services) and shows what its onCreate fills in; the driver's phone is in Zhengzhou.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	// positions in the grid of PtExtendedService
	private static final int LOCAL = 1, OIL = 2, TIRE = 3, CARS = 4, JOB = 5, REPAIR = 6, PARKING = 7,
			PARKS = 8, NEWS = 9, POLICY = 10, VIOLATION = 11, TRAFFIC = 12, WEATHER = 13, FRAUD = 14,
			INSURANCE = 15;

	/**
	 * A new host is built for each test in logIn, and every helper works on it.
	 */
	private AppHost host;

	@Before
	public void logIn() throws Exception {
		// The location is set before the host starts and logs in. The checks for 郑州市 (the picker's
		// default city, my-city lists, weather) expect this point.
		AppHost.locatePhone(34.7466, 113.6254);
		host = new AppHost();
		host.loginAs("driver01", "123456");
	}

	/** Taps an item of the extra services grid, built as ui_AccessorialService builds it. */
	private Activity openFromGrid(int position, Class<?> screen) throws Exception {
		// The screen on top after login hosts the grid, and its context inflates the grid layout.
		Activity main = host.top();
		// The user's city code is turned into a location id, which then gives the province and
		// city names passed on below.
		int locId = MpcService.siteIdToLocId(PtUser.User.Info.CityCode);
		// The type argument is 1 for a car client and 3 otherwise. The remaining arguments are the
		// logged-in user's account and car fields.
		PtExtendedService svr = new PtExtendedService(main, PtUser.User.ID, PtUser.User.getUserName(), PtUser.User.getPassword(),
				PtUser.User.Info.Tel, MpcService.locIdToProvinceName(locId), MpcService.locIdToCityName(locId),
				PtUser.User.isCarClient() ? 1 : 3, PtUser.User.CarName, String.valueOf(PtUser.User.CarLen),
				String.valueOf(PtUser.User.CarLoad), PtUser.User.CarNo, PtUser.getCityCide(),
				LayoutInflater.from(main).inflate(R.layout.ui_svr_gridview, null));
		// The parent and view are null and the id equals the position, so the handler has to work
		// from the position alone.
		svr.onItemClick(null, null, position, position);
		// The app runs for up to 5000 ms toward the wanted screen. The next line checks which
		// activity actually ended up on top.
		Activity a = host.run(5000, screen);
		assertTrue(screen.getSimpleName() + " is on top", screen.isInstance(a));
		return a;
	}

	private static List<String> tabs(Activity a) {
		// Every child of tabHeader is read as a TextView, one per tab, in display order.
		LinearLayout header = (LinearLayout) a.findViewById(R.id.tabHeader);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < header.getChildCount(); i++)
			titles.add(((TextView) header.getChildAt(i)).getText().toString());
		return titles;
	}

	/** The list of page index, once the screen has its pages (a menu from the server). */
	private ListView page(YxdActivityGroup a, int index) throws Exception {
		// This waits up to 50 × 100 ms = 5 s for the page to exist, because the pages are built
		// from a menu the server sends. After that, getView(index) is called whether or not the
		// page has arrived.
		for (int i = 0; i < 50 && a.getPageCount() <= index; i++)
			host.run(100, null);
		return (ListView) a.getView(index).findViewById(R.id.listview);
	}

	/** A tabbed list screen: its title, tabs and the first rows of its first page. */
	private void assertPages(Activity a, String title, String tabs, String... firstRows) throws Exception {
		// Only page 0 is checked, and the title, tabs and rows must match exactly. For example,
		// the tabs "物流要闻", "行业动态" and "司机之家" must join to "物流要闻,行业动态,司机之家".
		ListView list = page((YxdActivityGroup) a, 0);
		host.runUntilRows(list, firstRows.length);
		assertEquals(title, text(a, R.id.tvName));
		assertEquals(tabs, String.join(",", tabs(a)));
		assertEquals(firstRows.length, rows(list));
		for (int i = 0; i < firstRows.length; i++)
			assertEquals(firstRows[i], cell(list, i, R.id.tvcontext));
	}

	/** Runs the app until view id of a shows a text that contains part (for up to 10 s). */
	private void runUntilText(Activity a, int id, String part) throws Exception {
		// The limit is 100 × 100 ms = 10 s. After that the method returns quietly and the caller's
		// own assertion reports the text.
		for (int i = 0; i < 100 && !text(a, id).contains(part); i++)
			host.run(100, null);
	}

	/** Taps the item of the grid whose text starts with name. */
	private static void tapItem(GridView grid, String name) {
		int i = 0;
		// The scan has no upper bound, so the name must be present among the grid's items. Each
		// cell view is built fresh from the adapter to read its label.
		while (!((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.gridview_text)).getText().toString().startsWith(name))
			i++;
		// Position and id are both i, matching how tapItem finds the cell.
		grid.performItemClick(null, i, i);
	}

	/** Picks the province and the city in the city picker on top, and confirms. */
	private void pickCity(String province, String city) throws Exception {
		// The same dialog stays open while the grid switches from provinces to cities, so both
		// taps look up grid_view again on it.
		Dialog d = ShadowDialog.getLatestDialog();
		tapItem((GridView) d.findViewById(R.id.grid_view), province);
		tapItem((GridView) d.findViewById(R.id.grid_view), city);
		// The picker can close itself once a city is tapped, so OK is pressed only if it is still
		// showing. The 300 ms run afterwards lets the screen take the choice.
		if (d.isShowing())
			d.findViewById(R.id.msg_btnOk).performClick();
		host.run(300, null);
	}

	@Test
	public void mileageQueryMeasuresTheRouteBetweenTwoCities() throws Exception {
		Activity a = host.tap(R.id.lay_LCCX, ui_MileageQuery.class);
		// The start side must have its default text before the side chooser is opened.
		runUntilText(a, R.id.tvFrom, "[我的位置]");
		a.findViewById(R.id.tvFrom).performClick();
		// Item 2 of the side chooser's list opens the region picker. This happens for both sides
		// below.
		host.pickItem(2);    // [选择地区]
		pickCity("河南", "郑州");
		a.findViewById(R.id.tvTo).performClick();
		host.pickItem(2);
		pickCity("河南", "洛阳");
		a.findViewById(R.id.btnOK).performClick();
		// The route choice is made in the list dialog that btnOK opens.
		host.pickItem(2);    // 最短路径
		runUntilText(a, R.id.tvJL, "全程");
		// The kilometres are captured from a text such as "全程：150.3 公里".
		Matcher m = Pattern.compile("全程：([0-9.]+) 公里").matcher(text(a, R.id.tvJL));
		assertTrue(text(a, R.id.tvJL), m.find());
		// 113 km as the crow flies, times the road factor
		assertTrue(m.group(1), Double.parseDouble(m.group(1)) > 113 && Double.parseDouble(m.group(1)) < 200);
	}

	@Test
	public void mileageQueryPicksAnAreaFromTheCityWhereIAm() throws Exception {
		Activity a = host.tap(R.id.lay_LCCX, ui_MileageQuery.class);
		runUntilText(a, R.id.tvFrom, "[我的位置]");
		a.findViewById(R.id.tvFrom).performClick();
		host.pickItem(2);    // [选择地区]
		// the picker opens at the phone's city, and its city tab lists the cities of that province
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("河南", text(picker, R.id.chkbtn_province));
		assertEquals("郑州市", text(picker, R.id.chkbtn_city));
		// Tapping the city button switches the grid to the cities of 河南, so 洛阳 can be found there.
		picker.findViewById(R.id.chkbtn_city).performClick();
		tapItem((GridView) picker.findViewById(R.id.grid_view), "洛阳");
		picker.findViewById(R.id.msg_btnOk).performClick();
		// The chosen area shows as province plus city in the start field.
		assertEquals("[指定地区: 河南省洛阳市]", text(a, R.id.tvFrom));
	}

	/** The items of the list dialog on top. */
	private static String items() {
		// The adapter items are collected and List.toString is used, which gives the "[a, b]" form
		// that the assertions compare.
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstView);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			names.add(items.getAdapter().getItem(i));
		return names.toString();
	}

	@Test
	public void mileageQueryGoesBetweenTheCitiesOfAMessage() throws Exception {
		// The message list is opened from the main screen's 货源 entry, and the app runs until at
		// least 7 rows are in.
		Activity m = host.tap(R.id.lay_HuoYuan, ui_YDT_Message.class);
		ListView list = (ListView) m.findViewById(R.id.listview);
		host.runUntilRows(list, 7);
		// the row 洛阳市 → 北京市, after the four of Zhengzhou and the separator
		list.performItemClick(null, list.getHeaderViewsCount() + 5, 0);
		View mileage = null;
		// This waits up to 5 s for a dialog that has btnPositive, because the row's action dialog
		// opens asynchronously.
		for (int i = 0; i < 50 && mileage == null; i++) {
			host.run(100, null);
			mileage = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive);
		}
		assertEquals("里程查询", ((TextView) mileage).getText().toString());
		mileage.performClick();
		// The first list offers the phone's position and both cities of the message.
		assertEquals("[[我的位置], 河南省洛阳市, 北京市]", items());
		// Picking 河南省洛阳市 drops it from the next list, which leaves [我的位置] and 北京市.
		host.pickItem(1);
		assertEquals("[[我的位置], 北京市]", items());
		host.pickItem(1);
		host.pickItem(0);    // 不走高速
		// The app runs until the mileage query opens. Its destination field shows the picked 北京市.
		Activity a = host.run(5000, ui_MileageQuery.class);
		assertEquals("[指定地区: 北京市]", text(a, R.id.tvTo));
	}

	/** Picks the point lat/lng for the side (view id) of the mileage query a on the map. */
	private void pickOnMap(Activity a, int id, double lat, double lng) throws Exception {
		// Item 1 of the side chooser is map point selection, which opens ui_Map_SelPoint.
		a.findViewById(id).performClick();
		host.pickItem(1);    // [地图选点]
		ui_Map_SelPoint map = (ui_Map_SelPoint) host.run(5000, ui_Map_SelPoint.class);
		map.setCenter(lat, lng);    // the user drags the map there
		// Tapping the hint confirms the map's centre as the point, and the app then returns to the
		// mileage query.
		map.findViewById(R.id.tvHint).performClick();
		host.run(5000, ui_MileageQuery.class);
	}

	@Test
	public void mileageQueryMeasuresTheRouteBetweenTwoMapPoints() throws Exception {
		Activity a = host.tap(R.id.lay_LCCX, ui_MileageQuery.class);
		runUntilText(a, R.id.tvFrom, "[我的位置]");
		// Both sides are picked on the map, so neither uses the phone's position.
		pickOnMap(a, R.id.tvFrom, 34.80, 113.65);
		pickOnMap(a, R.id.tvTo, 35.30, 113.93);
		a.findViewById(R.id.btnOK).performClick();
		host.pickItem(0);    // 不走高速
		runUntilText(a, R.id.tvJL, "全程");
		// 61.2 km as the crow flies, times the road factor, at 60 km/h
		assertEquals("全程：79.5 公里　预计耗时：1.3 小时", text(a, R.id.tvJL));
		ListView steps = (ListView) a.findViewById(R.id.listview);
		// The route steps list has three rows, and its first row names both sides by their map
		// label.
		assertEquals(3, rows(steps));
		assertEquals("起点: ([地图上的点] -> [地图上的点])", cell(steps, 0, R.id.tvcontext));
	}

	@Test
	public void newsShowsTheServersChannels() throws Exception {
		// The tab labels are the channel names the server sends for the news menu.
		assertPages(openFromGrid(NEWS, ui_News.class), "新闻资讯", "物流要闻,行业动态,司机之家",
				"全国公路货运量稳中有升", "郑州新增三条城际货运专线");
	}

	@Test
	public void policyShowsItsThreeChannels() throws Exception {
		assertPages(openFromGrid(POLICY, ui_Policy.class), "法律法规", "法律法规,地方理政,交通运输",
				"道路货物运输及站场管理规定解读");
	}

	@Test
	public void fpbdShowsFraudCases() throws Exception {
		assertPages(openFromGrid(FRAUD, ui_FPBD.class), "防骗宝典", "欺诈案例,防范措施", "假冒货主骗取信息费案例");
	}

	@Test
	public void tireShowsTyreNewsWithoutTabs() throws Exception {
		// Tire has a single tab, and its tab bar is hidden, as the next check shows.
		Activity a = openFromGrid(TIRE, ui_Tire.class);
		assertPages(a, "轮胎服务", "轮胎资讯", "货车轮胎如何延长使用寿命", "夏季轮胎爆胎的预防");
		assertEquals(View.GONE, a.findViewById(R.id.layPageTabs).getVisibility());
	}

	@Test
	public void sellingCarsShowsTheAdsOfAnotherCity() throws Exception {
		Activity a = openFromGrid(CARS, ui_SellingCars.class);
		// Each ad row starts with its city in brackets, and both cities are listed before a city
		// is chosen.
		assertPages(a, "买车卖车", "买车信息,卖车信息",
				"[郑州市] 求购二手9.6米平板车一辆，国五以上，价格面议，电话13000000031", "[北京] 求购4.2米厢式货车，车况好，电话13000000032");
		ListView list = page((YxdActivityGroup) a, 0);
		a.findViewById(R.id.btn_selcity).performClick();
		pickCity("北京", "北京");
		// btn_Ok reloads the list with the chosen city.
		a.findViewById(R.id.btn_Ok).performClick();
		// This waits up to 10 s for the list to shrink to the one Beijing ad.
		for (int i = 0; i < 100 && rows(list) != 1; i++)
			host.run(100, null);
		assertEquals(1, rows(list));
		assertEquals("[北京] 求购4.2米厢式货车，车况好，电话13000000032", cell(list, 0, R.id.tvcontext));
		// all cities again: the city chosen is kept for the next list screens
		a.findViewById(R.id.btn_selcity).performClick();
		// The city dialog's function button clears the city filter, so both ads come back.
		ShadowDialog.getLatestDialog().findViewById(R.id.msg_btnFunction).performClick();
		host.runUntilRows(list, 2);
		assertEquals(2, rows(list));
	}

	@Test
	public void jobShowsJobSeekers() throws Exception {
		assertPages(openFromGrid(JOB, ui_JOB.class), "求职招聘", "求职信息,招聘信息",
				"[郑州市] A2驾照老司机求职，十年驾龄，熟悉京港澳线路，电话13000000035");
	}

	@Test
	public void logisticsParkShowsTheParksOfMyCity() throws Exception {
		Activity a = openFromGrid(PARKS, ui_LogisticsPark.class);
		// Only the parks of the phone's city, Zhengzhou, are listed, and the city button shows
		// that city.
		assertPages(a, "物流园区", "物流园区", "郑州顺达物流有限公司", "中牟东方货运站");
		assertEquals("郑州市", text(a, R.id.btn_selcity));
		// The time cell of a park row holds its click count and its area in brackets.
		assertEquals("点击数：128 [西部物流园区]", cell(page((YxdActivityGroup) a, 0), 0, R.id.tvtime));
	}

	@Test
	public void oilSvrShowsFuelNews() throws Exception {
		Activity a = openFromGrid(OIL, ui_OilSvr.class);
		assertPages(a, "加油服务", "燃油资讯,油价对比,加油站", "本轮成品油价格下调", "柴油车节油驾驶技巧");
		// The search bar stays hidden on the fuel news page.
		assertEquals(View.GONE, a.findViewById(R.id.lay_search).getVisibility());
	}

	@Test
	public void viewDataItemShowsTheArticleTapped() throws Exception {
		Activity news = openFromGrid(NEWS, ui_News.class);
		ListView list = page((YxdActivityGroup) news, 0);
		host.runUntilRows(list, 1);
		// The header count is added because performItemClick positions include list headers.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Activity a = host.run(5000, ui_ViewDataItem.class);
		// The article is shown in the YxdWebBrowse web view as HTML passed to loadDataWithBaseURL.
		// The check looks for its title, its body and its source.
		String page = shadowOf(((YxdWebBrowse) a).web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("全国公路货运量稳中有升") && page.contains("干线运输需求回暖") && page.contains("物流资讯网"));
	}

	@Test
	public void poiSearchListsThePlacesNearMeAndShowsTheOneTapped() throws Exception {
		Activity a = openFromGrid(REPAIR, ui_PoiSearch.class);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The repair search lists the places near the phone's position, and the app runs until 4
		// rows are in.
		host.runUntilRows(list, 4);
		assertEquals("配件与维修", text(a, R.id.tvName));
		assertEquals(4, rows(list));
		assertEquals("捷安汽车修理厂", cell(list, 0, R.id.title));
		// The distance to the place is written in kilometres with one decimal.
		assertEquals("2.2 公里", cell(list, 0, R.id.time));
		// Tapping a place hides the list layer and opens the map bubble with its name, address and
		// phone.
		list.performItemClick(null, 0, 0);
		assertEquals(View.GONE, a.findViewById(R.id.layList).getVisibility());
		assertEquals("捷安汽车修理厂", text(a, R.id.map_bubbleTitle));
		assertEquals("地址：[郑州市]河南省郑州市中原区建设西路56号\n联系电话：0371-60001002", text(a, R.id.map_bubbleText));
	}

	@Test
	public void poiParkingSearchesHotelsOnTap() throws Exception {
		Activity a = openFromGrid(PARKING, ui_PoiParkingAccommodations.class);
		assertEquals("停车住宿", text(a, R.id.tvName));
		// button_a starts the accommodation search, which is only run on tap.
		a.findViewById(R.id.button_a).performClick();
		ListView list = (ListView) a.findViewById(R.id.listview);
		host.runUntilRows(list, 2);
		assertEquals(2, rows(list));
		assertEquals("司机之家宾馆", cell(list, 0, R.id.title));
	}

	/** Queries the violations of a car of the city chosen, as its plate dialog and fields give it. */
	private void queryViolations(Activity a, String plate, String frame, String engine) throws Exception {
		((TextView) a.findViewById(R.id.tvCarNo)).setText(plate);
		((TextView) a.findViewById(R.id.edtCJHM)).setText(frame);
		((TextView) a.findViewById(R.id.edtFDJH)).setText(engine);
		// The plate, frame number and engine number are typed in directly before the query is
		// sent.
		a.findViewById(R.id.btnOK).performClick();
		// The wait ends only on a result that names this plate. On the second query, the first
		// plate's result does not end it early.
		runUntilText(a, R.id.tvResult, plate);
	}

	@Test
	public void violationQueryListsTheViolationsOfACar() throws Exception {
		Activity a = openFromGrid(VIOLATION, ui_ViolationQuery.class);
		// The province button starts at 北京.
		assertEquals("北京", text(a, R.id.chkbtn_province));
		a.findViewById(R.id.chkbtn_province).performClick();
		// Tapping a province and then a city in the inline grid sets the plate prefix to that
		// province's character, here 豫 for 河南.
		tapItem((GridView) a.findViewById(R.id.grid_view), "河南");
		tapItem((GridView) a.findViewById(R.id.grid_view), "郑州");
		assertEquals("豫", text(a, R.id.tvCarNo));
		queryViolations(a, "豫A12345", "123456", "021345");
		assertEquals("豫A12345的违章信息: 共2条违章，罚款300元，扣5分\n2024-04-18 08:40 郑州市金水路与花园路交叉口 不按导向车道行驶\n"
				+ "2024-05-02 15:12 连霍高速K620公里处 超速行驶(超过规定时速20%以下)", text(a, R.id.tvResult));
		queryViolations(a, "豫A67890", "067890", "367890");
		// A plate with no violations gets a one-line result.
		assertEquals("豫A67890的违章信息: 无违章记录", text(a, R.id.tvResult));
	}

	@Test
	public void tmcListsTheEventsOfMyCity() throws Exception {
		Activity a = openFromGrid(TRAFFIC, ui_TMC.class);
		assertEquals("路况信息", text(a, R.id.tvName));
		// btnRight shows the event list of the phone's city.
		a.findViewById(R.id.btnRight).performClick();
		ListView list = (ListView) a.findViewById(R.id.listview);
		host.runUntilRows(list, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layList).getVisibility());
		assertEquals(2, rows(list));
		assertEquals("京港澳高速郑州段追尾事故", cell(list, 0, R.id.title));
		// The time column of a TMC row holds the event type, such as 事故 or 施工.
		assertEquals("事故", cell(list, 0, R.id.time));
		assertEquals("施工", cell(list, 1, R.id.time));
	}

	@Test
	public void weatherShowsTheForecastOfMyCityAndOfAnother() throws Exception {
		Activity a = openFromGrid(WEATHER, ui_Weather.class);
		// This waits until the forecast of the phone's city is shown. The content layer is then
		// visible and holds four forecast rows.
		runUntilText(a, R.id.tvWeatherCity, "郑州");
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_content).getVisibility());
		assertEquals("28 ~ 16℃, 晴, 南风3-4级", text(a, R.id.tvTempInfo));
		assertEquals(4, rows((ListView) a.findViewById(R.id.listview)));
		// the icons it draws, unpacked from the zip it downloaded
		assertTrue(new File(ui_Weather.getResPath() + "b0.png").exists());
		a.findViewById(R.id.btnChangeCity).performClick();
		// Picking another city loads its forecast in place of Zhengzhou's.
		pickCity("河南", "洛阳");
		runUntilText(a, R.id.tvWeatherCity, "洛阳");
		assertEquals("26 ~ 14℃, 多云, 东风微风", text(a, R.id.tvTempInfo));
	}

	@Test
	public void roomSvrOpensTheLocalServicesOfMyCity() throws Exception {
		Activity a = openFromGrid(LOCAL, ui_RoomSvr.class);
		assertEquals("本地服务 - 郑州市", text(a, R.id.tvName));
		// cid=4101 is Zhengzhou's four-digit code, the same one YDTCity gives for 郑州市.
		assertEquals("http://client.freightinfo.example/query/roomsvr.html?cid=4101",
				shadowOf(((YxdWebBrowse) a).web).getLastLoadedUrl());
	}

	@Test
	public void webBrowseOpensTheInsurancePage() throws Exception {
		Activity a = openFromGrid(INSURANCE, ui_WebBrowse.class);
		assertEquals("货运保险", text(a, R.id.tvName));
		assertEquals("https://www.zhongbaocloud.com/mobile/home", shadowOf(((YxdWebBrowse) a).web).getLastLoadedUrl());
	}

	@Test
	public void otherSvrShowsItsServices() throws Exception {
		// OtherSvr is started directly with an empty Intent rather than from the grid.
		Activity a = host.start(ui_OtherSvr.class, new Intent());
		assertEquals("车e通", text(a, R.id.tvName));
		GridView grid = (GridView) a.findViewById(R.id.grid_view);
		// The grid lists 12 services, and the label of the first cell is read from a freshly built
		// view.
		assertEquals(12, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("线路发布", ((TextView) cell.findViewById(R.id.gridview_text)).getText().toString());
	}
}
