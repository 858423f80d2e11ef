/*
 * Lets the user request a fund transfer of at least 50 yuan to a bound bank card, then shows a
 * payment QR code and polls the order until it is paid. Every step goes through the shared static
 * ui_OLPay_Main.Pay object. startTransferMoney makes sure Pay exists before the screen opens.
 * onCreate loads the card list, and transfer() validates the form and sends the amount in
 * hundredths of a yuan. The reply's order number and QR URL drive showQRCode, which starts a
 * Handler loop that the polling flag and removeCallbacks stop on success, on cancel or on destroy.
 */
package phb.olpay.wallet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import org.json.JSONObject;

import phb.cet.ui_WebBrowse;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_OLPay_TransferMoney extends YxdActivity implements View.OnClickListener{

	ImageView imgCard, imgRight;
	TextView tvCardNo, tvBank, tvtransferWay;
	EditText edtMenory;
	private OLPay.BankCardItem bindingBankCard;

	
	/**
	 * When Pay is still null, the launch waits in InitPay's callback so the screen never opens
	 * without it; otherwise the activity starts at once.
	 */
	public static void startTransferMoney(final Context context)
	{
		if(ui_OLPay_Main.Pay==null)
		{
			ui_OLPay_Main.InitPay(context, new INotifyEvent() {
					
					@Override
					public void exec(Object sender) {
						Intent goIntent = new Intent(context, ui_OLPay_TransferMoney.class);
						context.startActivity(goIntent);
					}
				});
		}
		else
		{
			Intent goIntent = new Intent(context, ui_OLPay_TransferMoney.class);
			context.startActivity(goIntent);
		}
	}
	
	@Override
	public int getContentView() {
		return R.layout.ui_olpay_transfer_money;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pay is static and can be null here, for example after the process is recreated; every
		// later step dereferences it, so the screen closes instead.
		if(ui_OLPay_Main.Pay==null)
		{
			finish();
		} 
		else {
			imgCard = (ImageView)findViewById(R.id.imgCard);
			imgRight = (ImageView)findViewById(R.id.imgRight);
			tvCardNo = (TextView)findViewById(R.id.tvCardNo); 
			tvBank = (TextView)findViewById(R.id.tvBank);
			tvtransferWay = (TextView)findViewById(R.id.tvTransferWay);
			tvtransferWay.setOnClickListener(this);
			edtMenory = (EditText)findViewById(R.id.edtMenory);
			TextView tvAccountMoney = (TextView) findViewById(R.id.tvAccountMoney);
			tvAccountMoney.setText("当前可用金额" + ui_OLPay_Main.Pay.AccountMonery + "元");
			findViewById(R.id.btnTransfer).setOnClickListener(this);
			
			doRefresh();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layCard:
			bindingCard();
			break;
		case R.id.tvTransferWay:
			selectTransferWay();
			break;
		case R.id.btnTransfer:
			transfer();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		// Only a successful result with extras is handled; a cancelled binding screen leaves the
		// card row as it is.
		if (resultCode != RESULT_OK || data==null)
			return;
		
		Bundle bundle=data.getExtras();
		if (bundle==null) return;
		
		switch(requestCode)
		{
			// Same request code that bindingCard uses; the new card's extras fill the card row.
			case 880010: //添加绑定银行卡
				updateCardLayout(bundle.getString("bank_name"), bundle.getString("card_number"));
				break;
		}
	}
	
	/**
	 * Clears the card row and removes its click handler while loading. A failed load (null sender)
	 * closes the screen. If a card is already bound, the row shows it, the arrow is hidden and the
	 * row stays unclickable. Otherwise the row becomes the only way to open the binding screen.
	 */
	private void doRefresh()
	{
		Common.showWaitDlg(this, "正在加载...");
		
		final View layCard = findViewById(R.id.layCard);
		layCard.setOnClickListener(null);
		tvCardNo.setVisibility(View.GONE);
		tvBank.setText(null);
		
		ui_OLPay_Main.Pay.getCardList(new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if (sender==null)
				{
					showHint("获取数据失败");
					finish();
				}
				else
				{
					OLPay.OLPayGetCardListExecObj obj=(OLPay.OLPayGetCardListExecObj)sender;
					bindingBankCard = obj.getBindingCard();
					if (bindingBankCard!=null)
					{
						updateCardLayout(bindingBankCard.BankName, bindingBankCard.BankNo);
						imgRight.setVisibility(View.GONE);
					}
					else 
					{
						findViewById(R.id.layCard).setOnClickListener(ui_OLPay_TransferMoney.this);
					}
				}
			}
		});
	}
	
    private void bindingCard() {
        Intent intent = new Intent(this, ui_OLPay_BindingCard.class);
        startActivityForResult(intent, 880010);
    }
    
    /**
     * Shows only the last four digits, e.g. "6222001234" gives "尾号 1234 银行卡". Filling tvBank here
     * is what transfer() later checks to see whether a card is bound.
     */
    private void updateCardLayout(String bankName, final String cardNumber) {
    	tvCardNo.setText("尾号 " + cardNumber.substring(cardNumber.length() - 4) + " 银行卡");
    	tvBank.setText(bankName);
    	
    	tvCardNo.setVisibility(View.VISIBLE);
    }
    
    /**
     * TransferWayList and TransferWayIdList are read with the same index: the label is shown and
     * the matching id is kept for the request.
     */
    private void selectTransferWay() {
    	showSelDialog("选择周转资金方式", OLPay.TransferWayList, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				tvtransferWay.setText(OLPay.TransferWayList[which]);
				transferWayId = OLPay.TransferWayIdList[which];
			}
		});
    }
    
    /**
     * Set together with the label in selectTransferWay; transfer() checks the label, so both are
     * filled whenever validation passes.
     */
    private String transferWayId;
    private void transfer() {
    	if (tvBank.length() == 0) {
    		showHint("请先绑定银行卡");
    		return;
    	}
    	
    	if (tvtransferWay.length() == 0) {
    		showHint("请选择周转金额方式");
    		return;
    	}
    	
    	if (edtMenory.length() == 0) {
    		showHint("请输入周转金额");
    		return;
    	}
    	
    	// Converts yuan to hundredths; text that cannot be parsed becomes 0.0 and fails the check
    	// below. E.g. "50" gives 5000 and passes, "49.99" gives 4999 and is rejected.
    	double menory = MCommon.strToDouble(edtMenory.getText().toString(), 0.0) * 100;
    	
    	if (menory < 5000) {
    		showHint("请输入有效的周转金额(>50元)");
    		return;
    	}
    	
    	showWaitDlg("正在处理中，请稍等...");
    	
    	// Rounded to the fen, so 66.6 yuan (6659.999...) is sent as "6660".
    	ui_OLPay_Main.Pay.transferMoney(transferWayId, String.valueOf(Math.round(menory)), new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				hideWaitDlg();
				// A null sender only closes the wait dialog, with no hint shown.
				if (sender != null) {
					OLPay.OLPayTransferMoneyObj obj = (OLPay.OLPayTransferMoneyObj)sender;
					if (obj.isOK()) {
						// info holds a JSON string with qrCodeUrl and orderNumber. orderNumber
						// must be stored before showQRCode, because the polling runnable reads
						// this field. An empty info shows nothing.
						final String info = obj.result.getString("info");
						if (!TextUtils.isEmpty(info)) {
							try {
								JSONObject jsonObject = new JSONObject(info);
								final String qrCodeUrl = jsonObject.getString("qrCodeUrl");
								orderNumber = jsonObject.getString("orderNumber");
								if (qrCodeUrl != null) {
									showQRCode(qrCodeUrl, tvtransferWay.getText().toString());
								} else {
									showHint("资金周转失败，请重新获取");
								}
							} catch (Exception e) {
								showHint("资金周转失败，json格式错误");
							}
						}
					} else {
						showHint(String.format("资金周转失败(%d). %s", obj.getErrorCode(), obj.getErrorMsg()));
					}
				}
			}
		});
	}

    /**
     * Delay between payment-state checks, in milliseconds (5 s).
     */
    private static final long CHECK_PAY_STATE_TIME_SPACE = 5000;
    private Handler handler = new Handler();
    private YxdAlertDialog qrCodeDialog;
    private String orderNumber;
    /**
     * removeCallbacks cannot stop a getPayState request already in flight, so each reply checks
     * this flag first and drops itself after cancel or destroy.
     */
    private boolean polling;
    /**
     * Polls the order state every CHECK_PAY_STATE_TIME_SPACE ms. It reposts itself after a failed
     * call, a non-OK reply, or any state other than "2". Polling stops only when the state is "2",
     * the QR dialog is cancelled, or the activity is destroyed.
     */
    private Runnable getPayStateRunnable = new Runnable() {
		@Override
		public void run() {
			ui_OLPay_Main.Pay.getPayState(orderNumber, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (!polling) return;
					if (sender == null) { //失败
						handler.postDelayed(getPayStateRunnable, CHECK_PAY_STATE_TIME_SPACE);
					} else {
						OLPay.OLPayGetPayStateObj obj = (OLPay.OLPayGetPayStateObj)sender;
						if (obj.isOK()) {
							String info = obj.result.getString("info");
							// "2" is the only state treated as paid. Cancelling the dialog here
							// also ends the loop through its cancel listener.
							if ("2".equals(info)) {
								showHint("转账成功");
								handler.removeCallbacks(getPayStateRunnable);
								qrCodeDialog.cancel();
							} else {
								handler.postDelayed(getPayStateRunnable, CHECK_PAY_STATE_TIME_SPACE);
							}
						} else {
							handler.postDelayed(getPayStateRunnable, CHECK_PAY_STATE_TIME_SPACE);
						}
					}
				}
			});
		}
	};
    
	/**
	 * The QR image downloads asynchronously and fills in when it arrives; a failed download leaves
	 * it blank. Because buttons do not dismiss the dialog, it stays up until it is cancelled. Its
	 * cancel listener is the hook that stops polling.
	 */
	private void showQRCode(final String qrCodeUrl, String qrCodeTip) {
		View v = getLayoutInflater().inflate(R.layout.ui_olpay_popview_transfer_money, null);
		final ImageView qrCodeImageView = (ImageView) v.findViewById(R.id.imgQRCode);
		YxdHttp.getHttpBitmap(this, qrCodeUrl, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (sender != null) {
					qrCodeImageView.setImageBitmap((Bitmap)sender);
				}
			}
		});
		TextView qrCodeTipView = (TextView) v.findViewById(R.id.tvQRCodeTip);
		qrCodeTipView.setText("用" + qrCodeTip + "扫一扫转账");
		qrCodeDialog = new YxdAlertDialog.Builder(this)
				.setTitle("使用" + qrCodeTip + "转账")
				.setView(v)
				.setClickButtonDismiss(false)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						polling = false;
						handler.removeCallbacks(getPayStateRunnable);
					}
				})
				.show();
		// The first state check runs one interval after the dialog opens; the flag is set before
		// posting so that check's reply is not dropped.
		polling = true;
		handler.postDelayed(getPayStateRunnable, CHECK_PAY_STATE_TIME_SPACE);
	}

	@Override
	public void onDestroy() {
		polling = false;
		// Stops the loop so no getPayState reply touches the destroyed screen.
		handler.removeCallbacks(getPayStateRunnable);
		super.onDestroy();
	}
    /**
     * Opens the transfer help page in the app's in-app browser under the given title.
     */
    public void checkUse(View view) {
        ui_WebBrowse.openURL(this,  "http://www.wallet-help.example/help/transfer.aspx", "资金周转使用说明");
    }
}
