package phb.olpay.wallet;

import static testsupport.AppHost.text;
import static testsupport.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import nortador.ui.YxdAlertDialog;
import testsupport.AppHost;

/**
 * Each wallet screen opens as the app opens it (logged in as driver01, whose wallet the stand-in
 * server seeds) and shows what its onCreate fills in.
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

	@Test
	public void walletHomeShowsTheAccountAndItsBalance() throws Exception {
		ui_OLPay_Main wallet = openWallet();
		assertEquals("我的账户: driver01", text(wallet, R.id.tvUser));
		// 1250 yuan, 50 of them held for an escrow transaction that is not yet complete
		assertEquals("¥1250.00 (¥1200.00可用)", text(wallet, R.id.tvMoney));
	}

	@Test
	public void paymentFromAUsersProfileShowsThePayee() throws Exception {
		// ui_ChatUserInfo's pay button (IM.onShowPayMent): the user, no ident, his car and city
		ui_OLPay_PayMent.showPayMent(main, "shipper01", null, "北京", true);
		final Activity pay = host.run(10000, ui_OLPay_PayMent.class);
		waitFor("the payee", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(pay, R.id.tvUser).length() > 0;
			}
		});
		assertEquals("shipper01 (李明)", text(pay, R.id.tvUser));
		assertEquals("北京", text(pay, R.id.edtRemark));
		assertEquals("微信支付", text(pay, R.id.tvPayType));
		assertEquals("付款前请核对收款人的用户名和真实姓名，付款后资金直接进入对方钱包。", text(pay, R.id.tvHint));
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
	public void extractShowsThePayoutCard() throws Exception {
		final Activity extract = host.tap(openWallet(), R.id.btnPayBank, ui_OLPay_Extract.class);
		waitFor("the card", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(extract, R.id.tvCardNo).length() > 0;
			}
		});
		assertEquals("当前可用金额1200.0元", text(extract, R.id.tvAccountMoney));
		assertEquals("建设银行", text(extract, R.id.tvBank));
		assertEquals("尾号 5678 银行卡", text(extract, R.id.tvCardNo));
		assertEquals(View.GONE, extract.findViewById(R.id.imgRight).getVisibility());
		assertTrue(text(extract, R.id.tvHint).startsWith("提现手续费: 每笔2元\n"));
	}

	@Test
	public void transferMoneyShowsTheQRPictureOfItsOrder() throws Exception {
		final Activity transfer = host.tap(openWallet(), R.id.btnInMoney, ui_OLPay_TransferMoney.class);
		waitFor("the card", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(transfer, R.id.tvCardNo).length() > 0;
			}
		});
		assertEquals("建设银行", text(transfer, R.id.tvBank));
		assertEquals("尾号 5678 银行卡", text(transfer, R.id.tvCardNo));
		transfer.findViewById(R.id.tvTransferWay).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstView)).performItemClick(null, 0, 0);
		((TextView) transfer.findViewById(R.id.edtMenory)).setText("100");
		transfer.findViewById(R.id.btnTransfer).performClick();
		waitFor("the QR picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgQRCode);
				return qr != null && qr.getDrawable() != null;
			}
		});
		YxdAlertDialog dlg = (YxdAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("使用支付宝转账", dlg.getTitle().toString());
		assertEquals("用支付宝扫一扫转账", ((TextView) dlg.findViewById(R.id.tvQRCodeTip)).getText().toString());
	}

	@Test
	public void bindingCardListsTheBranchesOfTheCardsBank() throws Exception {
		openWallet();
		// ui_OLPay_Extract opens it for a result while no payout card is bound
		Activity bind = host.start(ui_OLPay_BindingCard.class, new Intent());
		((TextView) bind.findViewById(R.id.edtCardNumber)).setText("6227001111222233");
		// what the city picker writes
		((TextView) bind.findViewById(R.id.tvBankCity)).setText("河南省-郑州市");
		bind.findViewById(R.id.tvBankName).performClick();
		waitFor("the branches", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof YxdAlertDialog
						&& ShadowDialog.getLatestDialog().isShowing();
			}
		});
		YxdAlertDialog dlg = (YxdAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("选择银行支行", dlg.getTitle().toString());
		assertEquals("中国建设银行郑州金水支行", dlg.getItems()[0].toString());
		assertEquals("中国建设银行郑州中原路支行", dlg.getItems()[1].toString());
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
	public void setPwdAsksForTheOldPayPassword() throws Exception {
		Activity set = host.tap(openWallet(), R.id.tvPayPwd, ui_OLPay_SetPwd.class);
		assertEquals("快付钱包 - 更改支付密码", text(set, R.id.tvName));
		assertEquals("请输入原支付密码", text(set, R.id.tvHint));
		assertEquals("下一步", text(set, R.id.btnNext));
		// six boxes and the five lines between them
		assertEquals(11, ((android.view.ViewGroup) set.findViewById(R.id.layRoot)).getChildCount());
	}

	@Test
	public void payListShowsTheWalletsPayments() throws Exception {
		Activity list = host.tap(openWallet(), R.id.tvPayList, ui_OLPay_PayList.class);
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		waitFor("the records", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= 3;
			}
		});
		assertEquals("交易记录", text(list, R.id.tvName));
		assertEquals(View.VISIBLE, list.findViewById(R.id.layAll).getVisibility());
		int n = lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < n; i++)
			rows.append(row(lv, i, R.id.tvuser, R.id.tvstate, R.id.tvcontent, R.id.tvtime, R.id.tvcost)).append('\n');
		assertTrue(rows.toString(), rows.toString().contains("shipper01|收款|郑州-北京 钢材运费|2024-05-08 10:20|¥800.00|"));
		assertTrue(rows.toString(), rows.toString().contains("|提现|提现到建设银行(尾号5678)|2024-05-09 16:05|¥300.00|"));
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
	public void wchyListShowsTheGoodsTheDriverCarries() throws Exception {
		ListView lv = openCarriedGoods(2);
		assertEquals("承运货物", text((Activity) lv.getContext(), R.id.tvName));
		assertEquals("郑州市|深圳市|日用百货 / 9.5吨 / 郑州市金水区花园路|运费: 6200.00 元|到达目的地|",
				row(lv, 0, R.id.tvfrom, R.id.tvto, R.id.tvvalue, R.id.tvprice, R.id.btnState));
		assertEquals("郑州市|北京市|钢材 / 18.0吨 / 郑州市中原区建设路|运费: 4500.00 元|开始运货|",
				row(lv, 1, R.id.tvfrom, R.id.tvto, R.id.tvvalue, R.id.tvprice, R.id.btnState));
	}

	@Test
	public void wchyHtShowsTheScannedOrder() throws Exception {
		ListView lv = openCarriedGoods(2);
		// the QR scanner answers the 15-digit order number
		Intent result = new Intent();
		result.putExtra("result", "202405140000003");
		shadowOf((Activity) lv.getContext()).callOnActivityResult(0, Activity.RESULT_OK, result);
		Activity ht = host.run(10000, ui_OLPay_WCHY_HT.class);
		assertTrue(ht instanceof ui_OLPay_WCHY_HT);
		assertEquals("订单号码: 202405140000003", text(ht, R.id.tvgnum));
		assertEquals("洛阳市", text(ht, R.id.tvfrom));
		assertEquals("北京市", text(ht, R.id.tvto));
		assertEquals("运费: 3800.00 元", text(ht, R.id.tvprice));
		assertEquals("张建国", text(ht, R.id.edtName));
		assertEquals(View.VISIBLE, ht.findViewById(R.id.btnNext).getVisibility());
	}

	@Test
	public void wchyFpShowsTheOrderOfTheTappedRow() throws Exception {
		ListView lv = openCarriedGoods(2);
		View first = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		lv.performItemClick(first, lv.getHeaderViewsCount(), 0);
		Activity fp = host.run(10000, ui_OLPay_WCHY_FP.class);
		assertTrue(fp instanceof ui_OLPay_WCHY_FP);
		assertEquals("发票", text(fp, R.id.tvName));
		assertEquals("202405120000002", text(fp, R.id.tvGnumber));
		assertEquals("顺丰", text(fp, R.id.edtKDCompany));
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
