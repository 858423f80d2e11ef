/*
 * Opens the 三证核查 screens as the app does. ui_IdqMain is started through the extra-services grid,
 * and each check or result screen through ui_IdqMain's own grid listener. The helpers wait for the
 * account points, the toast that answers a check, and the server's result list. They then read
 * each list as title-to-value pairs in row order. Each test logs in afresh and reopens ui_IdqMain,
 * so screens are not shared between tests.
 */
package nortador.idq;

import static testsupport.AppHost.text;
import static testsupport.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nortador.citydata.CityManage;
import nortador.extservice.PtExtendedService;
import phb.data.PtUser;
import testsupport.AppHost;

/**
 * Each screen of nortador.idq opens as the app opens it: 三证核查 from the extra services grid,
 * the checks from its own grid, the results and details from the screens before them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	// positions in the grid of ui_IdqMain
	private static final int IDCARD = 0, XSZ = 1, JSZ = 2, XSZ_RESULT = 3, JSZ_RESULT = 4;

	/**
	 * A new host is built and logged in before each test.
	 */
	private AppHost host;

	@Before
	public void logIn() throws Exception {
		host = new AppHost();
		host.loginAs("driver01", "123456");
	}

	/** 三证核查 as the extra services grid starts it (extras user and pwd), once its points are read. */
	private Activity openIdqMain() throws Exception {
		Activity main = host.top();
		// The province and city arguments are empty strings, and the user type is 1.
		PtExtendedService svr = new PtExtendedService(main, PtUser.User.ID, PtUser.User.getUserName(), PtUser.User.getPassword(),
				PtUser.User.Info.Tel, "", "", 1, PtUser.User.CarName, String.valueOf(PtUser.User.CarLen),
				String.valueOf(PtUser.User.CarLoad), PtUser.User.CarNo, PtUser.getCityCide(),
				LayoutInflater.from(main).inflate(R.layout.ui_svr_gridview, null));
		// Position 0 of the extra-services grid opens 三证核查.
		svr.onItemClick(null, null, 0, 0);
		Activity a = host.run(5000, ui_IdqMain.class);
		assertTrue(a instanceof ui_IdqMain);
		// This waits up to 5 s for the points line, because it is filled in once the account has
		// been read.
		for (int i = 0; i < 50 && !text(a, R.id.txtUserInfo).startsWith("普通账户"); i++)
			host.run(100, null);
		return a;
	}

	private Activity openFromIdqMain(int position, Class<?> screen) throws Exception {
		GridView grid = (GridView) openIdqMain().findViewById(R.id.grid_view);
		// The grid's own listener is called with the grid as parent and the position as id.
		grid.getOnItemClickListener().onItemClick(grid, null, position, position);
		Activity a = host.run(5000, screen);
		assertTrue(screen.getSimpleName() + " is on top", screen.isInstance(a));
		return a;
	}

	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** Clicks 核查 and waits for the answer's hint. */
	private String check(Activity a) throws Exception {
		// Old toasts are cleared so that only the answer to this click is returned.
		ShadowToast.reset();
		a.findViewById(R.id.btnCheck).performClick();
		// This waits up to 5 s. The method returns null if no toast appears.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++)
			host.run(100, null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The label and value of each row of a check list, as the list draws them. */
	private static Map<String, String> rows(ListView list) {
		// A LinkedHashMap keeps the list's order, and indexOf depends on that order.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.tvtitle);
			// Rows without a title view are skipped. Where titles repeat, the last value is kept.
			if (title != null)
				rows.put(title.getText().toString(), ((TextView) row.findViewById(R.id.tvvalue)).getText().toString());
		}
		return rows;
	}

	/** The first page (已核查) of a result screen, once the server's list is in. */
	private ListView donePage(Activity a) throws Exception {
		ListView list = (ListView) ((ui_Check_XSZ_Result) a).getView(0).findViewById(R.id.listview);
		// This waits up to 5 s for the first rows from the server.
		for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++)
			host.run(100, null);
		return list;
	}

	@Test
	public void idqMainShowsTheAccountsPoints() throws Exception {
		Activity a = openIdqMain();
		// The ordinary account has 120 points, and any number is accepted for the check account.
		assertTrue(text(a, R.id.txtUserInfo), text(a, R.id.txtUserInfo).matches("普通账户: 120点　核查账户: \\d+点"));
		// The five grid items match IDCARD through JSZ_RESULT, positions 0 to 4.
		assertEquals(5, ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount());
	}

	@Test
	public void checkIdCardTellsANameThatDoesNotMatchAndShowsOneThatDoes() throws Exception {
		Activity form = openFromIdqMain(IDCARD, ui_Check_IDCard.class);
		type(form, R.id.edtIDCard, "110105198502020028");
		type(form, R.id.edtName, "李敏");
		// A name that does not match gets a completion toast and leaves the form on top.
		assertEquals("验证完成：身份证号码与姓名不匹配", check(form));
		assertTrue(host.top() instanceof ui_Check_IDCard);
		type(form, R.id.edtName, "李明");
		assertEquals("验证完成：身份证号码与姓名符合", check(form));
		// A matching name opens the details screen.
		Activity a = host.run(5000, ui_IDCardInfo.class);
		assertTrue(a instanceof ui_IDCardInfo);
		Map<String, String> rows = rows((ListView) a.findViewById(R.id.listview));
		assertEquals("成功", rows.get("状态:"));
		assertEquals("李明", rows.get("姓名:"));
		assertEquals("女", rows.get("性别:"));
		// The birth date is digits 7 to 14 of the number, 19850202.
		assertEquals("1985年02月02日", rows.get("出生:"));
		assertEquals("110105198502020028", rows.get("编号:"));
	}

	/** The position of the row titled title in a check list, -1 if none. */
	private static int indexOf(ListView list, String title) {
		// The map position equals the list position only while every row before it has a title.
		return new java.util.ArrayList<String>(rows(list).keySet()).indexOf(title);
	}

	@Test
	public void xszCheckOfAHunanPlateCompletesWithItsResult() throws Exception {
		Activity a = openFromIdqMain(XSZ, ui_Check_XSZ.class);
		type(a, R.id.edtCarNo, "湘A55555");
		type(a, R.id.edtCarType, "重型货车");
		type(a, R.id.edtCJY4B, "4321");
		type(a, R.id.edtFDJY, "E1234567");
		assertEquals("OK，行驶证核查已提交，请稍后查看核查结果", check(a));
		// Going back returns to ui_IdqMain, and the result screen is then opened through it again.
		a.onBackPressed();
		host.run(1000, ui_IdqMain.class);
		// the service checks it after a while: 已核查 shows it once refreshed
		Activity result = openFromIdqMain(XSZ_RESULT, ui_Check_XSZ_Result.class);
		ListView list = donePage(result);
		// The service checks the plate later, so the list is refreshed up to 20 times, with the
		// app running 1 s after each refresh, until the plate's row appears.
		for (int i = 0; i < 20 && indexOf(list, "湘A55555") < 0; i++) {
			result.findViewById(R.id.btnRefresh).performClick();
			host.run(1000, null);
		}
		assertEquals("核查完成：信息一致", rows(list).get("湘A55555"));
		// The row is tapped at its position in the list to open its details.
		list.performItemClick(null, indexOf(list, "湘A55555"), 0);
		Activity info = host.run(5000, ui_Check_XSZ_Result_Info.class);
		assertTrue(info instanceof ui_Check_XSZ_Result_Info);
		assertEquals("湘A55555", text(info, R.id.tvName));
		Map<String, String> rows = rows((ListView) info.findViewById(R.id.listview));
		assertEquals("赵刚", rows.get("车主"));
		assertEquals("解放牌CA1250P66K2L5", rows.get("厂牌型号"));
		assertEquals("2027-04-30", rows.get("年检有效期"));
	}

	@Test
	public void checkJszSendsTheCheck() throws Exception {
		Activity a = openFromIdqMain(JSZ, ui_Check_JSZ.class);
		// as the province dialog sets it: the name, and its index as the tag
		type(a, R.id.edtCode, "河南");
		// The dialog stores the province's index in the province array as the field's tag, so the
		// tag is set by hand to match the typed name.
		a.findViewById(R.id.edtCode).setTag(Arrays.asList(CityManage.getProvincesAsStringArray()).indexOf("河南"));
		type(a, R.id.edtIDCard, "410105199003150035");
		type(a, R.id.edtName, "王磊");
		assertEquals("OK，驾驶证核查已提交，请稍后查看核查结果", check(a));
	}

	@Test
	public void jszResultListsTheCheckedDrivers() throws Exception {
		Activity a = openFromIdqMain(JSZ_RESULT, ui_Check_JSZ_Result.class);
		ListView list = donePage(a);
		assertEquals("驾驶证核查结果", text(a, R.id.tvName));
		// Each row is keyed by the driver's name, and its value is the check result.
		assertEquals("核查完成：驾驶证有效", rows(list).get("张建国"));
	}

	@Test
	public void jszResultInfoShowsTheDriverTapped() throws Exception {
		ListView list = donePage(openFromIdqMain(JSZ_RESULT, ui_Check_JSZ_Result.class));
		// Tapping the row of 张建国 opens ui_Check_JSZ_Result_Info for that driver.
		list.performItemClick(null, indexOf(list, "张建国"), 0);
		Activity a = host.run(5000, ui_Check_JSZ_Result_Info.class);
		assertTrue(a instanceof ui_Check_JSZ_Result_Info);
		Map<String, String> rows = rows((ListView) a.findViewById(R.id.listview));
		assertEquals("410102198001010018", rows.get("身份证编号"));
		assertEquals("张建国", rows.get("姓名"));
		assertEquals("A2", rows.get("准驾车型"));
		assertEquals("河南省", rows.get("所属省区"));
	}
}
