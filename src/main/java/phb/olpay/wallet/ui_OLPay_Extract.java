/*
 * Runs the screen for withdrawing wallet balance to a bank card. onCreate finishes at once when
 * ui_OLPay_Main.Pay is null; otherwise it shows the available amount and calls doRefresh to load
 * the payout card. If no card is bound, tapping the card row opens ui_OLPay_BindingCard, whose
 * result fills the card labels. The next button checks the card label and the amount, then opens
 * the payment-password screen, and that screen's result drives doPayBank. A second path keeps a
 * static list of cards shared by every instance and lets the user pick a card or bind a new one
 * from a dialog.
 */
package phb.olpay.wallet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.List;

import phb.olpay.wallet.OLPay.BankCardItem;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

/**
 * 提现界面
 */
public class ui_OLPay_Extract extends YxdActivity implements View.OnClickListener
{
    /**
     * Request code for the payment-password screen; onActivityResult matches it to send the
     * returned "pwd" to doPayBank.
     */
    private final static int EVENT_PASSWORD = 880005;
    /**
     * Request code for ui_OLPay_BindingCard; its result carries "bank_name" and "card_number".
     */
    private final static int EVENT_ADDCARD = 880010;

    private static long lastInitList = 0;
    /**
     * Static, so the card list outlives one screen and is shared by all instances in the process;
     * doRefreshList replaces it and doAddCard(String, String, String) edits it.
     */
    private static List<BankCardItem> cardlist = null;

    ImageView imgCard;
    ImageView imgRight;
    TextView tvCardNo;
    TextView tvBank;
    TextView tvHint;
    EditText edtMenory;
    // 已绑定的银行卡
    private BankCardItem bindingBankCard;

    @Override
    public int getContentView()
    {
        // Layout that must hold imgCard, imgRight, tvCardNo, tvBank, tvHint, edtMenory,
        // tvAccountMoney, btnNext and layCard, since onCreate and doRefresh look them up by id.
        return R.layout.ui_olpay_extract;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every later step calls methods on ui_OLPay_Main.Pay, so the screen closes without
        // touching the views when it is missing.
        if (ui_OLPay_Main.Pay == null)
            this.finish();
        else
        {
            this.imgCard = (ImageView) this.findViewById(R.id.imgCard);
            this.imgRight = (ImageView) this.findViewById(R.id.imgRight);
            this.tvCardNo = (TextView) this.findViewById(R.id.tvCardNo);
            this.tvBank = (TextView) this.findViewById(R.id.tvBank);
            this.tvHint = (TextView) this.findViewById(R.id.tvHint);
            this.edtMenory = (EditText) this.findViewById(R.id.edtMenory);
            TextView tvAccountMoney = (TextView) this.findViewById(R.id.tvAccountMoney);
            tvAccountMoney.setText("当前可用金额" + ui_OLPay_Main.Pay.AccountMonery + "元");

            this.findViewById(R.id.btnNext).setOnClickListener(this);
            // Runs before the user can act: it disables the card row and clears the labels until
            // the server answers.
            this.doRefresh();

            if (this.tvHint != null && !TextUtils.isEmpty(OLPay.ExtractHint))
                this.tvHint.setText(OLPay.ExtractHint);
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // layCard only gets this listener when doRefresh or doRefreshList sets it, so tapping
            // the row does nothing while a load is running or once a payout card is bound.
            case R.id.layCard:// 银行卡
                this.bindingCard();
                break;
            case R.id.btnNext:// 下一步
                this.doNext();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled child screen, or one that returns no extras, changes nothing here.
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            Bundle bundle = data.getExtras();
            if (bundle != null)
            {
                switch (requestCode)
                {
                    case EVENT_PASSWORD:
                        this.doPayBank(bundle.getString("pwd"));
                        break;
                    case EVENT_ADDCARD:
                        updateCardLayout(bundle.getString("bank_name"), bundle.getString("card_number"));
                        break;
                }
            }
        }
    }

