/*
 * Exercises the phb.cet screens end to end under Robolectric. Each test starts with driver01
 * logged in and the phone placed at a fixed network fix. It opens screens the way the app does,
 * through taps, menus, dialogs or a direct start, then types and taps. Finally it checks the shown
 * texts, static data such as LBMP.MyCars, and the request lines StandInServer has logged. Waiting
 * is done by polling: waitFor re-checks a condition, advancing the app 100 ms between tries for up
 * to ten seconds. The dialog, toast, request and SMS helpers are all built on it.
 */
package phb.cet;

import static testsupport.AppHost.text;
import static testsupport.AppHost.rows;
import static testsupport.AppHost.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.baidu.mapapi.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nortador.frame.base.INotifyEvent;
import testsupport.AppHost;
import android.app.Dialog;
import nortador.map.MapBase;
import nortador.map.MPoint;
import nortador.ui.YxdListView;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import phb.data.LBMP;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import nortador.ui.YxdAlertDialog;
import org.robolectric.shadows.ShadowToast;
import phb.data.PtConfig;
import testsupport.StandInServer;

/**
 * Each screen of phb.cet opens as the app opens it, and shows what its onCreate fills in (the
 * fleets, tracks and nearby lists come from the stand-in server's seed).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * A new host for every test, created in logIn after the phone's fix is set.
	 */
	private AppHost host;

	/**
	 * The fix is set before the host is built and before the login runs, so whatever the app reads
	 * of the location from the start is already Zhengzhou.
	 */
	@Before
	public void logIn() throws Exception {
		// the driver's phone is in Zhengzhou (its network fix)
		AppHost.locatePhone(34.7466, 113.6254);
		host = new AppHost();
		host.loginAs("driver01", "123456");
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both give false.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * setText on the field fires its text watchers just as typing would. For example, typing a
	 * mobile number is what enables btnSendSms and fills in the registration password.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Waits for the dialog titled title to show and returns it. */
	private Dialog dialog(String title) throws Exception {
		// The dialog must be a YxdAlertDialog, be showing, and have exactly this title. Until then
		// the app keeps running, for up to waitFor's ten seconds.
		waitFor(title, () -> ShadowDialog.getLatestDialog() instanceof YxdAlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(String.valueOf(((YxdAlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the cell that starts with name in the grid of the dialog on top. */
	private static void tapCell(String name) {
		// Uses whichever dialog is latest at the moment of the call, so a tap that opens a new
		// grid dialog changes the target of the next call.
		tapCell(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
	}

	/** Enters the car number in the dialog of a's tvCarNumber and picks item type of its car types. */
	private void enterCar(Activity a, String first, String center, String lastFive, int type) throws Exception {
		// Steps follow the dialogs as they open: the number dialog, its province prefix picker,
		// the letter cell, the last five characters, OK, then the car type list. The number dialog
		// is held in a local because later taps open newer dialogs. For example, ("豫", "A",
		// "D5678", 0) becomes plate 豫AD5678 with type item 0, which the upload logs as 平板; type
		// item 2 is shown as 厢式.
		a.findViewById(R.id.tvCarNumber).performClick();
		Dialog number = ShadowDialog.getLatestDialog();
		number.findViewById(R.id.carNumber_First).performClick();
		tapCell(first);
		tapCell(center);
		((TextView) number.findViewById(R.id.editLastFive)).setText(lastFive);
		number.findViewById(R.id.msg_btnOk).performClick();
		a.findViewById(R.id.tvCarType).performClick();
		host.pickItem(type);
	}

	/**
	 * Compares only the latest toast, so a matching toast replaced by a later one before the next
	 * poll is missed.
	 */
	private void waitForToast(String text) throws Exception {
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the stand-in server has logged a request with all the parts. */
	private void received(String... parts) throws Exception {
		// A logged line matches only if it contains every part as a substring, in any order. The
		// log is read again on every poll.
		waitFor(String.join(" ", parts), () -> StandInServer.output().lines().anyMatch(
				l -> Arrays.stream(parts).allMatch(l::contains)));
	}

	/** The code of the SMS sent to mobile, as the screen keeps it (the stand-in sends no SMS). */
	private String smsCode(Class<?> screen, String mobile) throws Exception {
		// The screen keeps its codes in a static map named sc, read with get(null) by reflection,
		// from mobile number to code. The test waits until the entry for this mobile appears;
		// StandInServer sends no SMS, so the field is the only source of the code.
		Field f = screen.getDeclaredField("sc");
		f.setAccessible(true);
		waitFor("the SMS", () -> f.get(null) != null && ((Map<?, ?>) f.get(null)).containsKey(mobile));
		return (String) ((Map<?, ?>) f.get(null)).get(mobile);
	}

	/** Logs out in the personal centre; the app goes back to its login screen. */
	private Activity logOut() throws Exception {
		// Returns the login screen instance, which later steps reuse to type into and to tap.
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		return host.tap(R.id.btnExitLogin, ui_Login.class);
	}

	@Test
	public void mainShowsTheUsersKindAndLevel() throws Exception {
		Activity main = host.top();
		assertEquals("CET - 车主版(中级)", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
	}

	@Test
	public void selfInfoShowsTheUsersCard() throws Exception {
		Activity a = host.tap(R.id.lay_User, ui_SelfInfo.class);
		assertEquals("driver01", text(a, R.id.tvUserName));
		assertEquals("张建国", text(a, R.id.tvUserNick));
		assertTrue(shown(a, R.id.tvUserChecked));
		assertEquals("豫A12345", text(a, R.id.tvCarInfo));
		assertEquals("13000000011", text(a, R.id.tvPhone));
		assertEquals("0371-55501111", text(a, R.id.tvTel));
		assertEquals("郑州市", text(a, R.id.tvCity));
		assertEquals("300 天后到期", text(a, R.id.tvTimeout));
		assertEquals("100001", text(a, R.id.tvInvitationCode));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.btnAbout, ui_About.class);
		// The expected text is V followed by the installed package's versionName, so the test
		// follows whatever version the build declares.
		assertEquals("V" + a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName, text(a, R.id.tvAppVer));
	}

	@Test
	public void optionKeepsTheChosenGpsInterval() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.btnSetting, ui_Option.class);
		assertTrue(shown(a, R.id.layGPS));
		assertFalse(((CheckBox) a.findViewById(R.id.chkGPS)).isChecked());
		assertEquals("30 秒", text(a, R.id.tvGpsInterval));
		a.findViewById(R.id.tvGpsInterval).performClick();
		// Item 2 of the interval list is shown as 60 秒. The value has to outlive leaving the
		// screen with back, because the check opens a fresh ui_Option from ui_SelfInfo.
		host.pickItem(2);
		a.onBackPressed();
		host.run(3000, ui_SelfInfo.class);
		assertEquals("60 秒", text(host.tap(R.id.btnSetting, ui_Option.class), R.id.tvGpsInterval));
	}

	@Test
	public void offlineMapDownloadsACity() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		host.tap(R.id.btnSetting, ui_Option.class);
		Activity a = host.tap(R.id.tvOfflineMap, ui_OfflineMap.class);
		((EditText) a.findViewById(R.id.edtFind)).setText("郑州");
		ListView list = (ListView) a.findViewById(R.id.listview);
		// found among the hot cities and among the cities of 河南省
		assertEquals(2, list.getAdapter().getCount());
		ui_OfflineMap.OffLineMapItem zz = (ui_OfflineMap.OffLineMapItem) list.getAdapter().getItem(0);
		assertEquals("郑州市", zz.name);
		list.performItemClick(null, 0, 0);
		dialog("下载离线地图").findViewById(R.id.btnNeutral).performClick();    // 下载
		// Right after 下载 is tapped, the row already shows a zero progress, before any run of the
		// app.
		assertEquals("(正在下载  0%)", text(list.getAdapter().getView(0, null, list), R.id.time));
		// The download is complete when the item's tag becomes TAG_NEW; the row then reads 已下载.
		waitFor("the download", () -> zz.tag == ui_OfflineMap.OffLineMapItem.TAG_NEW);
		assertEquals("(已下载)", text(list.getAdapter().getView(0, null, list), R.id.time));
	}

	@Test
	public void locationShowsTheFix() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.btnLocation, ui_Location.class);
		host.run(3000, null);
		assertFalse(shown(a, R.id.tvLbsMatch));
		// The fix is formatted with five decimals for latitude and longitude, and the height is
		// 0.0 because the network fix gives none.
		assertEquals("纬度: 34.74660, 经度: 113.62540, 高度: 0.0", text(a, R.id.tvLatLng));
		assertTrue(text(a, R.id.tvAddress), text(a, R.id.tvAddress).contains("郑州"));
	}

	@Test
	public void selIconChangesTheUsersIcon() throws Exception {
		// loginAs returns the main screen, and tap(main, …) starts from that screen instead of the
		// current top.
		Activity main = host.loginAs("driver02", "135790");
		host.tap(main, R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.tvUserIcon, ui_SelIcon.class);
		GridView grid = (GridView) a.findViewById(R.id.grid_view);
		// driver02's icon 6 is the third
		assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.item_sel).getVisibility());
		grid.performItemClick(null, 5, 5);
		a.findViewById(R.id.btnSave).performClick();
		waitForToast("修改头像成功");
		received("cs_User_ModifIcon(13) user=driver02 param={\"icon\":13} -> 1");
		host.run(3000, ui_SelfInfo.class);
		grid = (GridView) host.tap(R.id.tvUserIcon, ui_SelIcon.class).findViewById(R.id.grid_view);
		// The reopened picker must mark position 5, so the new icon is kept beyond the screen that
		// chose it.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.item_sel).getVisibility());
	}

	@Test
	public void bindMobileBindsTheMobile() throws Exception {
		// driver02 has no mobile bound yet
		Activity main = host.loginAs("driver02", "135790");
		host.tap(main, R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.btnBindMobile, ui_Bind_Mobile.class);
		// The send button stays disabled until a mobile number has been typed.
		assertFalse(a.findViewById(R.id.btnSendSms).isEnabled());
		type(a, R.id.editMobile, "13000000066");
		a.findViewById(R.id.btnSendSms).performClick();
		// The SMS code is read from ui_Bind_Mobile's map after the tap on send, because the entry
		// only appears once the send has run.
		type(a, R.id.editCode, smsCode(ui_Bind_Mobile.class, "13000000066"));
		a.findViewById(R.id.btnBindMobile).performClick();
		waitForToast("绑定成功");
		assertTrue(a.isFinishing());
		received("ChangeBDMobileno.asp Use_UniqueKey=45a002c97aef2949fdd36aaeea771e9c&BDMobileNo=13000000066 -> 200");
	}

	@Test
	public void addMobileAddsAPhoneToChooseFrom() throws Exception {
		Activity self = host.tap(R.id.lay_User, ui_SelfInfo.class);
		self.findViewById(R.id.tvPhone).performClick();
		// The neutral button of the 手机号码 dialog opens ui_AddMoblie.
		dialog("手机号码").findViewById(R.id.btnNeutral).performClick();
		Activity a = host.run(5000, ui_AddMoblie.class);
		assertEquals("增加手机号码", text(a, R.id.tvName));
		type(a, R.id.reg_phone, "13000000088");
		a.findViewById(R.id.btnSendSms).performClick();
		type(a, R.id.reg_sc, smsCode(ui_AddMoblie.class, "13000000088"));
		a.findViewById(R.id.btnSubmit).performClick();
		host.run(5000, ui_SelfInfo.class);
		self.findViewById(R.id.tvPhone).performClick();
		// The added number must then be among the dialog's choices when ui_SelfInfo offers the
		// phones again.
		assertTrue(Arrays.asList(((YxdAlertDialog) dialog("手机号码")).getItems()).contains("13000000088"));
	}

	@Test
	public void addMobileOffersTheCodeForAValidPhone() throws Exception {
		Activity self = host.tap(R.id.lay_User, ui_SelfInfo.class);
		self.findViewById(R.id.tvPhone).performClick();
		dialog("手机号码").findViewById(R.id.btnNeutral).performClick();
		Activity a = host.run(5000, ui_AddMoblie.class);
		// The send button is disabled while no phone number has been typed and enabled after a
		// valid 11-digit number.
		assertFalse(a.findViewById(R.id.btnSendSms).isEnabled());
		type(a, R.id.reg_phone, "13000000099");
		assertTrue(a.findViewById(R.id.btnSendSms).isEnabled());
	}

	@Test
	public void feedbackSendsTheMessage() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.btnFeedBack, ui_Feedback.class);
		assertEquals("13000000011,0371-55501111", text(a, R.id.edtPhone));
		type(a, R.id.edtTitle, "找货很方便");
		type(a, R.id.edtMsg, "希望增加更多城市");
		a.findViewById(R.id.btnSend).performClick();
		waitForToast("您的反馈信息提交成功，感谢");
		assertTrue(a.isFinishing());
		// Title and content are URL-encoded as GB2312, and the comma between the two phones is
		// encoded, so the Tel value 13000000011,0371-55501111 becomes 13000000011%2C0371-55501111.
		received("api.example:80/feedback/Doaddfeedback.asp Title=" + URLEncoder.encode("找货很方便", "GB2312") + "&Content="
				+ URLEncoder.encode("希望增加更多城市", "GB2312"), "&Tel=13000000011%2C0371-55501111&", "&user=driver01&", "-> 200");
	}

	@Test
	public void registerANewUserAndLogInAsIt() throws Exception {
		// The login screen from logOut is kept so that the test can check that registration fills
		// it in.
		Activity login = logOut();
		Activity a = host.tap(R.id.btnRegister, ui_Register.class);
		assertTrue(text(a, R.id.tvcity), text(a, R.id.tvcity).contains("郑州"));
		type(a, R.id.reg_phone, "13912345678");
		// the fast registration takes the mobile's last six digits as the password
		assertEquals("345678", text(a, R.id.reg_pwd));
		a.findViewById(R.id.btnSendSms).performClick();
		type(a, R.id.reg_sc, smsCode(ui_Register.class, "13912345678"));
		a.findViewById(R.id.btnRegister).performClick();
		// Confirming the 注册成功 dialog returns to the login screen with the new number already
		// entered, so a bare tap on btnLogin logs in.
		dialog("注册成功").findViewById(R.id.btnPositive).performClick();
		host.run(5000, ui_Login.class);
		assertEquals("13912345678", text(login, R.id.edtUser));
		login.findViewById(R.id.btnLogin).performClick();
		Activity main = host.run(30000, ui_Main.class);
		// A newly registered user's main title shows the 体验 level.
		assertEquals("CET - 车主版(体验)", text(main, R.id.tvName));
	}

	@Test
	public void registerWithoutTheSmsCodeIsRefused() throws Exception {
		logOut();
		Activity a = host.tap(R.id.btnRegister, ui_Register.class);
		type(a, R.id.reg_phone, "13912345670");
		a.findViewById(R.id.btnRegister).performClick();
		// With no SMS code typed, registration stops at the toast and the screen stays open.
		waitForToast("请输入正确的短信验证码");
		assertFalse(a.isFinishing());
	}

	@Test
	public void reSetPwdAndLogInWithTheNewPassword() throws Exception {
		Activity login = logOut();
		// The user name is typed on the login screen before the reset screen opens, and the reset
		// screen then asks about shipper03's bound mobile.
		type(login, R.id.edtUser, "shipper03");
		Activity a = host.tap(R.id.tvRePwd, ui_ReSetPwd.class);
		a.findViewById(R.id.btnNext).performClick();
		// the server names the mobile bound to the user
		waitFor("the bound mobile", () -> shown(a, R.id.layNext));
		assertEquals("13000000077", text(a, R.id.tvTel));
		a.findViewById(R.id.btnSendSms).performClick();
		type(a, R.id.edtSC, smsCode(ui_ReSetPwd.class, "13000000077"));
		type(a, R.id.edtIDCard, "370102198505050029");
		type(a, R.id.edtPwd, "864200");
		a.findViewById(R.id.btnSubmit).performClick();
		waitForToast("恭喜，重置密码成功");
		host.run(5000, ui_Login.class);
		type(login, R.id.edtUser, "shipper03");
		type(login, R.id.edtPwd, "864200");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(host.run(30000, ui_Main.class) instanceof ui_Main);
	}

	@Test
	public void carInfoShowsTheReviewState() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.tvCarInfo, ui_CarInfo.class);
		host.run(3000, null);
		assertEquals("审核通过", text(a, R.id.tvImage));
		assertTrue(shown(a, R.id.btnSave));
	}

	@Test
	public void setCarStateSendsTheStateAndDirection() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		Activity a = host.tap(R.id.btnCarState, ui_Set_Car_State.class);
		// The car line is compared with its exact spacing, including the trailing spaces.
		assertEquals("车辆信息：豫A12345  平板车  9.6米  18.0吨  ", text(a, R.id.setting_car_state_car_info));
		assertEquals("13000000011", text(a, R.id.btnSetMobile));
		// loaded, heading for 洛阳
		a.findViewById(R.id.setting_car_state_layout_true).performClick();
		a.findViewById(R.id.btnAddLoc).performClick();
		tapCell("河南");
		tapCell("洛阳");
		ShadowDialog.getLatestDialog().findViewById(R.id.msg_btnOk).performClick();
		GridView grid = (GridView) a.findViewById(R.id.gvCity);
		// The city grid's first cell must contain 洛阳 before the submit.
		assertTrue(((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString().contains("洛阳"));
		a.findViewById(R.id.btnSubmit).performClick();
		waitForToast("更新状态成功");
		received("mpc UsrCarSetStat [0, [410300], \"13000000011\"] -> {\"success\": 1}");
		// the direction keeps its name (its full name) when the screen opens again
		a.onBackPressed();
		host.run(1000, ui_SelfInfo.class);
		grid = (GridView) host.tap(R.id.btnCarState, ui_Set_Car_State.class).findViewById(R.id.gvCity);
		assertEquals(1, grid.getAdapter().getCount());
		// After reopening, the direction is listed once and by its full province and city name.
		assertEquals("河南省洛阳市", grid.getAdapter().getItem(0));
	}

	@Test
	public void modifyCarInfoSendsTheChange() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		host.tap(R.id.btnCarState, ui_Set_Car_State.class);
		Activity a = host.tap(R.id.btnGoModify, ui_ModifyCarInfo.class);
		assertEquals("9.6", text(a, R.id.edtCarLength));
		type(a, R.id.edtCarLength, "13");
		a.findViewById(R.id.btnSubmit).performClick();
		waitForToast("新的车辆信息已经提交成功，请耐心等待人工审核");
		assertTrue(a.isFinishing());
		// The changed car data travels as a GB2312-encoded feedback message that names the whole
		// new car line, with 13米 in place of 9.6.
		received("client.example:80/feedback/Doaddfeedback.asp", URLEncoder.encode("修改为：豫A12345，平板车，13米，18.0吨，张建国", "GB2312"),
				"&user=driver01&", "-> 200");
	}

	@Test
	public void webBrowseOpensTheOnlineHelp() throws Exception {
		host.tap(R.id.lay_User, ui_SelfInfo.class);
		host.tap(R.id.btnAbout, ui_About.class);
		Activity a = host.tap(R.id.btnOnlineHelp, ui_WebBrowse.class);
		assertEquals("帮助手册", text(a, R.id.tvName));
		// Only the URL last handed to the WebView is checked; nothing is loaded in the shadow.
		assertEquals("http://www.help.example/handset/index.html",
				shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void webBrowseOfANoticeRunsItsCallbackOnOK() throws Exception {
		// as NotifyMessage opens a server notice of type 1
		final boolean[] done = { false };
		// WebBrowse.callback is static and set before the page opens. A one-element array lets the
		// anonymous class record the call.
		WebBrowse.callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				done[0] = true;
			}
		};
		WebBrowse.openURL(host.top(), "http://appserver.example/nortador/notice.htm?id=1&username=driver01", "系统通知",
				WebBrowse.class);
		Activity a = host.run(5000, WebBrowse.class);
		assertEquals("系统通知", text(a, R.id.tvName));
		WebView web = (WebView) a.findViewById(R.id.webView);
		// Loading the OK address must be intercepted (returns true), run the callback and finish
		// the screen.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/OK"));
		assertTrue(done[0]);
		assertTrue(a.isFinishing());
	}

	@Test
	public void questionnaireIsAskedOnceAndItsAnswersKept() throws Exception {
		// on a phone that has not answered it, the app starts again
		PtConfig.Config.QusVer = null;
		PtConfig.Config.SaveToFile(null);
		host.launch();
		Activity a = host.run(15000, ui_Questionnaire.class);
		assertTrue(a instanceof ui_Questionnaire);
		assertEquals("用户调查", text(a, R.id.tvName));
		ViewGroup items = (ViewGroup) a.findViewById(R.id.mainview);
		assertEquals(2, items.getChildCount());
		for (int i = 0; i < items.getChildCount(); i++)
			((RadioGroup) items.getChildAt(i).findViewById(R.id.item_opts)).getChildAt(i).performClick();
		a.findViewById(R.id.btnSubmit).performClick();
		waitForToast("提交成功，感谢您的参与和支持");
		assertTrue(a.isFinishing());
		received("qus.htm", "-> 200");
		// the next start does not ask again
		host.launch();
		host.run(5000, ui_Questionnaire.class);
		assertFalse(host.top() instanceof ui_Questionnaire);
	}

	@Test
	public void authenticationSendsAGoodsOwnersApplication() throws Exception {
		// shipper02 has no real name, so after the login the app opens ui_Authentication by
		// itself, with the goods owner's part shown.
		host.loginAs("shipper02", "246810");
		// the app asks a user without a real name for it
		Activity a = host.run(5000, ui_Authentication.class);
		assertTrue(a instanceof ui_Authentication);
		assertEquals("", text(a, R.id.edtRealName));
		assertTrue(shown(a, R.id.lay_Goods));
		type(a, R.id.edtRealName, "孙立");
		type(a, R.id.edtIDCards, "410103197808080035");
		type(a, R.id.edtCorpName, "济南通达货运部");
		type(a, R.id.edtAddres, "济南市天桥区");
		a.findViewById(R.id.btnSubmit).performClick();
		waitForToast("认证资料已提交，请等待审核");
		assertTrue(a.isFinishing());
		// The real name is URL-encoded as UTF-8 here, unlike the GB2312 feedback requests.
		received("ApplyRealNameAuth.asp Use_UniqueKey=7c2e9b4d1a6f4e3b8d5c0a9f8e7d6c5b&Use_RealName=" + URLEncoder.encode("孙立", "UTF-8")
				+ "&Use_IDCardNo=410103197808080035&", "-> 200");
	}

	@Test
	public void historyTrackPlaysTheOwnDevicesSixHoursToTheEnd() throws Exception {
		// driver02's car is not certified yet: the personal centre offers the phone's own track
		Activity main = host.loginAs("driver02", "135790");
		host.tap(main, R.id.lay_User, ui_SelfInfo.class);
		ui_History_Track track = (ui_History_Track) host.tap(R.id.btnPath, ui_History_Track.class);
		assertEquals("我的历史轨迹", text(track, R.id.tvName));
		// from six hours ago until now
		Calendar from = Calendar.getInstance();
		// The start is six hours back from now, set in two dialogs: the date first, then the time.
		from.add(Calendar.HOUR_OF_DAY, -6);
		track.findViewById(R.id.btnSelDateS).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH),
				from.get(Calendar.DAY_OF_MONTH));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The app runs briefly after the date is confirmed, so the next getLatestDialog returns
		// the time picker and not the date picker.
		host.run(300, null);
		track.findViewById(R.id.btnSelTimeS).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// at the fastest speed
		track.findViewById(R.id.btnPlaySpeed).performClick();
		// Item 6 of the speed list is the fastest.
		host.pickItem(6);
		track.findViewById(R.id.btnPlay).performClick();
		// The track has loaded once it has a start point.
		waitFor("the track", () -> track.getStartPoint() != null);
		assertEquals("开始播放", text(track, R.id.tvState));
		// the phone drove to 34.5, stood there from 290 to 100 minutes ago, then drove to 34.8
		assertEquals(34.8, track.getEndPoint().latitude, 1e-6);
		// each step draws the next report, and 里程 adds up to the track's length on the end flag
		List<LatLng> shown = new ArrayList<LatLng>();
		// Steps one millisecond at a time until the end text shows or 30 seconds pass. Each new
		// curItem.pt is recorded; the check uses !=, so a point is recorded only when it is a
		// different object from the last one recorded.
		for (long end = System.currentTimeMillis() + 30000; !"播放结束，再次点击播放重新开始".equals(text(track, R.id.tvState))
				&& System.currentTimeMillis() < end;) {
			host.run(1, null);
			if (track.curItem.pt != null && (shown.isEmpty() || shown.get(shown.size() - 1) != track.curItem.pt))
				shown.add(track.curItem.pt);
		}
		// 42 reports; the one that ends the stand repeats the one before it and is passed over
		List<LatLng> reports = new ArrayList<LatLng>();
		// The expected list drops any report at zero distance from the one before it. getTrack
		// returns null after the last report, which ends the loop; the seed's 42 reports give 41.
		for (int i = 0; track.getTrack(i) != null; i++)
			if (i == 0 || MPoint.CalcMapDistance(track.getTrack(i - 1), track.getTrack(i)) > 0)
				reports.add(track.getTrack(i));
		assertEquals(41, reports.size());
		assertEquals(reports, shown);
		// The text before the first line break of the current item, which holds the 里程, must equal
		// that of the flag whose title ends in 终点.
		String played = track.curItem.msg.substring(0, track.curItem.msg.indexOf('\n'));
		String flag = null;
		for (int i = 0; i < track.getPointCount(); i++)
			if (track.getPointItem(i).title.endsWith("(终点)"))
				flag = track.getPointItem(i).msg;
		assertEquals(flag.substring(0, flag.indexOf('\n')), played);
		// The request names the device, then the start formatted by %tF %<tR:00. A start of 06:15
		// on 2027-03-10 gives 2027-03-10 06:15:00. The log prints the line break as the
		// two-character escapes.
		received("cs_Car_GetDatasForMobile", String.format("param=901234567890\\r\\n%tF %<tR:00", from));
	}

	@Test
	public void carInfoOfANewCarOwnerUploadsTheCarAndPhotos() throws Exception {
		// not yet reminded today: ui_Main asks the new car owner for his car
		PtConfig.Config.ydt_LastHintCarInfo = 0;
		host.loginAs("driver02", "135790");
		Activity a = host.run(5000, ui_CarInfo.class);
		assertTrue(a instanceof ui_CarInfo);
		// The save button only shows once the photo state has loaded.
		waitFor("the photo state", () -> shown(a, R.id.btnSave));
		type(a, R.id.edtRealName, "赵新民");
		type(a, R.id.edtIDCards, "410102199003030017");
		enterCar(a, "豫", "A", "D5678", 0);
		type(a, R.id.edtCarLength, "6.8");
		type(a, R.id.edtCarTonnage, "8");
		// three photos from the gallery
		for (int id : new int[] { R.id.imgPICC, R.id.imgPICZ, R.id.imgPICID })
			host.pickPhoto(a, id);
		a.findViewById(R.id.btnSave).performClick();
		waitForToast("保存车辆信息成功");
		assertTrue(a.isFinishing());
		// PICID is checked only for its opening '<'; the plate and the type come from enterCar.
		received("upload {'ACT': 'Upload', 'USERNAME': 'driver02'", "'CP': '豫AD5678', 'CX': '平板', 'CC': 6.8", "'PICID': '<",
				"'REALNAME': '赵新民', 'IDNO': '410102199003030017'} -> {'Result': True");
	}

	/**
	 * Runs after every test, including failed ones.
	 */
	@After
	public void closeScreens() throws Exception {
		// ends the screens' polling threads before the next test logs in
		host.closeAll();
	}

	/**
	 * A functional interface whose check may throw checked exceptions, such as the reflective
	 * reads in smsCode.
	 */
	private interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * The condition is tested before any run, so a condition that already holds returns at once.
	 * Each miss runs the app 100 ms. The ten-second limit is wall-clock time, checked only after a
	 * miss.
	 */
	private void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			host.run(100, null);
		}
	}

	/**
	 * Positions are counted from the first data row: with one header view, position 0 is adapter
	 * index 1.
	 */
	private static View row(YxdListView list, int position) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}

	/**
	 * The same header offset as row; the clicked view is null.
	 */
	private static void tapRow(YxdListView list, int position) {
		int p = list.getHeaderViewsCount() + position;
		list.performItemClick(null, p, p);
	}

	/**
	 * The bubble's views live inside the map view, so they are looked up there instead of in the
	 * activity.
	 */
	private static String bubble(MapBase map, int id) {
		return ((TextView) map.mMapView.findViewById(id)).getText().toString();
	}

	/** ui_Main's "我的车队" tile, with the fleet loaded. */
	private Activity openFleet(String user, String pwd) throws Exception {
		Activity main = host.loginAs(user, pwd);
		Activity cars = host.tap(main, R.id.lay_WDCD, ui_MyCars.class);
		final YxdListView list = (YxdListView) cars.findViewById(R.id.listview);
		waitFor("the fleet", new Check() {
			public boolean ok() {
				// The fleet counts as loaded once LBMP.MyCars has cars and the list shows one row
				// for each of them.
				return LBMP.MyCars.size() > 0 && rows(list) == LBMP.MyCars.size();
			}
		});
		return cars;
	}

	/** a tap on the fleet's first car (豫A66801, with a GPS terminal) */
	private Activity openFirstCar() throws Exception {
		Activity cars = openFleet("driver01", "123456");
		tapRow((YxdListView) cars.findViewById(R.id.listview), 0);
		// Row 0 of driver01's fleet is the car the GPS, track and smart location tests rely on.
		Activity info = host.run(5000, ui_MyCars_CarInfo.class);
		assertTrue(info instanceof ui_MyCars_CarInfo);
		return info;
	}

	private void waitForRows(ListView list, int n) throws Exception {
		waitFor(n + " rows", () -> rows(list) == n);
	}

	/** reloads the fleet from the server, as a pull on the list does */
	private void pullToRefresh(YxdListView list) throws Exception {
		// A reload is recognised by LBMP.MyCars.lastUpdate changing, not by the row count, which
		// may stay the same.
		long last = LBMP.MyCars.lastUpdate;
		list.startRefresh();
		waitFor("the reloaded fleet", () -> LBMP.MyCars.lastUpdate != last);
	}

	@Test
	public void myCarsAddsFindsAndDeletesACar() throws Exception {
		Activity cars = openFleet("driver01", "123456");
		YxdListView list = (YxdListView) cars.findViewById(R.id.listview);
		int before = rows(list);
		// "+" > 添加自定义车辆
		cars.findViewById(R.id.btnAdd).performClick();
		// The add menu is the latest popup window of the application; its item 2 opens a blank
		// ui_MyCars_CarInfo.
		ListView menu = (ListView) shadowOf(cars.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lstView);
		menu.performItemClick(null, 2, 2);
		Activity add = host.run(5000, ui_MyCars_CarInfo.class);
		assertEquals("添加车辆", text(add, R.id.tvName));
		enterCar(add, "豫", "A", "T5678", 2);
		type(add, R.id.edtCarLength, "7.2");
		type(add, R.id.edtCarTonnage, "12");
		type(add, R.id.edtDriver, "马超");
		type(add, R.id.edtPhone, "13000000039");
		add.findViewById(R.id.btnSave).performClick();
		// Saving must return to the same ui_MyCars instance, with the new car appended after the
		// existing ones.
		assertTrue(host.run(5000, ui_MyCars.class) == cars);
		assertEquals(before + 1, rows(list));
		View added = row(list, before);
		assertEquals("豫AT5678", text(added, R.id.title));
		assertEquals("车长7.2米，载重12吨，厢式", text(added, R.id.cartype));
		// the server keeps it: a refresh lists it with the id it gave
		int id = LBMP.MyCars.get(before).id;
		pullToRefresh(list);
		assertEquals(before + 1, rows(list));
		assertEquals(id, LBMP.MyCars.get(before).id);
		assertEquals("联系人: 马超", text(row(list, before), R.id.linkman));
		// a search by part of the number finds only it
		type(cars, R.id.edtFind, "T56");
		assertEquals(1, rows(list));
		assertEquals("豫AT5678", text(row(list, 0), R.id.title));
		cars.findViewById(R.id.clearfind).performClick();
		// delete mode, then its row's delete button
		cars.findViewById(R.id.btnDelete).performClick();
		row(list, before).findViewById(R.id.delete).performClick();
		waitForRows(list, before);
		cars.findViewById(R.id.btnClear).performClick();
		pullToRefresh(list);
		assertEquals(before, rows(list));
		// After the reload, indexOf by id finds nothing, so the deletion reached the server.
		assertEquals(-1, LBMP.MyCars.indexOf(id));
	}

	@Test
	public void carInfoChangesTheDriverAndTheLinesAndKeepsTheRemark() throws Exception {
		// the fleet's third car, 豫C11203, with one common line and a remark
		Activity cars = openFleet("driver01", "123456");
		YxdListView list = (YxdListView) cars.findViewById(R.id.listview);
		tapRow(list, 2);
		Activity info = host.run(5000, ui_MyCars_CarInfo.class);
		assertEquals("车辆资料", text(info, R.id.tvName));
		assertEquals("豫C11203", text(info, R.id.tvCarNumber));
		// The remark arrives after the screen opens, so the test waits for it.
		waitFor("the remark", () -> "长期跑山东".equals(text(info, R.id.edtRemark)));
		assertTrue(shown(info, R.id.layLine_1));
		type(info, R.id.edtDriver, "马超");
		info.findViewById(R.id.imgDelete_1).performClick();
		assertFalse(shown(info, R.id.layLine_1));
		info.findViewById(R.id.btnSave).performClick();
		assertTrue(host.run(5000, ui_MyCars.class) == cars);
		// the server keeps the change and the remark: a reload shows them
		pullToRefresh(list);
		assertEquals("联系人: 马超", text(row(list, 2), R.id.linkman));
		// With its only line deleted, the car's path is empty after the reload.
		assertEquals("", LBMP.MyCars.get(2).path);
		tapRow(list, 2);
		Activity again = host.run(5000, ui_MyCars_CarInfo.class);
		waitFor("the kept remark", () -> "长期跑山东".equals(text(again, R.id.edtRemark)));
	}

	@Test
	public void carInfoAsksToSaveADeletedLine() throws Exception {
		Activity info = openFirstCar();
		waitFor("the lines", () -> shown(info, R.id.layLine_1));
		info.findViewById(R.id.imgDelete_1).performClick();
		// Backing out with an unsaved deleted line must ask 是否保存 and leave the screen open.
		info.onBackPressed();
		dialog("是否保存");
		assertFalse(info.isFinishing());
	}

	@Test
	public void gpsMapShowsWhereTheTerminalIsAndItsWeather() throws Exception {
		final ui_Gps_BaiduMap map = (ui_Gps_BaiduMap) host.tap(openFirstCar(), R.id.btnGPS, ui_Gps_BaiduMap.class);
		// first the list's position (base station), then the terminal's last GPS data, its address and weather
		waitFor("the terminal's place", new Check() {
			public boolean ok() {
				return bubble(map, R.id.map_bubbleText).contains("陇海西路200号\n天气状况: ");
			}
		});
		assertTrue(bubble(map, R.id.map_bubbleTitle).startsWith("豫A66801 ("));
		String value = bubble(map, R.id.map_bubbleText);
		assertTrue(value, value.startsWith("终端号: 60000000031\n司机电话: 13000000031\n"));
		assertTrue(value, value.endsWith("\n当前位置: 河南省郑州市中原区陇海西路200号\n天气状况: 晴,28 ~ 16℃,南风3-4级"));
		// Point 0 stands at the terminal's GPS latitude.
		assertEquals(34.6, map.getPointItem(0).pt.latitude, 1e-6);
	}

	@Test
	public void carWithATerminalSavesUnchangedAndItsTrackLoads() throws Exception {
		Activity info = openFirstCar();
		// The engine number shows once the car's details have loaded; saving them unchanged must
		// still succeed.
		waitFor("the engine number", () -> "YC6L0031".equals(text(info, R.id.edtFDJH)));
		assertEquals("60000000031", text(info, R.id.edtDevNo));
		info.findViewById(R.id.btnSave).performClick();
		waitForToast("提交成功");
		Activity cars = host.run(5000, ui_MyCars.class);
		tapRow((YxdListView) cars.findViewById(R.id.listview), 0);
		final ui_History_Track track = (ui_History_Track) host.tap(host.run(5000, ui_MyCars_CarInfo.class), R.id.btnTrack,
				ui_History_Track.class);
		assertEquals("豫A66801", text(track, R.id.tvName));
		TextView start = (TextView) track.findViewById(R.id.tvStart);
		// By default the track starts at midnight.
		assertTrue(start.getText().toString().endsWith(" 00:00"));
		// the last 20 hours hold the whole track of the seed
		start.setText(android.text.format.DateFormat.format("yyyy-MM-dd kk:mm",
				System.currentTimeMillis() - 20 * 3600 * 1000L));
		track.findViewById(R.id.btnPlay).performClick();
		waitFor("the track", new Check() {
			public boolean ok() {
				return track.getStartPoint() != null;
			}
		});
		assertEquals("开始播放", text(track, R.id.tvState));
		assertEquals(34.7485, track.getStartPoint().latitude, 1e-6);
		assertEquals(34.6, track.getEndPoint().latitude, 1e-6);
	}

	@Test
	public void historyTrackPlayedAgainFlagsTheNewStart() throws Exception {
		final ui_History_Track track = (ui_History_Track) host.tap(openFirstCar(), R.id.btnTrack, ui_History_Track.class);
		TextView start = (TextView) track.findViewById(R.id.tvStart);
		// the last 3 hours start on the way from 34.7189 to 34.0357
		start.setText(android.text.format.DateFormat.format("yyyy-MM-dd kk:mm",
				System.currentTimeMillis() - 3 * 3600 * 1000L));
		track.findViewById(R.id.btnPlay).performClick();
		waitFor("the track", () -> track.getStartPoint() != null);
		// Stopping between the two plays is the state in which the start flag has to move.
		track.findViewById(R.id.btnStop).performClick();
		// played again over the last 20 hours: the start flag stands at the new start
		start.setText(android.text.format.DateFormat.format("yyyy-MM-dd kk:mm",
				System.currentTimeMillis() - 20 * 3600 * 1000L));
		track.findViewById(R.id.btnPlay).performClick();
		waitFor("the second track", () -> "开始播放".equals(text(track, R.id.tvState)));
		// The first point item's marker must sit at the second play's start, 34.7485, not at the
		// first play's start.
		assertEquals(34.7485, track.getPointItem(0).marker.getPosition().latitude, 1e-6);
	}

	@Test
	public void phoneMapLocShowsTheSmartLocation() throws Exception {
		final ui_Phone_MapLoc map = (ui_Phone_MapLoc) host.tap(openFirstCar(), R.id.btnSmartLBS, ui_Phone_MapLoc.class);
		assertEquals("豫A66801", text(map, R.id.tvName));
		assertEquals("智能定位", bubble(map, R.id.map_bubbleTitle));
		String value = bubble(map, R.id.map_bubbleText);
		assertTrue(value, value.startsWith("车牌号码: 豫A66801"));
		assertTrue(value, value.contains("\n司机姓名: 王强\n随车手机: 13000000031\n定位时间: "));
		assertTrue(value, value.contains("\n位置: 河南省郑州市\n"));
	}

	@Test
	public void userLocationShowsTheChatPlace() throws Exception {
		Activity main = host.loginAs("driver01", "123456");
		// as PtInitIM.onShowMap does for a location message
		ui_UserLocation.showLatLng(main, 34.7485, 113.6133, "位置信息", "河南省郑州市中原区");
		ui_UserLocation map = (ui_UserLocation) host.run(5000, ui_UserLocation.class);
		assertEquals("位置信息", text(map, R.id.tvName));
		assertEquals("[位置]", bubble(map, R.id.map_bubbleTitle));
		// The bubble text is the address, a blank line, and a fixed notice.
		assertEquals("河南省郑州市中原区\n\n此位置信息仅供参考，无任何法律效力", bubble(map, R.id.map_bubbleText));
		assertEquals(113.6133, map.getPointItem(0).pt.longitude, 1e-6);
	}

	@Test
	public void nearbyListsTheSitesAndTheirContact() throws Exception {
		Activity main = host.loginAs("driver01", "123456");
		Activity nearby = host.tap(main, R.id.lay_FuJing, ui_New_Nearby.class);
		final YxdListView list = (YxdListView) nearby.findViewById(R.id.listview);
		waitFor("the sites", new Check() {
			public boolean ok() {
				return rows(list) > 0;
			}
		});
		// the seed's five sites and the shipper's company, nearest first
		assertEquals(6, rows(list));
		assertEquals("郑州中原物流港", text(row(list, 0), R.id.item_nearby_name));
		assertEquals("距离2公里", text(row(list, 0), R.id.item_nearby_distance));
		assertEquals("金水配货站", text(row(list, 1), R.id.item_nearby_name));
		assertEquals("北京顺达物流有限公司", text(row(list, 5), R.id.item_nearby_name));
		tapRow(list, 1);
		// Tapping a site shows its contact in a dialog, recognised by its btnCall.
		waitFor("the contact", new Check() {
			public boolean ok() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.btnCall) != null;
			}
		});
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("金水配货站", ((TextView) d.findViewById(R.id.ex_nearby_info_title)).getText().toString());
		assertEquals("地址：郑州市金水区北三环配货站", ((TextView) d.findViewById(R.id.tvMsg)).getText().toString());
		assertEquals("13000000052, 0371-55505252", ((TextView) d.findViewById(R.id.tvTel)).getText().toString());
		assertEquals("真实姓名：周平", ((TextView) d.findViewById(R.id.tvHint)).getText().toString());
	}

	@Test
	public void garageListsTheNearbyCars() throws Exception {
		host.loginAs("driver01", "123456");
		// as ui_New_Nearby's "去找车" opens it: a car client gets no filters and the nearest first
		Activity garage = host.start(ui_Garage.class, new Intent());
		assertEquals(View.GONE, garage.findViewById(R.id.layoutCondition).getVisibility());
		final YxdListView list = (YxdListView) garage.findViewById(R.id.listview);
		waitFor("the cars", new Check() {
			public boolean ok() {
				return rows(list) > 0;
			}
		});
		assertEquals(5, rows(list));
		View first = row(list, 0);
		assertEquals("陈师傅", text(first, R.id.item_nearby_name));
		assertEquals("9.6米/", text(first, R.id.item_nearby_len));
		assertEquals("18.0吨", text(first, R.id.item_nearby_load));
		assertEquals("空车", text(first, R.id.item_nearby_status));
		assertTrue(text(first, R.id.item_nearby_extdir).startsWith("流向："));
		assertTrue(text(first, R.id.item_nearby_time).endsWith("分钟前"));
		assertEquals("距离8公里", text(first, R.id.item_nearby_distance));
		assertEquals("郑师傅", text(row(list, 4), R.id.item_nearby_name));
	}

	/**
	 * Depth-first search that returns v itself when it is a GridView; the loop stops as soon as a
	 * grid is found.
	 */
	private static GridView grid(View v) {
		GridView g = v instanceof GridView ? (GridView) v : null;
		for (int i = 0; g == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			g = grid(((ViewGroup) v).getChildAt(i));
		return g;
	}

	/** taps item of the grid dialog that tapping view id of a shows */
	private static void pickFilter(Activity a, int id, int item) {
		a.findViewById(id).performClick();
		grid(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, item, item);
	}

	@Test
	public void garageFiltersTheNearbyCars() throws Exception {
		// a shipper with a real name: 找车 from the main screen, with its filters
		Activity main = host.loginAs("shipper01", "654321");
		Activity garage = host.tap(main, R.id.lay_FuJing, ui_Garage.class);
		assertTrue(shown(garage, R.id.layoutCondition));
		YxdListView list = (YxdListView) garage.findViewById(R.id.listview);
		// A shipper sees six cars before any filter.
		host.runUntilRows(list, 1);
		assertEquals(6, rows(list));
		// within 50 km of the phone in 郑州: the car owner driver01, 陈师傅 and 吴师傅
		pickFilter(garage, R.id.tvRadius, 0);
		assertEquals("50公里", text(garage, R.id.tvRadius));
		waitForRows(list, 3);
		// heading for 北京: 陈师傅 goes there, 吴师傅 anywhere
		garage.findViewById(R.id.tvDest).performClick();
		// The destination dialog is held in a local because tapCell works on whichever dialog is
		// latest.
		Dialog dest = ShadowDialog.getLatestDialog();
		tapCell("北京");
		dest.findViewById(R.id.msg_btnOk).performClick();
		assertEquals("北京市", text(garage, R.id.tvDest));
		waitForRows(list, 2);
		// at least 13 m long: 吴师傅's car
		pickFilter(garage, R.id.tvLen, 5);
		assertEquals("13米", text(garage, R.id.tvLen));
		waitForRows(list, 1);
		assertEquals("吴师傅", text(row(list, 0), R.id.item_nearby_name));
	}

	/** Taps the cell that starts with name in the grid of a city picker. */
	private static void tapCell(View picker, String name) {
		// Picks the first cell whose text starts with name, so 山东 matches 山东省; a name that is the
		// prefix of an earlier cell would pick that cell. It fails when no cell matches.
		GridView grid = (GridView) picker.findViewById(R.id.grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (text(grid.getAdapter().getView(i, null, grid), R.id.gridview_text).startsWith(name)) {
				grid.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(name + " is not in the grid");
	}

	@Test
	public void selCityHandsTheStartToTheCarMessage() throws Exception {
		Activity main = host.loginAs("driver01", "123456");
		// 发布车源 > 出发地
		Activity put = host.tap(main, R.id.lay_FaBuCY, phb.cet.ydt.ui_YDT_PutMsg.class);
		// The picker closes by itself once the district is tapped and hands back province, city
		// and district joined by dashes.
		Activity sel = host.tap(put, R.id.btnFrom, ui_SelCity.class);
		assertEquals("出发地", text(sel, R.id.tvName));
		assertFalse(shown(sel, R.id.layDetailed));
		View city = sel.findViewById(R.id.layCity);
		city.findViewById(R.id.chkbtn_province).performClick();
		tapCell(city, "山东");
		tapCell(city, "青岛");
		tapCell(city, "市南");
		assertTrue(host.run(5000, phb.cet.ydt.ui_YDT_PutMsg.class) == put);
		assertEquals("山东-青岛市-市南区", text(put, R.id.btnFrom));
	}

	@Test
	public void selLineHandsTheLineToTheCar() throws Exception {
		Activity info = openFirstCar();
		// 添加 a common line: from where the phone is (郑州) to 济南
		Activity sel = host.tap(info, R.id.btnAdd, ui_SelLine.class);
		assertEquals("添加常用线路", text(sel, R.id.tvName));
		CheckBox fromCity = (CheckBox) sel.findViewById(R.id.layFrom).findViewById(R.id.chkbtn_city);
		// The start city fills in from the phone's location and has to be there before the line is
		// submitted.
		waitFor("the phone's city", () -> fromCity.getText().length() > 0);
		View to = sel.findViewById(R.id.layTo);
		to.findViewById(R.id.chkbtn_province).performClick();
		tapCell(to, "山东");
		tapCell(to, "济南");
		sel.findViewById(R.id.btnSubmit).performClick();
		assertTrue(host.run(5000, ui_MyCars_CarInfo.class) == info);
		// the car's two lines, then the new one
		assertTrue(shown(info, R.id.layLine_3));
		assertEquals("郑州市  ->  济南市", text(info, R.id.tvTitle_3));
	}

	/** The first view of class cls in the tree of v, or null. */
	private static <T extends View> T first(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = first(((ViewGroup) v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void shareCarsFilterByTypeAndShowTheOwnersCard() throws Exception {
		// nothing in the app starts it: opened as a launcher-less screen
		Activity share = host.start(ui_ShareCars.class, new Intent());
		YxdListView list = (YxdListView) share.findViewById(R.id.listview);
		// The shared list holds four cars before any filter.
		waitFor("the shared cars", () -> rows(list) == 4);
		share.findViewById(R.id.tvCarType).performClick();
		GridView types = first(dialog("车型").getWindow().getDecorView(), GridView.class);
		// The grid starts with 不限, so each car type sits one place after its index in
		// LBMP.CARTYPE; a type missing from that list would give 0, which is 不限.
		int p = Arrays.asList(LBMP.CARTYPE).indexOf("保温冷藏") + 1;    // after 不限
		types.performItemClick(null, p, p);
		waitFor("the refrigerated cars", () -> rows(list) == 1);
		assertEquals("鲁A77164", text(row(list, 0), R.id.title));
		assertEquals("车长7.6米，载重10吨，保温冷藏", text(row(list, 0), R.id.cartype));
		tapRow(list, 0);
		// Tapping a shared car opens its owner's card, with the car's plate on it.
		Activity card = host.run(5000, nortador.im.ui_ChatUserInfo.class);
		assertTrue(card instanceof nortador.im.ui_ChatUserInfo);
		assertEquals("孙立", text(card, R.id.tvUserNick));
		assertEquals("鲁A77164", text(card, R.id.tvCarNumber));
	}

	@Test
	public void accessorialServiceShowsTheServiceGrid() throws Exception {
		Activity main = host.loginAs("driver01", "123456");
		Activity svr = host.tap(main, R.id.lay_Svr, ui_AccessorialService.class);
		GridView grid = (GridView) svr.findViewById(R.id.grid_view);
		// The service grid has 18 cells; cell 0 is 三证核查 and cell 13 is 天气预报.
		assertEquals(18, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("三证核查", text(cell, R.id.gridview_text));
		assertEquals("天气预报", text(grid.getAdapter().getView(13, null, grid), R.id.gridview_text));
	}
}
