/*
 * Binds a bank card through ui_OLPay_Main.Pay. The user types a card number, picks an opening city
 * that is stored as a "-"-joined name, then picks a branch. selectBankName looks up branches by
 * card number and city parts and keeps the choice in selectedChildBank. binding(View) checks every
 * field and that a branch is chosen, then submits; on success it hands the bank name and card
 * number back to the caller as an activity result. Editing the card number after choosing a branch
 * clears the city, the branch and the bank display, so both must be chosen again.
 */
package phb.olpay.wallet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.List;

import phb.cet.ui_Authentication;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;
import nortador.ui.YxdSelectCity;

public class ui_OLPay_BindingCard extends YxdActivity implements View.OnClickListener,TextWatcher {

	private RelativeLayout layBank;
	
	private TextView tvBank;
	private TextView tvBankCity;
	private TextView tvBankName;
	private EditText edtCardName;
	private EditText edtCardNumber;
	private EditText edtCardMobile;
	private EditText edtIDCardNumber;
	
	@Override
	public int getContentView() {
		return R.layout.ui_olpay_binding_card;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(ui_OLPay_Main.Pay==null){
			super.finish();
		}else{
			layBank = (RelativeLayout)findViewById(R.id.layBank);
			
			tvBank = (TextView)findViewById(R.id.tvBank);
			tvBankCity = (TextView)findViewById(R.id.tvBankCity);
			tvBankName = (TextView)findViewById(R.id.tvBankName);
			edtCardName = (EditText)findViewById(R.id.edtCardName);
			edtCardNumber = (EditText)findViewById(R.id.edtCardNumber);
			// Registering the watcher lets afterTextChanged drop a chosen branch whenever the card
			// number is edited.
			edtCardNumber.addTextChangedListener(this);
			edtCardMobile = (EditText)findViewById(R.id.edtCardMobile);
			edtIDCardNumber = (EditText)findViewById(R.id.edtIDCardNumber);
			
			tvBankCity.setOnClickListener(this);
			tvBankName.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBankCity:		// 选择开户行城市
			selectBankCity();
			break;
		case R.id.tvBankName:		// 选择开户行
			selectBankName();
			break;
		}
	}