    /**
     * 从服务器获取最新的银行卡列表
     */
    private void doRefreshList()
    {
        // Disables the card row and clears both labels while loading, so no stale card shows if
        // the request fails.
        Common.showWaitDlg(this, "正在加载...");
        this.findViewById(R.id.layCard).setOnClickListener(null);
        this.tvCardNo.setVisibility(View.GONE);
        this.tvBank.setText(null);
        ui_OLPay_Main.Pay.getCardList(new INotifyEvent()
        {
            @Override
            public void exec(Object sender)
            {
                Common.hideWaitDlg();
                findViewById(R.id.layCard).setOnClickListener(ui_OLPay_Extract.this);
                if (sender != null)
                {
                    OLPay.OLPayGetCardListExecObj obj = (OLPay.OLPayGetCardListExecObj) sender;
                    // The list comes from the server and replaces whatever the static field held;
                    // the first card, if any, becomes the shown card.
                    cardlist = obj.getList();// 获取银行卡列表
                    if (cardlist != null && cardlist.size() > 0)// 有数据
                        if (tvCardNo != null)
                        {
                            doChangeBankView((BankCardItem) cardlist.get(0));
                        }
                }
            }
        });

    }

    /**
     * 执行到账银行卡操作
     */
    private void doNext()
    {
        if (ui_OLPay_Main.Pay == null)
            return;
        // The bank label shows the loaded payout card or the one just bound.
        if (tvBank.length() == 0)
        {
            showHint("请设置到账银行卡");
            return;
        }
        // The amount is checked in order: empty text first, then its parsed value.
        if (this.edtMenory.length() == 0)
        {
            showHint("请输入提现金额");
            return;
        }
        // Text that strToDouble cannot parse falls back to 0 and is rejected here too; for example
        // "abc" gives 0 and "0.005" gives 0.005, both below 0.01.
        if (MCommon.strToDouble(this.edtMenory.getText().toString(), 0) < 0.01)
        {
            showHint("请输入有效的提现金额(>0.01元)");
            return;
        }

        // The withdrawal itself starts only when this screen returns RESULT_OK with a "pwd" extra
        // under EVENT_PASSWORD.
        ui_OLPay_SetPwd.show(this, "安宝钱包 - 支付密码", "请输入支付密码", "确定", EVENT_PASSWORD);
    }

    private void doPayBank(String paypwd)
    {
        // The password screen may return after Pay was dropped, so the wallet object is checked
        // again before it is used.
        if (ui_OLPay_Main.Pay == null)
        {
            showHint("太久没有操作，请重试");
            this.finish();
            return;
        }
        // The amount is read again from the edit box instead of being kept from doNext, so the
        // value sent is whatever the box holds when the password comes back.
        double menory = MCommon.strToDouble(this.edtMenory.getText().toString(), 0);

        Common.showWaitDlg(this, "正在处理中...");
        ui_OLPay_Main.Pay.paybank(paypwd, menory, new INotifyEvent()
        {
            @Override
            public void exec(Object sender)
            {
                Common.hideWaitDlg();
                if (sender != null)
                {
                    OLPay.OLPayBankExecObj obj = (OLPay.OLPayBankExecObj) sender;
                    if (obj.isOK())
                    {
                        showHint("提现成功");
                        finish();
                    }
                    else
                        showHint(String.format("提现失败, (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
                    // Error code 5 also opens the identity-card authentication screen after the
                    // failure hint.
                    if (obj.getErrorCode() == 5)
                        doShowAuthentication();
                }
            }
        });
    }

    private void doShowAuthentication()
    {
        Intent intent = new Intent(this, ui_OLPay_AuthIDCards.class);
        this.startActivity(intent);
    }

    /**
     * 显示银行卡菜单
     */
    private void doCard()
    {
        // With no cards in the list, the picker is skipped and the bind-card dialog opens straight
        // away.
        if (cardlist == null || cardlist.size() == 0)// 没有自己绑定的
        {
            this.doAddCard();
            return;
        }

        int j = 0;
        // One extra slot holds the "bind new card" entry; for example, 2 cards give an array of 3,
        // with the cards at 0 and 1 and the bind entry at 2.
        CharSequence[] list = new CharSequence[cardlist.size() + 1];// 银行卡数量+1个选项
        final int m = cardlist.size();
        for (int i = 0; i < m; i++)
        {
            BankCardItem item = cardlist.get(i);
            if (item != null)
                list[j++] = Html.fromHtml(String.format("<b>%s</b><br><font color='#999999'> (尾号 %s)</font>", item.BankName, item.getBankNoLast()));
        }

        list[j] = Html.fromHtml("<font color='#009900'><b>+ 绑定新的银行卡</b></font>");
        showSelDialog("选择银行卡", list, new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                YxdAlertDialog dlg=(YxdAlertDialog)dialog;
                // Choosing the final entry opens the bind dialog; choosing an earlier index sends
                // that card through doUpdateCard again with no follow-up callback.
                if (which >= dlg.getItems().length - 1)// 选中最后一个“绑定新的银行卡”
                    doAddCard();
                else
                {
                    BankCardItem item = cardlist.get(which);
                    if (item != null)
                        doUpdateCard(item.BankName, item.BankNo, item.BankMobile, null);
                }
            }
        });
    }

