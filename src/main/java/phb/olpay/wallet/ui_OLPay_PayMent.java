/*
 * Provides the screen for paying another wallet user, either as a plain transfer or as a fee tied
 * to a message, paid from the balance or through the WeChat SDK. The static showPayMent entry
 * points make sure the shared ui_OLPay_Main.Pay object exists and that a payment password is set
 * before starting this activity, passing the recipient and message details as extras. On Next,
 * doNext checks the amount, recipient and remark, gets the password through ui_OLPay_SetPwd and
 * onActivityResult, then calls the payment or info-fee calls on Pay. When the server answers with
 * a prepay id instead of a finished payment, payByWX signs and sends a WeChat request; the result
 * comes back through a broadcast receiver and, for info-fee orders, through a state poll in
 * onResume. Recipient history is the map Pay.OLPayUserList from user name to real name, persisted
 * with OLPaySaveUserList.
 */
package phb.olpay.wallet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;
import java.util.Set;

import phb.cet.utils.RandomUtil;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MD5;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_OLPay_PayMent extends YxdActivity implements View.OnClickListener {

    /**
     * Shown when Pay exists but isInitOK() is false.
     */
    private static final String SNotInitPayHint = "很抱歉，钱包系统正在维护中，请稍候再试。";

    /**
     * Index 0 selects balance payment and index 1 selects WeChat payment; onCreate and
     * doSelPayType turn the index into payType and paymenttypeId.
     */
    public static final String[] SPayType = new String[]{"余额支付", "微信支付"};
    /**
     * Static, so the last chosen payment type carries over to later instances of this screen in
     * the same process; it starts at the second entry.
     */
    private static int SPayTypeIndex = 1;

    private TextView tvUser, tvPayType, tvMsgContent;
    private EditText edtMenory, edtRemark;
    private View layInfoTrans;

    /**
     * Sent with each payment call; index 0 gives payType 1 with paymenttypeId 0, and index 1 gives
     * payType 2 with paymenttypeId 13.
     */
    private int payType = 0;
    private int paymenttypeId = 0;

    /**
     * userTo is the chosen recipient and doNext refuses to pay while it is empty; a non-empty
     * msgID switches the screen into info-fee mode.
     */
    private String userTo, msgID, msgContent, userIdent;
    /**
     * isTrans is 0 for a plain transfer and 1 for an info-fee payment, and onCreate sets it once
     * from the intent.
     */
    private int isTrans = 0, msgCity;
    /**
     * Order number returned by infotrans; the second pass of doNext needs it to call infotransPay
     * after the password is entered.
     */
    private String onumber = null;
    /**
     * hisUsers holds the user names in the same order as the history dialog rows, so a row index
     * maps back to a key; hisSel holds the ticked rows of the manage dialog.
     */
    private String[] hisUsers;
    private boolean hisSel[];
    private IWXAPI wxApi;
    /**
     * Set only on the info-fee WeChat path, and reset to null at the start of each payment
     * attempt; while non-null, onResume asks the server for that order's state.
     */
    private String orderNumber = null;

    /**
     * Opens the plain-transfer screen; canChange false locks the recipient and, if a remark is
     * given, the remark as well.
     */
    public static void showPayMent(final Context context, final String user, final String ident, final String remark, final boolean canChange) {
        if (ui_OLPay_Main.Pay == null) {
            // When Pay does not exist yet it is created first, and the callback re-enters this
            // method with the same arguments so the checks below run against the new object.
            ui_OLPay_Main.InitPay(context, new INotifyEvent() {
                @Override
                public void exec(Object sender) {
                    showPayMent(context, user, ident, remark, canChange);
                }
            });
        } else if (!ui_OLPay_Main.Pay.isInitOK()) {
            // In this overload readiness is checked before the password, so an unready wallet
            // shows the maintenance hint even when no password exists.
            MCommon.Hint(context, SNotInitPayHint);
        } else if (ui_OLPay_Main.Pay.extisPayPwd()) {
            //打开付款界面
            Intent it = new Intent(context, ui_OLPay_PayMent.class);
            it.putExtra("user", user);
            it.putExtra("ident", ident);
            it.putExtra("remark", remark);
            it.putExtra("canChange", canChange);
            context.startActivity(it);
        } else
            showMain(context);
    }

    /**
     * Opens the screen in info-fee mode; a non-empty msgID is what makes onCreate take that mode.
     */
    public static void showPayMent(final Context context, final String user, final String ident, final String msgID, final String msgContent, final int msgCity) {
        if (ui_OLPay_Main.Pay == null) {
            ui_OLPay_Main.InitPay(context, new INotifyEvent() {
                @Override
                public void exec(Object sender) {
                    showPayMent(context, user, ident, msgID, msgContent, msgCity);
                }
            });
        } else if (ui_OLPay_Main.Pay.extisPayPwd()) {
            // Here the password check comes first, so a user without a payment password goes to
            // showMain even if the wallet is not ready.
            if (!ui_OLPay_Main.Pay.isInitOK()) {
                MCommon.Hint(context, SNotInitPayHint);
            } else {
                //打开付款界面
                Intent it = new Intent(context, ui_OLPay_PayMent.class);
                it.putExtra("user", user);
                it.putExtra("ident", ident);
                it.putExtra("msgID", msgID);
                it.putExtra("msgContent", msgContent);
                it.putExtra("msgCity", msgCity);
                context.startActivity(it);
            }
        } else
            showMain(context);
    }

    /**
     * Only refreshes the real name of a user already in the history; unknown users are not added
     * and the list is not saved here.
     */
    public static synchronized void updateUserInfo(String user, String realname) {
        if (TextUtils.isEmpty(user))
            return;
        if (ui_OLPay_Main.Pay == null || ui_OLPay_Main.Pay.OLPayUserList == null)
            return;
        if (ui_OLPay_Main.Pay.OLPayUserList.containsKey(user))
            ui_OLPay_Main.Pay.OLPayUserList.put(user, realname);
    }

    /**
     * Tells the user to set a payment password and opens the main wallet screen with flags 1.
     */
    private static void showMain(Context context) {
        MCommon.Hint(context, "请先设置支付密码");
        Intent it = new Intent(context, ui_OLPay_Main.class);
        it.putExtra("flags", 1);
        context.startActivity(it);
    }

    @Override
    public int getContentView() {
        return R.layout.ui_olpay_payment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates Pay when it is missing; the callback refreshes the hint text only when it
        // receives a non-null sender.
        if (ui_OLPay_Main.Pay == null)
            ui_OLPay_Main.InitPay(this, new INotifyEvent() {
                @Override
                public void exec(Object sender) {
                    if (sender != null)
                        doUpdateHint();
                }
            });

        // Loads the saved recipient history when Pay allows it, so the history button has entries
        // to show.
        if (ui_OLPay_Main.Pay.OLPayAllowReadUserList())
            ui_OLPay_Main.Pay.OLPayReadUserList();

        doUpdateHint();
        tvUser = (TextView) findViewById(R.id.tvUser);
        tvPayType = (TextView) findViewById(R.id.tvPayType);
        tvMsgContent = (TextView) findViewById(R.id.tvMsgContent);
        edtMenory = (EditText) findViewById(R.id.edtMenory);
        edtRemark = (EditText) findViewById(R.id.edtRemark);
        layInfoTrans = findViewById(R.id.layInfoTrans);
        findViewById(R.id.btnList).setOnClickListener(this);
        findViewById(R.id.btnHistory).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnPayType).setOnClickListener(this);
        tvPayType.setOnClickListener(this);
        // Restores the label of the type chosen last, from the static index.
        tvPayType.setText(SPayType[SPayTypeIndex]);

        // Same index-to-type mapping as in doSelPayType, so both stay consistent with the label
        // shown.
        if (SPayTypeIndex == 0) {
            payType = 1;
            paymenttypeId = 0;
        } else if (SPayTypeIndex == 1) {
            payType = 2;
            paymenttypeId = 13;
        }

        Intent it = getIntent();

        String user = it.getStringExtra("user");
        String ident = it.getStringExtra("ident");
        String remark = it.getStringExtra("remark");
        msgID = it.getStringExtra("msgID");
        msgContent = it.getStringExtra("msgContent");
        msgCity = it.getIntExtra("msgCity", 0);
        userIdent = ident;

        // Defaults to true, so callers that do not pass canChange, such as the info-fee overload,
        // get an editable screen.
        boolean canChange = it.getBooleanExtra("canChange", true);

        // Without msgID the recipient can be picked by tapping or from history; with msgID the
        // message is shown, the recipient is fixed and isTrans becomes 1.
        if (TextUtils.isEmpty(msgID)) {
            layInfoTrans.setVisibility(View.GONE);
            findViewById(R.id.btnHistory).setOnClickListener(this);
            tvUser.setOnClickListener(this);
        } else {
            setTitle("安宝钱包 - 付信息费");
            tvMsgContent.setText(msgContent);
            layInfoTrans.setVisibility(View.VISIBLE);
            tvUser.setEnabled(false);
            tvUser.setOnClickListener(null);
            findViewById(R.id.btnHistory).setVisibility(View.GONE);
            isTrans = 1;
        }

        edtRemark.setText(remark);

        // canChange only matters for a plain transfer; in info-fee mode the recipient is already
        // locked above.
        if (isTrans == 0) {
            if (canChange) {
                edtRemark.setEnabled(true);
                tvUser.setEnabled(true);
                findViewById(R.id.btnHistory).setVisibility(View.VISIBLE);
            } else {
                // A prefilled remark locks the field and greys it out, while an empty remark stays
                // editable; for example remark "abc" gives a disabled field and null gives an
                // enabled one.
                edtRemark.setEnabled(edtRemark.length() == 0);
                if (!edtRemark.isEnabled())
                    edtRemark.setTextColor(MRes.getColor(this, R.color.txtcolor_inv));
                tvUser.setEnabled(false);
                tvUser.setOnClickListener(null);
                findViewById(R.id.btnHistory).setVisibility(View.GONE);
            }
        }

        // Looks up a recipient passed by the caller at once, showing the wait dialog, so the name
        // and real name appear before the user acts.
        if (!TextUtils.isEmpty(user))
            doGetUserInfo(user, ident, true);

        // wxApi must be created and registered here because payByWX sends through it.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");

        // Paired with the unregister call in onDestroy.
        registerWXPayResultReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Polls only when a WeChat info-fee order is pending; an "info" of "2" counts as paid and
        // any other value or a failed call counts as failed, while a null sender shows nothing.
        if (orderNumber != null) {
            ui_OLPay_Main.Pay.getPayState(orderNumber, new INotifyEvent() {
                @Override
                public void exec(Object sender) {
                    if (sender != null) {
                        OLPay.OLPayGetPayStateObj obj = (OLPay.OLPayGetPayStateObj) sender;
                        if (obj.isOK()) {
                            String info = obj.result.getString("info");
                            if ("2".equals(info)) {
                                showHint("付款成功");
                            } else {
                                showHint("付款失败");
                            }
                        } else {
                            showHint("付款失败");
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver registered in onCreate before the activity is torn down.
        unregisterWXPayResultReceiver();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Next always starts with no password and flags 0; the password comes later through
        // onActivityResult.
        switch (view.getId()) {
            case R.id.tvUser:
                doSetUser();
                break;
            case R.id.btnHistory:
                doHistory(0);
                break;
            case R.id.btnList:
                doPayList();
                break;
            case R.id.btnPayType:
            case R.id.tvPayType:
                doSelPayType();
                break;
            case R.id.btnNext:
                doNext(null, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 880006, the code passed to ui_OLPay_SetPwd.show in doNext, is handled; its
        // "pwd" extra is fed back to doNext with flags 1 to mark the second pass.
        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                switch (requestCode) {
                    case 880006:
                        doNext(bundle.getString("pwd"), 1);
                        break;
                }
            }
        }
    }

    /**
     * Copies the static OLPay.PayMentHint into tvHint, leaving the layout text when the hint is
     * empty; synchronized because onCreate and the init callback both call it.
     */
    private synchronized void doUpdateHint() {
        if (ui_OLPay_Main.Pay != null) {
            TextView tvHint = (TextView) findViewById(R.id.tvHint);
            if (tvHint != null && !TextUtils.isEmpty(OLPay.PayMentHint))
                tvHint.setText(OLPay.PayMentHint);
        }
    }

    /**
     * Opens the payment list with the current mode in "trans" and type 5.
     */
    private void doPayList() {
        Intent it = new Intent(this, ui_OLPay_PayList.class);
        it.putExtra("trans", isTrans);
        it.putExtra("type", 5);
        startActivity(it);
    }

    /**
     * Asks for a recipient name in a dialog that reuses the msg_changesvr_popview layout, its
     * edtServer field serving as the name input and its hint label hidden.
     */
    @SuppressLint("InflateParams")
    private void doSetUser() {
        View v = getLayoutInflater().inflate(R.layout.msg_changesvr_popview, null);

        final EditText edtUser = (EditText) v.findViewById(R.id.edtServer);

        edtUser.setText("");
        edtUser.setHint("收款人用户名");
        edtUser.setInputType(InputType.TYPE_CLASS_TEXT);

        TextView tvhint = (TextView) v.findViewById(R.id.tvhint);
        tvhint.setVisibility(View.GONE);

        new YxdAlertDialog.Builder(this)
                .setTitle("收款人")
                .setView(v)
                .setNegativeButton("取消", null)
                .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user = edtUser.getText().toString();
                        // Accepts names of 1 to 50 characters; a valid name is looked up at once
                        // with the wait dialog shown.
                        if (TextUtils.isEmpty(user) || user.length() > 50)
                            MCommon.Hint(ui_OLPay_PayMent.this, "输入用户名无效");
                        else
                            doGetUserInfo(user, null, true);
                    }
                })
                .show();
    }

    /**
     * Asks the server for a user's details; on success the first "info" entry's RealName is stored
     * in history and shown, and on failure the recipient is cleared and dropped from history.
     */
    private void doGetUserInfo(final String user, String ident, final boolean showWait) {
        if (showWait)
            Common.showWaitDlg(this, "正在处理...");
        ui_OLPay_Main.Pay.getUserInfo(user, ident, new INotifyEvent() {
            @Override
            public void exec(Object sender) {
                // The wait dialog is hidden only when this call showed it, so silent refreshes
                // from history leave any other dialog alone.
                if (showWait)
                    Common.hideWaitDlg();
                if (sender != null && ui_OLPay_PayMent.this != null && ui_OLPay_PayMent.this.tvUser != null) {
                    OLPay.OLPayGetUserInfoExecObj obj = (OLPay.OLPayGetUserInfoExecObj) sender;

                    if (obj.isOK()) {
                        JSONArray ja = obj.result.getJSONArray("info");

                        // An empty answer is reported only for interactive lookups; silent
                        // refreshes keep the name already shown.
                        if (ja == null || ja.size() == 0) {
                            if (showWait)
                                showHint("数据异常");
                        } else {
                            JSONObject jo = ja.getJSONObject(0);
                            String realname = jo.getString("RealName");

                            // doAddUserItem saves only if the name changed, and the list is saved
                            // once more right after.
                            doAddUserItem(obj.user, realname);
                            setUser(obj.user, realname);
                            ui_OLPay_Main.Pay.OLPaySaveUserList();
                        }
                    } else {
                        // Clearing the recipient here means doNext will refuse to pay until a
                        // valid one is chosen again.
                        showHint(String.format("获取用户信息失败: (%d)%s", obj.getErrorCode(), obj.getErrorMsg()));
                        setUser(null, null);

                        if (ui_OLPay_Main.Pay.OLPayUserList.containsKey(obj.user)) {
                            ui_OLPay_Main.Pay.OLPayUserList.remove(obj.user);
                            ui_OLPay_Main.Pay.OLPaySaveUserList();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the choice in the static index, so it is remembered for the next screen as well.
     */
    private void doSelPayType() {
        showSelDialog("支付类型", SPayType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SPayTypeIndex = which;
                tvPayType.setText(SPayType[SPayTypeIndex]);
                if (SPayTypeIndex == 0) {
                    payType = 1;
                    paymenttypeId = 0;
                } else if (SPayTypeIndex == 1) {
                    payType = 2;
                    paymenttypeId = 13;
                }
            }
        });
    }

    /**
     * Shows the recipient text from OLPay.getOLPayUserListText and stores the user as userTo; an
     * empty user unlocks recipient selection again in transfer mode and keeps it locked in
     * info-fee mode.
     */
    private void setUser(String user, String realname) {
        if (tvUser != null) {
            tvUser.setText(OLPay.getOLPayUserListText(user, realname));
            userTo = user;
            if (TextUtils.isEmpty(user)) {
                if (isTrans == 0) {
                    tvUser.setEnabled(true);
                    tvUser.setOnClickListener(this);
                    findViewById(R.id.btnHistory).setVisibility(View.VISIBLE);
                } else
                    tvUser.setEnabled(false);
            }
        }
    }

    /**
     * Map.put returns the old value, so the list is saved only when the name is new or changed;
     * for example putting "Li" over an existing "Li" saves nothing, while a first entry (old value
     * null) saves.
     */
    private void doAddUserItem(String user, String realname) {
        if (TextUtils.isEmpty(user))
            return;
        if (realname == null)
            realname = "";
        if (!realname.equals(ui_OLPay_Main.Pay.OLPayUserList.put(user, realname)))
            ui_OLPay_Main.Pay.OLPaySaveUserList();
    }

    /**
     * flags 0 shows a pick list with clear and manage buttons, and flags 1 shows a multi-select
     * list for deleting entries; both are built from the same history map.
     */
    private void doHistory(final int flags) {
        int size = ui_OLPay_Main.Pay.OLPayGetUserList().size();
        if (size == 0)
            showHint("无历史记录");
        else {
            CharSequence[] ss = new CharSequence[size];

            hisUsers = new String[size];

            // Rows follow the map's iteration order, and hisUsers[i] and ss[i] are filled with the
            // same index so a row number maps back to its user.
            Set<Map.Entry<String, String>> entrySet = ui_OLPay_Main.Pay.OLPayUserList.entrySet();

            int i = 0;
            for (Map.Entry<String, String> item : entrySet) {
                hisUsers[i] = item.getKey();
                ss[i++] = OLPay.getOLPayUserListText(item.getKey(), item.getValue());
            }
            YxdAlertDialog.Builder dlg = new YxdAlertDialog.Builder(this).setTitle("收款人");

            if (flags == 0) {
                dlg.setItems(ss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shows the cached real name at once, then refreshes it from the server
                        // without a wait dialog.
                        userTo = hisUsers[which];
                        setUser(userTo, ui_OLPay_Main.Pay.OLPayUserList.get(userTo));
                        doGetUserInfo(userTo, null, false);
                    }
                });
                dlg.setNegativeButton("清空", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the whole history and saves the empty list.
                        ui_OLPay_Main.Pay.OLPayUserList.clear();
                        ui_OLPay_Main.Pay.OLPaySaveUserList();
                    }
                })
                        .setPositiveButton("管理", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doHistory(1);
                            }
                        });
            } else if (flags == 1) {
                // A fresh array with all entries false, so nothing starts ticked; the dialog
                // writes the ticks into it.
                hisSel = new boolean[ss.length];
                dlg.setMultiChoiceItems(ss, hisSel, null);
                // Buttons do not close the dialog by themselves, so Select all can tick every row
                // and refresh while it stays open; Cancel and Delete dismiss it themselves.
                dlg.setClickButtonDismiss(false);
                dlg.setNeutralButton("全选", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < hisSel.length; i++)
                            hisSel[i] = true;
                        ((YxdAlertDialog) dialog).notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isChange = false;
                        // Removes every ticked user by key and saves once, only if at least one
                        // entry was removed.
                        for (int i = hisSel.length - 1; i > -1; i--)
                            if (hisSel[i]) {
                                ui_OLPay_Main.Pay.OLPayUserList.remove(hisUsers[i]);
                                isChange = true;
                            }
                        if (isChange)
                            ui_OLPay_Main.Pay.OLPaySaveUserList();
                        dialog.dismiss();
                    }
                });
            }
            dlg.show();
        }
    }

    /**
     * pwd is null on the first pass from the Next button and holds the entered password on the
     * second pass; flags is 0 from the button and 1 from onActivityResult or after an order is
     * created.
     */
    private void doNext(String pwd, int flags) {
        if (ui_OLPay_Main.Pay == null)
            return;

        // Text that cannot be parsed turns into 0, which the check below rejects.
        double menory = MCommon.strToDouble(edtMenory.getText().toString(), 0);

        // An empty field shows the field's own hint; for example "0.001" shows the minimum-amount
        // hint.
        if (menory < 0.01) {
            if (edtMenory.length() == 0)
                showHint(edtMenory.getHint().toString());
            else
                showHint("请填写有效的付款金额（不少于0.01元）");
            return;
        }

        // Checked only for balance payment and only when the known balance is positive; for
        // example a balance of 0.0 skips the check and leaves it to the server.
        if (SPayTypeIndex == 0 && menory > ui_OLPay_Main.Pay.Monery && ui_OLPay_Main.Pay.Monery > 0.0) {
            showHint("金额不足，请先充值后再试。");
            return;
        }

        // A remark longer than 250 characters is cleared, and the user has to enter it again.
        if (TextUtils.isEmpty(userTo))
            showHint("请设置收款人");
        else if (edtRemark.length() > 250) {
            showHint("备注内容太长，请重新输入");
            edtRemark.setText(null);
        } else {
            // Cleared so onResume does not poll an older order while this attempt is in flight.
            orderNumber = null;
            if (isTrans == 0) {
                // Without a password the password screen opens with request code 880006, and its
                // result comes back here through onActivityResult.
                if (TextUtils.isEmpty(pwd)) {
                    ui_OLPay_SetPwd.show(this, "安宝钱包 - 支付密码", "请输入支付密码", "确定", 880006);
                } else {
                    Common.showWaitDlg(ui_OLPay_PayMent.this, "正在处理中，请稍候...");
                    ui_OLPay_Main.Pay.payment(
                            userTo,
                            pwd,
                            payType,
                            paymenttypeId,
                            menory,
                            edtRemark.getText().toString(),
                            new INotifyEvent() {
                                @Override
                                public void exec(Object sender) {
                                    Common.hideWaitDlg();
                                    if (sender != null) {
                                        OLPay.OLPayMentExecObj obj = (OLPay.OLPayMentExecObj) sender;
                                        if (obj.isOK()) {
                                            String payInterfaceId = obj.result.getString("payInterfaceId");
                                            // A payInterfaceId of "0" means the payment finished
                                            // on the server; otherwise "info" holds the WeChat
                                            // prepay id and the result comes later through the
                                            // broadcast receiver.
                                            if ("0".equals(payInterfaceId)) {
                                                showHint("支付成功");
                                                finish();
                                                return;
                                            } else {
                                                String prepayId = obj.result.getString("info");
                                                payByWX(prepayId);
                                            }
                                        } else
                                            showHint(String.format("付款失败: (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
                                        // Error code 5 opens the ui_OLPay_AuthIDCards screen after
                                        // the failure hint.
                                        if (obj.getErrorCode() == 5) {
                                            doShowAuthentication();
                                        }
                                    }
                                }
                            }
                    );
                }
            } else if (isTrans == 1) {
                // The second pass of an info-fee payment: an order number exists, so the password
                // is asked for and then infotransPay is called.
                if (flags != 0 && !TextUtils.isEmpty(onumber)) {
                    if (TextUtils.isEmpty(pwd)) {
                        ui_OLPay_SetPwd.show(this, "安宝钱包 - 支付密码", "请输入支付密码", "确定", 880006);
                    } else {
                        Common.showWaitDlg(ui_OLPay_PayMent.this, "正在处理中，请稍候...");
                        ui_OLPay_Main.Pay.infotransPay(onumber, pwd, payType, paymenttypeId, new INotifyEvent() {
                            @Override
                            public void exec(Object sender) {
                                Common.hideWaitDlg();
                                if (sender != null) {
                                    OLPay.OLPayInfoTransPayExecObj obj = (OLPay.OLPayInfoTransPayExecObj) sender;
                                    if (obj.isOK()) {
                                        String payInterfaceId = obj.result.getString("payInterfaceId");
                                        if ("0".equals(payInterfaceId)) {
                                            showHint("支付成功");
                                            doPayList(1, 2);
                                            finish();
                                        } else {
                                            String prepayId = obj.result.getString("info");
                                            // Remembers the order so onResume can poll its state
                                            // when the user returns from WeChat.
                                            orderNumber = onumber;
                                            payByWX(prepayId);
                                        }
                                    } else
                                        showHint(String.format("付款失败: (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
                                }
                            }
                        });
                    }
                } else {
                    // The first pass creates an order with infotrans; on success it calls
                    // doNext(null, 1), which then opens the password screen for that order.
                    Common.showWaitDlg(ui_OLPay_PayMent.this, "正在处理中，请稍候...");
                    ui_OLPay_Main.Pay.infotrans(
                            menory,
                            msgCity,
                            userTo,
                            userIdent,
                            msgID,
                            msgContent,
                            edtRemark.getText().toString(),
                            new INotifyEvent() {
                                @Override
                                public void exec(Object sender) {
                                    Common.hideWaitDlg();
                                    if (sender != null) {
                                        OLPay.OLPayInfoTransExecObj obj = (OLPay.OLPayInfoTransExecObj) sender;
                                        if (obj.isOK()) {
                                            // An OK answer without an order number stops here with
                                            // a hint and does not go on to payment.
                                            onumber = obj.getONumber();
                                            if (TextUtils.isEmpty(onumber))
                                                showHint("获取订单号失败");
                                            else
                                                doNext(null, 1);
                                        } else
                                            showHint(String.format("生成订单失败: (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Builds and sends a WeChat payment request for the given prepay id, signed on the device.
     */
    private void payByWX(String prepayId) {
        String time = String.valueOf(System.currentTimeMillis());
        // Keeps the first 10 digits of the millisecond clock, which is the time in whole seconds;
        // a 13-digit value loses its last three digits.
        if (time.length() > 10) {
            time = time.substring(0, 10);
        }
        // A 32-character upper-case random string used as the nonce in both the signature and the
        // request.
        String random = RandomUtil.generateString(32).toUpperCase();
        //生成签名
        StringBuilder signBuilder = new StringBuilder();
        // Parameters are joined in alphabetical key order as key=value pairs with &, followed by
        // key=; the request below must carry the same values or the signature will not match.
        signBuilder.append("appid=").append("YOUR_WX_APP_ID")
                .append("&").append("noncestr=").append(random)
                .append("&").append("package=").append("Sign=WXPay")
                .append("&").append("partnerid=").append("YOUR_WX_PARTNER_ID")
                .append("&").append("prepayid=").append(prepayId)
                .append("&").append("timestamp=").append(time)
                .append("&").append("key=").append("YOUR_WX_API_KEY");
        // The MD5 result is upper-cased to form the sign field.
        String sign = MD5.encode(signBuilder.toString()).toUpperCase();

        //创建支付请求对象
        PayReq request = new PayReq();
        request.appId = "YOUR_WX_APP_ID";
        request.partnerId = "YOUR_WX_PARTNER_ID";
        request.prepayId = prepayId;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = random;
        request.timeStamp = time;
        request.sign = sign;
        //发送支付请求
        wxApi.sendReq(request);
    }

    /**
     * Shows HTML content in ui_OLPay_ViewHtml under a fixed title with text size 2.
     */
    public static void doPayWebPage(Context context, String value) {
        Intent it = new Intent(context, ui_OLPay_ViewHtml.class);
        it.putExtra("title", "在线付款");
        it.putExtra("textsize", 2);
        it.putExtra("content", value);
        context.startActivity(it);
    }

    /**
     * Same as the other overload, but the caller sets the title.
     */
    public static void doPayWebPage(Context context, String title, String value) {
        Intent it = new Intent(context, ui_OLPay_ViewHtml.class);
        it.putExtra("title", title);
        it.putExtra("textsize", 2);
        it.putExtra("content", value);
        context.startActivity(it);
    }

    /**
     * Opened when a payment fails with error code 5.
     */
    private void doShowAuthentication() {
        Intent it = new Intent(this, ui_OLPay_AuthIDCards.class);
        startActivity(it);
    }

    /**
     * Listens for the WeChat payment result broadcast, which carries a "code" and a "message".
     */
    private void registerWXPayResultReceiver() {
        IntentFilter filter = new IntentFilter("com.NortaDor.CET.wxapi.wxpay_result");
        registerReceiver(wxpayResultReceiver, filter);
    }

    /**
     * Must follow the register call in onCreate; Android throws IllegalArgumentException when a
     * receiver that is not registered is unregistered.
     */
    private void unregisterWXPayResultReceiver() {
        unregisterReceiver(wxpayResultReceiver);
    }

    private BroadcastReceiver wxpayResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "code" reads as -1 and falls through to the generic message branch.
            int code = intent.getIntExtra("code", -1);
            String message = intent.getStringExtra("message");
            // Code 0 counts as paid and opens the payment list; -2 counts as cancelled by the
            // user; any other code shows the message sent with it.
            if (code == 0) {
                showHint("微信支付成功");
                doPayList(1, 2);
                finish();
            } else if (code == -2) {
                showHint("您已取消微信支付");
            } else {
                showHint(String.format("微信支付: %s", message));
            }
        }
    };

    /**
     * Opens the payment list with explicit trans and state values; both success paths pass trans 1
     * and state 2.
     */
    private void doPayList(int trans, int state) {
        Intent it = new Intent(this, ui_OLPay_PayList.class);
        it.putExtra("trans", trans);
        it.putExtra("state", state);
        startActivity(it);
    }
}