	/// <summary>
	/// 选择开户的城市
	/// </summary>
	private void selectBankCity(){
		YxdSelectCity dlg = new YxdSelectCity(this,"",true,false, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if(sender==null)
					return;
				YxdSelectCity dlg = (YxdSelectCity)sender;
				// The city is shown as parts joined with "-"; selectBankName splits on the same
				// separator and sends the first two parts to getChildBank.
				tvBankCity.setText(dlg.getCityName("-"));
				
			}
		});
		dlg.show();
	}
	
	/// <summary>
	/// 查询行号列表
	/// </summary>
	private void selectBankName(){
		final String cardNumber = edtCardNumber.getText().toString();
		if(cardNumber.length()==0){
			super.showHint("请先输入银行卡号");
			return;
		}
		
		String bankCity = tvBankCity.getText().toString();
		if(bankCity.length()==0){
			super.showHint("请先选择开户银行城市");
			return;
		}
		
		// At least two parts are needed: "A-B" gives ["A","B"] and passes, while "A" alone is
		// rejected.
		final String[] bankCityArray = bankCity.split("-");
		
		if(bankCity==null||bankCityArray.length<2){
			super.showHint("请先选择开户银行城市");
			return;
		}
		
		// 查询银行的支行
		Common.showWaitDlg(this, "获取支行列表中...");
		ui_OLPay_Main.Pay.getChildBank(cardNumber, bankCityArray[0], bankCityArray[1], new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if(sender==null)
					return;
				
				OLPay.OLPayGetChildBankObj exec = (OLPay.OLPayGetChildBankObj) sender;
				
				// The result list is kept in a field so the selection dialog's handler can map the
				// chosen index back to an item.
				list = exec.getChildBankList();
				// With no branches, the server message is used instead; this needs three or more
				// city parts, for example "A-B-C". Without a message or with fewer parts, a
				// failure hint is shown.
				if(list.size()==0){
					// 未找到相关的支行，这里依据返回消息判断
					String message = exec.getMessage();
					System.err.println(message);
					if(message==null||bankCityArray.length<3){
						showHint("查询失败，请检查卡号和开户城市是否正确");
						return;
					}
					
					// 组织相关的开户银行名称
					StringBuilder bankBuilder = new StringBuilder();
					// Starting at index 1 joins every part after the first, so "A-B-C" gives the
					// branch "BC支行", with fixed bankcode "0" and bankcardtype "1".
					for(int i=1;i<bankCityArray.length;i++){
						bankBuilder.append(bankCityArray[i]);
					}
					
					selectedChildBank = new OLPay.ChildBankItem();
					// bankaccount is set only on this fallback item; an item picked from the
					// server list keeps the bankaccount it came with, and binding later returns
					// that field as card_number.
					selectedChildBank.bankaccount = cardNumber;
					selectedChildBank.bank = bankBuilder.toString()+"支行";
					selectedChildBank.hbankname = message;
					selectedChildBank.bankcode = "0";
					selectedChildBank.bankcardtype = "1";
					
					tvBankName.setText(selectedChildBank.bank);
					tvBank.setText(selectedChildBank.hbankname);
					layBank.setVisibility(View.VISIBLE);

					return;
				}
			
				// The names array is built in list order, so the dialog's which index selects the
				// matching list.get(which).
				String[] childBankNameArray = new String[list.size()];
				for(int i=0;i<list.size();i++){
					childBankNameArray[i] = list.get(i).bank;
				}
				
				// 选择支行名称
				showSelDialog("选择银行支行", childBankNameArray, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 选择支行名称
						selectedChildBank = list.get(which);
						tvBankName.setText(selectedChildBank.bank);
						tvBank.setText(selectedChildBank.hbankname);
						layBank.setVisibility(View.VISIBLE);
					}
				});
				
			}
		});
	}
	
	/// <summary>
	/// 发起银行卡的绑定
	/// </summary>
	public void binding(View view){
		// 银行卡号验证
		final String cardNumber = edtCardNumber.getText().toString();
		if(cardNumber.length()==0){
			super.showHint("请输入银行卡号");
			return;
		}
		
		// 开户城市验证
		String bankCity = tvBankCity.getText().toString();
		if(bankCity.length()==0){
			super.showHint("请选择开户银行城市");
			return;
		}
		
		// 支行名称
		if(selectedChildBank==null){
			super.showHint("请选择支行名称");
			return;
		}
		
		// 开户姓名验证
		final String cardName = edtCardName.getText().toString();
		if(cardName.length()==0){
			super.showHint("请输入开户姓名");
			return;
		}
		
		// 预留手机验证
		final String cardMobile = edtCardMobile.getText().toString();
		if(cardMobile.length()==0){
			super.showHint("请输入预留手机号码");
			return;
		}
		
		// 身份证号验证
		final String idcardNumber = edtIDCardNumber.getText().toString();
		if(idcardNumber.length()==0){
			super.showHint("请输入身份证号码");
			return;
		}
		
		if(!ui_Authentication.IDNumberChecker.isLegal(idcardNumber)){
			super.showHint("请输入正确的身份证号码");
			return;
		}
		
		// 发起银行卡的绑定
		Common.showWaitDlg(this, "绑定中...");
		// The bank name, bank code, branch and card type all come from selectedChildBank, whether
		// it is a server item or the fallback built in selectBankName.
		ui_OLPay_Main.Pay.bindingCard(cardName, idcardNumber, selectedChildBank.hbankname, cardNumber, cardMobile, selectedChildBank.bankcode, selectedChildBank.bank, selectedChildBank.bankcardtype, new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if(sender==null)
					return;
				
				OLPay.OLPayBindingCardObj exec = (OLPay.OLPayBindingCardObj)sender;
				if(exec.isOK()){
					showHint("银行卡绑定成功");
					
					// 绑定成功
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The caller gets these two extras along with RESULT_OK; on failure no result
					// is set and the screen stays open for another try.
					bundle.putString("bank_name", selectedChildBank.hbankname);
					bundle.putString("card_number", selectedChildBank.bankaccount);
					intent.putExtras(bundle);
					
					setResult(Activity.RESULT_OK, intent);
					finish();
					return;
				}else{
					
					// 绑定出错
					showHint(String.format("银行卡绑定失败, (%d) %s", exec.getErrorCode(),exec.getErrorMsg()));
					return;
				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// The reset only clears the city, branch and bank views, never edtCardNumber, so it cannot
		// trigger this watcher again.
		if(selectedChildBank!=null){
			// 选择支行后，调整银行卡号，要重新选择银行
			selectedChildBank = null;
			tvBankCity.setText("");
			tvBankName.setText("");
			layBank.setVisibility(View.GONE);
		}
	}

	/**
	 * The branch that binding submits; it is set by the selection dialog or by the fallback in
	 * selectBankName.
	 */
	private OLPay.ChildBankItem selectedChildBank;
	/**
	 * The branch list from the most recent getChildBank query.
	 */
	private List<OLPay.ChildBankItem> list;
}