    /**
     * 提示绑定新的银行卡
     */
    private void doAddCard()
    {
        // Builds the bind-card form; the bank name can only be set by picking from OLPay.BankList,
        // not by typing.
        View v = getLayoutInflater().inflate(R.layout.ui_olpay_popview_addcard, null);
        final TextView tvBank = (TextView) v.findViewById(R.id.tvBank);
        final EditText edtCardNo = (EditText) v.findViewById(R.id.edtCardNo);
        final EditText edtPhone = (EditText) v.findViewById(R.id.edtPhone);
        tvBank.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSelDialog("选择银行卡", OLPay.BankList, new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        tvBank.setText(OLPay.BankList[which]);
                    }
                });
            }
        });
        // setClickButtonDismiss(false) keeps the dialog open when input fails a check; it closes
        // only when the server confirms the update.
        new YxdAlertDialog.Builder(this).setTitle("绑定银行卡").setView(v).setClickButtonDismiss(false).setNegativeButton("取消", null).setNeutralButton("确定", new OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                String CardNo = edtCardNo.getText().toString();
                // Spaces are stripped before the length check; for example "6222 0000 1234"
                // becomes "622200001234", 12 characters, which passes the 8 to 20 range.
                if (CardNo != null)
                    CardNo = CardNo.replaceAll(" ", "");
                String Phone = edtPhone.getText().toString();
                String BName = tvBank.getText().toString();
                if (BName == null || BName.length() == 0)
                    showHint("请选择开户银行");
                else if (CardNo == null || CardNo.length() < 8 || CardNo.length() > 20)
                    showHint("请输入有效的银行卡号");
                else if (Phone == null || Phone.length() != 11)
                    showHint("请输入有效的手机号");
                else
                    doUpdateCard(BName, CardNo, Phone, new INotifyEvent()
                    {
                        @Override
                        public void exec(Object sender)
                        {
                            if (sender != null)
                            {
                                OLPay.OLPayUpdateCardExecObj obj = (OLPay.OLPayUpdateCardExecObj) sender;
                                if (obj.isOK())
                                    dialog.dismiss();
                            }
                        }
                    });
            }
        }).show();
    }

    /**
     * Shows a wait dialog, sends the card to the server and, on success, merges the card the
     * server returns into the local list before calling callback. A null sender only hides the
     * wait dialog.
     */
    private void doUpdateCard(String bankName, String bankNo, String bankMoblie, final INotifyEvent callback)
    {
        Common.showWaitDlg(this, "正在处理中，请稍等...");
        ui_OLPay_Main.Pay.updateBankCard(bankName, bankNo, bankMoblie, new INotifyEvent()
        {
            @Override
            public void exec(Object sender)
            {
                Common.hideWaitDlg();
                if (sender != null)
                {
                    OLPay.OLPayUpdateCardExecObj obj = (OLPay.OLPayUpdateCardExecObj) sender;
                    if (obj.isOK())
                    {
                        // The list is updated from the server's values, not from the typed ones,
                        // so the shown card matches what was stored.
                        doAddCard(obj.BankName, obj.BankNo, obj.BankMobile);
                        showHint("银行卡绑定成功");
                        if (callback != null)
                            callback.exec(sender);
                    }
                    else
                        showHint(String.format("银行卡绑定失败, (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
                }
            }
        });
    }

    /**
     * Does nothing if any field is empty. Otherwise it moves or inserts the card at index 0,
     * reusing the old object when the card number is already present, so there are no duplicates;
     * for example, [A(1111), B(2222)] plus 2222 gives [B, A]. It then shows that card.
     */
    private void doAddCard(String bankID, String bankNo, String bankMobile)
    {
        if (TextUtils.isEmpty(bankID) || TextUtils.isEmpty(bankNo) || TextUtils.isEmpty(bankMobile))
            return;
        if (cardlist == null)
            cardlist = new ArrayList<BankCardItem>();
        BankCardItem value = null;
        if (cardlist.size() > 0)// 检查银行列表中是否已存在，有就删除
            for (int i = 0; i < cardlist.size(); i++)
            {
                BankCardItem item = cardlist.get(i);
                if (bankNo.equals(item.BankNo))
                {
                    value = item;
                    cardlist.remove(i);
                    break;
                }
            }
        if (value == null)
            value = new BankCardItem();
        value.BankMobile = bankMobile;
        value.BankNo = bankNo;
        value.BankName = bankID;
        cardlist.add(0, value);
        doChangeBankView(value);
    }

    /**
     * A null item only hides the number label and leaves the bank name as it was.
     */
    private void doChangeBankView(BankCardItem item)
    {
        if (item == null)
        {
            this.tvCardNo.setVisibility(View.GONE);
        }
        else
        {
            this.tvCardNo.setText("尾号 " + item.getBankNoLast() + " 银行卡");
            this.tvBank.setText(item.BankName);
            this.tvCardNo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 从服务器获取已绑定的到账银行卡
     */
    private void doRefresh()
    {
        Common.showWaitDlg(this, "正在加载...");
        this.findViewById(R.id.layCard).setOnClickListener(null);
        this.tvCardNo.setVisibility(View.GONE);
        this.tvBank.setText(null);
        // Uses the same request as doRefreshList but reads only the bound payout card; a null
        // answer means the load failed, so the screen closes.
        ui_OLPay_Main.Pay.getCardList(new INotifyEvent()
        {
            @Override
            public void exec(Object sender)
            {
                Common.hideWaitDlg();
                if (sender == null)
                {
                    showHint("获取数据失败");
                    ui_OLPay_Extract.this.finish();
                }
                else
                {
                    OLPay.OLPayGetCardListExecObj obj = (OLPay.OLPayGetCardListExecObj) sender;
                    bindingBankCard = obj.getBindingCard();// 获取到账的银行卡
                    if (bindingBankCard != null)// 有数据
                    {
                        // A bound card is fixed: the arrow is hidden and layCard is left without a
                        // listener, so the user cannot change it here.
                        updateCardLayout(bindingBankCard.BankName, bindingBankCard.BankNo);
                        imgRight.setVisibility(View.GONE);
                    }
                    else
                        findViewById(R.id.layCard).setOnClickListener(ui_OLPay_Extract.this);
                }
            }
        });
    }

    private void bindingCard()
    {
        Intent intent = new Intent(this, ui_OLPay_BindingCard.class);
        // The result comes back to onActivityResult under EVENT_ADDCARD.
        this.startActivityForResult(intent, EVENT_ADDCARD);
    }

    private void updateCardLayout(String bankName, String cardNumber)
    {
        // Shows the last four characters of the number; for example "6222021234567890" shows "尾号
        // 7890 银行卡".
        tvCardNo.setText("尾号 " + cardNumber.substring(cardNumber.length() - 4) + " 银行卡");
        tvBank.setText(bankName);
        tvCardNo.setVisibility(View.VISIBLE);
    }

}
