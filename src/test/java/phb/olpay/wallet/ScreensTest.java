package phb.olpay.wallet;

import static testsupport.AppHost.text;
import static testsupport.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import nortador.ui.YxdAlertDialog;
import testsupport.AppHost;
import testsupport.StandInServer;

/**
 * Each wallet screen opens as the app opens it (logged in as driver01, whose wallet the stand-in
 * server seeds) and shows what its onCreate fills in; the wallet's jobs are done as a user does
 * them, and show what the stand-in server answers (it never takes a payment).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppHost host;
	private Activity main;

	@Before
	public void logIn() throws Exception {
		host = new AppHost();
		main = host.loginAs("driver01", "123456");
	}

	@After
	public void closeScreens() throws Exception {
		// closing the wallet ends its session before the next test logs in, maybe as another user
		host.closeAll();
	}

	private void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			host.run(200, null);
		}
	}

	/** Opens the wallet from the home screen's tile and waits until it shows the balance. */
	private ui_OLPay_Main openWallet() throws Exception {
		main.findViewById(R.id.lay_Qianbao).performClick();
		final ui_OLPay_Main wallet = (ui_OLPay_Main) host.run(10000, ui_OLPay_Main.class);
		waitFor("the balance", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(wallet, R.id.tvMoney).contains("可用");
			}
		});
		return wallet;
	}

	/** The text of the views of row i of a list, through the screen's own adapter. */
	private static String row(ListView list, int i, int... ids) {
		ListAdapter adapter = list.getAdapter();
		View v = adapter.getView(i + list.getHeaderViewsCount(), null, list);
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(((TextView) v.findViewById(id)).getText()).append('|');
		return sb.toString();
	}

	/** Waits until the latest hint (toast) starts with text; returns it. */
	private String hint(String text) throws Exception {
		waitFor("the hint " + text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types pwd on the pay-password screen that the app opens for a result, and confirms it. */
	private void typePwd(String pwd) throws Exception {
		Activity set = host.run(10000, ui_OLPay_SetPwd.class);
		((TextView) set.findViewById(R.id.inputView)).setText(pwd);
		set.findViewById(R.id.btnNext).performClick();
	}

	@Test
	public void walletHomeShowsTheAccountAndItsBalance() throws Exception {
		final ui_OLPay_Main wallet = openWallet();
		assertEquals("我的账户: driver01", text(wallet, R.id.tvUser));
		// 1250 yuan, 50 of them held for an escrow transaction that is not yet complete (the
		// screen may first draw the balance it knew before the server answers)
		waitFor("¥1250.00 (¥1200.00可用)", () -> text(wallet, R.id.tvMoney).equals("¥1250.00 (¥1200.00可用)"));
	}

	@Test
	public void paymentToAnotherUserIsLeftUnpaid() throws Exception {
		// ui_ChatUserInfo's pay button (IM.onShowPayMent): the user, no ident, his car and city
		ui_OLPay_PayMent.showPayMent(main, "shipper01", null, "北京", true);
		final Activity pay = host.run(10000, ui_OLPay_PayMent.class);
		waitFor("the payee", () -> text(pay, R.id.tvUser).length() > 0);
		assertEquals("shipper01 (李明)", text(pay, R.id.tvUser));
		assertEquals("付款前请核对收款人的用户名和真实姓名，付款后资金直接进入对方钱包。", text(pay, R.id.tvHint));
		pay.findViewById(R.id.tvPayType).performClick();
		host.pickItem(0);
		assertEquals("余额支付", text(pay, R.id.tvPayType));
		((TextView) pay.findViewById(R.id.edtMenory)).setText("66.6");
		((TextView) pay.findViewById(R.id.edtRemark)).setText("北京 押车费");
		pay.findViewById(R.id.btnNext).performClick();
		typePwd("135790");
		// the server takes the password and records the order, which nothing pays here
		assertTrue(hint("付款失败: (6) 订单P").endsWith("未支付：无法完成扣款"));
		ListView lv = (ListView) host.tap(pay, R.id.btnList, ui_OLPay_PayList.class).findViewById(R.id.listview);
		host.runUntilRows(lv, 2);
		assertEquals("shipper01|付款|北京 押车费|¥66.60|", row(lv, 0, R.id.tvuser, R.id.tvstate, R.id.tvcontent, R.id.tvcost));
	}

	@Test
	public void rechargeReportsTheUnpaidOrderOfTheUnionPayPlugin() throws Exception {
		final Activity recharge = host.tap(openWallet(), R.id.btnRecharge, ui_OLPay_Recharge.class);
		((TextView) recharge.findViewById(R.id.edtMenory)).setText("100");
		recharge.findViewById(R.id.btnNext).performClick();
		// the server makes the order; its number goes to the UnionPay plugin, which answers at once
		final Activity[] plugin = new Activity[1];
		waitFor("the UnionPay plugin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < host.started.size(); i++)
					if (host.started.get(i).get() instanceof com.unionpay.uppay.PayActivity)
						plugin[0] = host.started.get(i).get();
				return plugin[0] != null && plugin[0].isFinishing();
			}
		});
		shadowOf(recharge).receiveResult(plugin[0].getIntent(), shadowOf(plugin[0]).getResultCode(),
				shadowOf(plugin[0]).getResultIntent());
		host.run(300, null);
		YxdAlertDialog dlg = (YxdAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("支付结果通知", dlg.getTitle().toString());
		assertEquals("用户取消了支付", dlg.getMessage().toString());
		assertTrue(!recharge.isFinishing());
	}

	@Test
	public void rechargeRefusesMoreThanTenThousandYuan() throws Exception {
		Activity recharge = host.tap(openWallet(), R.id.btnRecharge, ui_OLPay_Recharge.class);
		((TextView) recharge.findViewById(R.id.edtMenory)).setText("10000.01");
		recharge.findViewById(R.id.btnNext).performClick();
		assertEquals("单次最大充值金额不能超过10000元", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withdrawalToThePayoutCardIsLeftUnpaid() throws Exception {
		final Activity extract = host.tap(openWallet(), R.id.btnPayBank, ui_OLPay_Extract.class);
		waitFor("the card", () -> text(extract, R.id.tvCardNo).length() > 0);
		assertEquals("当前可用金额1200.0元", text(extract, R.id.tvAccountMoney));
		assertEquals("建设银行", text(extract, R.id.tvBank));
		assertEquals("尾号 5678 银行卡", text(extract, R.id.tvCardNo));
		assertTrue(text(extract, R.id.tvHint).startsWith("提现手续费: 每笔2元\n"));
		((TextView) extract.findViewById(R.id.edtMenory)).setText("300.5");
		extract.findViewById(R.id.btnNext).performClick();
		typePwd("135790");
		assertTrue(hint("提现失败, (6) 提现订单P").endsWith("未能转出：银行通道不可用"));
	}

	/** Binds a new 建设银行 card of holder (ID card idNo) from screen a's card row; a shows it. */
	private void bindCard(Activity a, String holder, String idNo) throws Exception {
		waitFor("the cards", () -> a.findViewById(R.id.layCard).hasOnClickListeners());
		Activity bind = host.tap(a, R.id.layCard, ui_OLPay_BindingCard.class);
		((TextView) bind.findViewById(R.id.edtCardName)).setText(holder);
		((TextView) bind.findViewById(R.id.edtIDCardNumber)).setText(idNo);
		((TextView) bind.findViewById(R.id.edtCardNumber)).setText("6227009876543210");
		// what the city picker writes
		((TextView) bind.findViewById(R.id.tvBankCity)).setText("河南-郑州市");
		bind.findViewById(R.id.tvBankName).performClick();
		// the branches of the card's bank in that city: 金水, 中原路
		host.pickItem(1);
		assertEquals("中国建设银行郑州中原路支行", text(bind, R.id.tvBankName));
		((TextView) bind.findViewById(R.id.edtCardMobile)).setText("13000000055");
		ViewGroup form = (ViewGroup) bind.findViewById(R.id.layBank).getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
		waitFor("the bound card", () -> host.top() == a && text(a, R.id.tvCardNo).length() > 0);
		assertEquals("建设银行", text(a, R.id.tvBank));
		assertEquals("尾号 3210 银行卡", text(a, R.id.tvCardNo));
	}

	@Test
	public void cardBoundOnTheTransferScreenTakesTheTransferToItsQRPicture() throws Exception {
		// shipper03's wallet has no card yet
		main = host.loginAs("shipper03", "975310");
		Activity transfer = host.tap(openWallet(), R.id.btnInMoney, ui_OLPay_TransferMoney.class);
		bindCard(transfer, "钱守信", "370102198505050029");
		transfer.findViewById(R.id.tvTransferWay).performClick();
		host.pickItem(0);
		((TextView) transfer.findViewById(R.id.edtMenory)).setText("100");
		transfer.findViewById(R.id.btnTransfer).performClick();
		waitFor("the QR picture", () -> {
			ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgQRCode);
			return qr != null && qr.getDrawable() != null;
		});
		YxdAlertDialog dlg = (YxdAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("使用支付宝转账", dlg.getTitle().toString());
		assertEquals("用支付宝扫一扫转账", ((TextView) dlg.findViewById(R.id.tvQRCodeTip)).getText().toString());
	}

	@Test
	public void cardBoundFromTheWithdrawalBecomesItsPayoutCard() throws Exception {
		// shipper02's wallet has no card yet
		main = host.loginAs("shipper02", "246810");
		Activity extract = host.tap(openWallet(), R.id.btnPayBank, ui_OLPay_Extract.class);
		bindCard(extract, "王强", "37010219850615003X");
		// the withdrawal goes on to the pay password
		((TextView) extract.findViewById(R.id.edtMenory)).setText("10");
		host.tap(extract, R.id.btnNext, ui_OLPay_SetPwd.class);
	}

	@Test
	public void authIDCardsFillsInTheUsersRealName() throws Exception {
		openWallet();
		// ui_OLPay_PayMent and ui_OLPay_Extract open it when the wallet asks for a real name
		Activity auth = host.start(ui_OLPay_AuthIDCards.class, new Intent());
		assertEquals("张建国", text(auth, R.id.edtRealName));
		assertEquals("410102198001010018", text(auth, R.id.edtIDCards));
	}

	@Test
	public void payPasswordSetFirstIsTheOldOneOfTheNextChange() throws Exception {
		// shipper02's wallet has no pay password yet: paying asks for one first
		main = host.loginAs("shipper02", "246810");
		Activity wallet = openWallet();
		wallet.findViewById(R.id.btnPay).performClick();
		assertEquals("请设置新支付密码(必须是6位数字)", text(host.run(10000, ui_OLPay_SetPwd.class), R.id.tvHint));
		typePwd("520131");
		typePwd("520131");
		hint("支付密码设置成功");
		ShadowToast.reset();
		// a change takes it as the old password, which the server checks
		assertEquals("请输入原支付密码", text(host.tap(wallet, R.id.tvPayPwd, ui_OLPay_SetPwd.class), R.id.tvHint));
		typePwd("520131");
		typePwd("131025");
		typePwd("131025");
		hint("支付密码设置成功");
	}

	@Test
	public void payListShowsThePaymentsOfTheChosenType() throws Exception {
		Activity list = host.tap(openWallet(), R.id.tvPayList, ui_OLPay_PayList.class);
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		assertEquals("交易记录", text(list, R.id.tvName));
		host.runUntilRows(lv, 3);
		// the 收款 tab: the server lists only what others paid to driver01
		list.findViewById(R.id.btnReceivables).performClick();
		waitFor("the payments received", () -> rows(lv) == 1);
		assertEquals("shipper01|收款|郑州-北京 钢材运费|2024-05-08 10:20|¥800.00|",
				row(lv, 0, R.id.tvuser, R.id.tvstate, R.id.tvcontent, R.id.tvtime, R.id.tvcost));
	}

	@Test
	public void viewHtmlShowsThePageOfTheRecharge() throws Exception {
		// what ui_OLPay_Recharge opens when the server answers the recharge with a page (error 2)
		String page = "<html><body>请在银行页面完成充值付款</body></html>";
		Intent it = new Intent();
		it.putExtra("title", "充值付款");
		it.putExtra("textsize", 2);
		it.putExtra("content", page);
		Activity view = host.start(ui_OLPay_ViewHtml.class, it);
		assertEquals("充值付款", text(view, R.id.tvName));
		ShadowWebView web = shadowOf((android.webkit.WebView) view.findViewById(R.id.webView));
		assertEquals(page, web.getLastLoadDataWithBaseURL().data);
	}

	/** Opens the carried goods from the home screen's tile and waits for its rows. */
	private ListView openCarriedGoods(final int rows) throws Exception {
		main.findViewById(R.id.lay_WCHY).performClick();
		Activity list = host.run(10000, ui_OLPay_WCHY_List.class);
		assertTrue(list instanceof ui_OLPay_WCHY_List);
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		waitFor("the orders", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= rows;
			}
		});
		return lv;
	}

	@Test
	public void wchyStateUpdateIsKeptByTheServer() throws Exception {
		ListView lv = openCarriedGoods(2);
		assertEquals("承运货物", text((Activity) lv.getContext(), R.id.tvName));
		assertEquals("郑州市|北京市|钢材 / 18.0吨 / 郑州市中原区建设路|运费: 4500.00 元|开始运货|",
				row(lv, 1, R.id.tvfrom, R.id.tvto, R.id.tvvalue, R.id.tvprice, R.id.btnState));
		lv.getAdapter().getView(1 + lv.getHeaderViewsCount(), null, lv).findViewById(R.id.btnState).performClick();
		hint("订单状态更新成功");
		// opened again, the list shows the state the server now keeps: loaded
		((Activity) lv.getContext()).finish();
		host.run(3000, phb.cet.ui_Main.class);
		assertEquals("到达目的地|", row(openCarriedGoods(2), 1, R.id.btnState));
	}

	@Test
	public void wchyContractMakesTheDriverTheCarrierOfTheScannedOrder() throws Exception {
		final ListView lv = openCarriedGoods(2);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		((ViewGroup) ((Activity) lv.getContext()).findViewById(R.id.layTitle)).getChildAt(2).performClick();
		Activity capture = host.run(10000, nortador.qrcode.ui_QRCodeCapture.class);
		// what the scanner hands back when it reads the order's code: its 15-digit number
		capture.setResult(Activity.RESULT_OK, new Intent().putExtra("result", "202405090000005"));
		capture.finish();
		Activity ht = host.run(10000, ui_OLPay_WCHY_HT.class);
		assertEquals("订单号码: 202405090000005", text(ht, R.id.tvgnum));
		assertEquals("运费: 5200.00 元", text(ht, R.id.tvprice));
		// name and ID card come from the driver's profile
		assertEquals("张建国", text(ht, R.id.edtName));
		((TextView) ht.findViewById(R.id.edtXSZ)).setText("410100200812345");
		((TextView) ht.findViewById(R.id.edtYYZ)).setText("410100012345");
		((TextView) ht.findViewById(R.id.edtCYZGZ)).setText("410102198001010018");
		((TextView) ht.findViewById(R.id.edtTel)).setText("13000000011");
		((TextView) ht.findViewById(R.id.edtRoadNo)).setText("豫410100012345");
		((TextView) ht.findViewById(R.id.edtVehicle)).setText("18");
		// what the car-number picker writes
		((TextView) ht.findViewById(R.id.edtTruckNo)).setText("豫A12345");
		ht.findViewById(R.id.btnNext).performClick();
		hint("提交成功");
		waitFor("the order in the list", () -> rows(lv) == 3);
		assertEquals("许昌市|广州市|瓷砖 / 25.0吨 / 许昌市魏都区许继大道|运费: 5200.00 元|开始运货|",
				row(lv, 2, R.id.tvfrom, R.id.tvto, R.id.tvvalue, R.id.tvprice, R.id.btnState));
	}

	@Test
	public void wchyFpSendsTheInvoiceWithItsExpressCompanyAndNumber() throws Exception {
		ListView lv = openCarriedGoods(2);
		View first = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		lv.performItemClick(first, lv.getHeaderViewsCount(), 0);
		Activity fp = host.run(10000, ui_OLPay_WCHY_FP.class);
		assertEquals("202405120000002", text(fp, R.id.tvGnumber));
		fp.findViewById(R.id.edtKDCompany).performClick();
		host.pickItem(5);
		assertEquals("EMS", text(fp, R.id.edtKDCompany));
		((TextView) fp.findViewById(R.id.edtKDnumber)).setText("1180012345678");
		// the invoice's photo from the gallery
		host.pickPhoto(fp, R.id.imgFP);
		ViewGroup form = (ViewGroup) fp.findViewById(R.id.imgFP).getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
		hint("提交成功");
		// EMS is the sixth company
		waitFor("the invoice at the server", () -> StandInServer.output().lines().anyMatch(l -> l.startsWith("invoice ")
				&& l.contains("\"ExpressId\": \"6\"") && l.contains("\"ExpressNo\": \"1180012345678\"")
				&& l.contains("\"Gnumber\": \"202405120000002\"") && l.endsWith("-> {\"result\": 1, \"info\": \"提交成功\"}")));
	}

	@Test
	public void wchyFpShowsTheInvoicePhotoThatTheGalleryHandsBackAsAPicture() throws Exception {
		ListView lv = openCarriedGoods(2);
		View first = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		lv.performItemClick(first, lv.getHeaderViewsCount(), 0);
		Activity fp = host.run(10000, ui_OLPay_WCHY_FP.class);
		// a gallery that answers with the picture itself instead of its address
		fp.findViewById(R.id.imgFP).performClick();
		host.pickItem(1);
		host.run(500, null);
		host.answer(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		host.run(1000, null);
		assertTrue(((ImageView) fp.findViewById(R.id.imgFP)).getDrawable() != null);
	}

	@Test
	public void wchyMsgListsTheGoodsWaitingForACarrier() throws Exception {
		// nothing in the app starts it
		Activity msg = host.start(ui_OLPay_WCHYMsg.class, new Intent());
		final ListView lv = (ListView) msg.findViewById(R.id.listview);
		waitFor("the goods", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= 2;
			}
		});
		assertEquals("拖运货物", text(msg, R.id.tvName));
		assertEquals("郑州市|青岛市|家具 / 40.0方|运费: 2600.00 元|",
				row(lv, 0, R.id.tvfrom, R.id.tvto, R.id.tvvalue, R.id.tvprice));
		assertEquals("洛阳市|北京市|面粉 / 30.0吨 / 洛阳市洛龙区开元大道|运费: 3800.00 元|",
				row(lv, 1, R.id.tvfrom, R.id.tvto, R.id.tvvalue, R.id.tvprice));
	}
}
