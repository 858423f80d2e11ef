/*
 * Shows one order from the static item field and a form of driver, licence and truck details. It
 * checks the form and sends it, with the order number, through ui_OLPay_Main.Pay.submitWCHY_HT.
 * The form is kept between visits in a private SharedPreferences file. readState fills it in
 * onCreate, and only then are blank name and ID fields taken from PtUser; saveState writes it
 * after a successful submit and again in onDestroy. The caller must set item and ui_OLPay_Main.Pay
 * before starting the activity: without Pay it finishes at once, and without item, or when
 * item.Check is not 1, the submit button stays hidden.
 */
package phb.olpay.wallet;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;

import phb.cet.ui_Authentication;
import phb.data.PtUser;

import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.ex.YxdCarNumberInput;

public class ui_OLPay_WCHY_HT extends YxdActivity implements View.OnClickListener
{
    private EditText edtName;       // 姓名
    private EditText edtIdCard;     // 身份证号
    private EditText edtXSZ;        // 行驶证号
    private EditText edtYYZ;        // 营运证号
    private EditText edtCYZGZ;      // 从业资格证
    private EditText edtTel;        // 手机号码
    private TextView edtTruckType;  // 车辆种类
    private EditText edtRoadNo;     // 道路运输证号
    private EditText edtVehicle;    // 车辆载重
    private TextView edtTruckNo;    // 车牌号

    /**
     * Id sent to the server for the chosen truck type, kept in step with edtTruckType's text by
     * using the same index in OLPay.TruckTypeIdList and OLPay.TruckTypeNameList.
     */
    private String truckTypeId;

    /**
     * Order shown and submitted, read by onCreate and doNext; after a successful submit its States
     * is set to 4 on this same object, so any holder of the reference sees the change.
     */
    public static ui_OLPay_WCHYMsg.DataItem item = null;

    @Override
    public int getContentView()
    {
        return R.layout.ui_olpay_wchy_ht;
    }

    /**
     * Preferences file name, plus the int key whose value of 1 or more marks that the JSON under
     * "data" holds a saved form.
     */
    private static final String sFile = "wchy_ht_state";
    private static final String sExist = "exist";

    @Override
    public void onDestroy()
    {
        // 界面未初始化（提前 finish）时不保存
        if (edtName != null) saveState();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // doNext needs Pay; finishing here, before the views are found, leaves edtName null, which
        // onDestroy checks before saving.
        if (ui_OLPay_Main.Pay == null) {finish(); return;}

        edtName = (EditText)findViewById(R.id.edtName);         // 姓名
        edtIdCard  = (EditText)findViewById(R.id.edtIdCard);    // 身份证号
        edtXSZ = (EditText)findViewById(R.id.edtXSZ);           // 行驶证号
        edtYYZ = (EditText)findViewById(R.id.edtYYZ);           // 营运证号
        edtCYZGZ = (EditText)findViewById(R.id.edtCYZGZ);       // 从业资格证
        edtTel = (EditText)findViewById(R.id.edtTel);           // 手机号码
        edtTruckType = (TextView)findViewById(R.id.edtTruckType);           // 车辆种类
        edtRoadNo = (EditText)findViewById(R.id.edtRoadNo);     // 道路运输证号
        edtVehicle = (EditText)findViewById(R.id.edtVehicle);   // 车辆载重
        edtTruckNo = (TextView)findViewById(R.id.edtTruckNo);   // 车牌号

        // Defaults to the first truck type; readState may replace both the label and the id.
        edtTruckType.setText(OLPay.TruckTypeNameList[0]);
        truckTypeId = OLPay.TruckTypeIdList[0];

        edtTruckType.setOnClickListener(this);
        edtTruckNo.setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        // Saved values go in first, so the user's profile fills name and ID only when nothing was
        // saved for them.
        readState();

        if (PtUser.User != null && PtUser.User.Info != null)
        {
            if (edtName.length() == 0) edtName.setText(PtUser.User.getRealName());
            if (edtIdCard.length() == 0) edtIdCard.setText(PtUser.User.Info.IdCardNo);
        }

        if (item != null)
        {
            ui_OLPay_WCHYMsg.ViewHolder holder = new ui_OLPay_WCHYMsg.ViewHolder();

            holder.from = (TextView) findViewById(R.id.tvfrom);
            holder.to = (TextView) findViewById(R.id.tvto);
            holder.time = (TextView) findViewById(R.id.tvtime);
            holder.msg = (TextView) findViewById(R.id.tvvalue);
            holder.price = (TextView) findViewById(R.id.tvprice);

            TextView tvgnum = (TextView) findViewById(R.id.tvgnum);

            holder.from.setText(ui_OLPay_WCHYMsg.ViewHolder.getCityName(item.FromCode));
            holder.to.setText(ui_OLPay_WCHYMsg.ViewHolder.getCityName(item.ToCode));

            if (item.AddTime != null)
                holder.time.setText(MpcTask.getTimeView(item.AddTime.getTime()));
            else holder.time.setText((CharSequence) null);

            // PriceT is divided by 100 and shown with two decimals, e.g. 12345 shows as 123.45.
            holder.price.setText(Html.fromHtml(String.format("运费: <font color='#009900'>%.2f</font> 元", item.PriceT / 100f)));

            String msg;
            // The address part and its separator are added only when Addr is non-empty.
            if (item.Addr != null && item.Addr.length() > 0)
                msg = String.format("%s <font color='#c0c0c0'>/</font> %s <font color='#c0c0c0'>/</font> %s", item.GoodsName, item.getGoodsSize(), item.Addr);
            else
                msg = String.format("%s <font color='#c0c0c0'>/</font> %s", item.GoodsName, item.getGoodsSize());

            holder.msg.setText(Html.fromHtml(msg));
            tvgnum.setText("订单号码: " + item.GNumber);

            // Only orders with Check equal to 1 can be submitted; doNext relies on this to use
            // item without a null check.
            if (item.Check == 1)
                findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.btnNext).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnNext:
                doNext();
                break;
            case R.id.edtTruckType:
                selectCarType();
                break;
            case R.id.edtTruckNo:
                selectCarNumber();
                break;
        }
    }

    private void doNext()
    {
        // Checks run in this order and stop at the first failure, showing one hint. The phone must
        // be exactly 11 characters, the ID number must also pass IDNumberChecker, and every other
        // field only needs to be non-empty.
        if (edtName.length() == 0)
        {
            showHint("请输入您的真实姓名");
            return;
        }

        if (edtIdCard.length() == 0)
        {
            showHint("请输入您的身份证号码");
            return;
        }

        if (!ui_Authentication.IDNumberChecker.isLegal(edtIdCard.getText().toString()))
        {
            showHint("请输入有效的身份证号码");
            return;
        }

        if (edtXSZ.length() == 0)
        {
            showHint("请输入您的行驶证号");
            return;
        }

        if (edtYYZ.length() == 0)
        {
            showHint("请输入您的车辆营运证号");
            return;
        }

        if (edtTel.length() != 11)
        {
            showHint("请输入有效的手机号码");
            return;
        }

        if (edtRoadNo.length() == 0)
        {
            showHint("请输入您的道路输运证号");
            return;
        }

        if (edtVehicle.length() == 0)
        {
            showHint("请输入您的车辆载重");
            return;
        }

        if (edtTruckNo.length() == 0)
        {
            showHint("请输入您的车牌号码");
            return;
        }

        if (edtCYZGZ.length() == 0)
        {
            showHint("请输入您的从业资格证");
            return;
        }

        // The wait dialog is hidden in the callback whatever the result; a null sender only closes
        // it, with no message.
        showWaitDlg("正在提交，请稍等...");
        ui_OLPay_Main.Pay.submitWCHY_HT(item.GNumber, edtTel.getText().toString(), edtName.getText().toString(), edtIdCard.getText().toString(),
                edtCYZGZ.getText().toString(), edtXSZ.getText().toString(), edtYYZ.getText().toString(),
                truckTypeId, edtRoadNo.getText().toString(), edtVehicle.getText().toString(), edtTruckNo.getText().toString(), getDeviceNo(), new INotifyEvent()
        {
            @Override
            public void exec(Object sender)
            {
                hideWaitDlg();
                if (sender != null)
                {
                    OLPay.OLPayWCHYSubmitHTExecObj obj = (OLPay.OLPayWCHYSubmitHTExecObj)sender;
                    if (obj.isOK())
                    {
                        // Saving before finish keeps the submitted values to pre-fill the next
                        // form.
                        saveState();
                        showHint("提交成功");
                        item.States = 4;
                        finish();
                    }
                    else
                    {
                        showHint(String.format("(%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
                    }
                }
            }
        });
    }

    private void saveState()
    {
        saveState(1);
    }

    /**
     * Writes the flag, then either the form as JSON keyed by field name (with the truck type
     * stored as its id, not its label) or an empty data string when stat is 0 or less; commit
     * writes synchronously.
     */
    private void saveState(int stat)
    {
        SharedPreferences preferences = getSharedPreferences(sFile, MODE_PRIVATE);
        SharedPreferences.Editor cfg = preferences.edit();

        cfg.putInt(sExist, stat);
        if (stat > 0)
        {
            JSONObject json = new JSONObject();

            json.put("edtName", edtName.getText().toString());
            json.put("edtIdCard", edtIdCard.getText().toString());
            json.put("edtXSZ", edtXSZ.getText().toString());
            json.put("edtYYZ", edtYYZ.getText().toString());
            json.put("edtCYZGZ", edtCYZGZ.getText().toString());
            json.put("edtTel", edtTel.getText().toString());
            json.put("edtTruckType", truckTypeId);
            json.put("edtRoadNo", edtRoadNo.getText().toString());
            json.put("edtVehicle", edtVehicle.getText().toString());
            json.put("edtTruckNo", edtTruckNo.getText().toString());

            cfg.putString("data", json.toJSONString());
        }
        else
        {
            cfg.putString("data", "");
        }
        cfg.commit();
    }

    private void readState()
    {
        SharedPreferences preferences = getSharedPreferences(sFile, MODE_PRIVATE);

        // Any parse or lookup exception is caught, so a missing or damaged record stops filling at
        // that point and leaves the remaining fields unchanged.
        if (preferences.getInt(sExist, 0) >= 1)
        {
            try
            {
                JSONObject json = JSONObject.parseObject(preferences.getString("data", null));

                edtName.setText(json.getString("edtName"));
                edtIdCard.setText(json.getString("edtIdCard"));
                edtXSZ.setText(json.getString("edtXSZ"));
                edtYYZ.setText(json.getString("edtYYZ"));
                edtCYZGZ.setText(json.getString("edtCYZGZ"));
                edtTel.setText(json.getString("edtTel"));

                String id = json.getString("edtTruckType");

                // The stored id is matched to its name by index; an id no longer in
                // TruckTypeIdList still becomes truckTypeId but leaves the default label showing.
                if (!"".equals(id))
                {
                    truckTypeId = id;
                    for (int i = 0; i < OLPay.TruckTypeIdList.length; i ++)
                    {
                        if (truckTypeId.equals(OLPay.TruckTypeIdList[i]))
                        {
                            edtTruckType.setText(OLPay.TruckTypeNameList[i]);
                        }
                    }
                }

                edtRoadNo.setText(json.getString("edtRoadNo"));
                edtVehicle.setText(json.getString("edtVehicle"));
                edtTruckNo.setText(json.getString("edtTruckNo"));

            }
            catch (Exception e){}
        }
    }

    // 取IMSI第5位起的11位，前加"9"作为设备号
    private String getDeviceNo()
    {
        String s = null;
        TelephonyManager TM = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        String scbId = TM.getSubscriberId();

        if (scbId != null)
        {
            char[] chr = scbId.toCharArray();
            // Needs at least 15 characters. For example, a 15-character id gives characters 4 to
            // 14 and a 12-character result; a shorter or missing id gives null, which is passed to
            // the submit call as is.
            if (chr.length - 4 >= 11)
                s = "9" + String.copyValueOf(chr, 4, 11);
        }

        return s;
    }

    private void selectCarType()
    {
        // which is the list index, so the name and the id come from the same position in the
        // parallel arrays.
        YxdAlertDialog.showSelDialog(this, "选择车型", OLPay.TruckTypeNameList, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                edtTruckType.setText(OLPay.TruckTypeNameList[which]);
                truckTypeId = OLPay.TruckTypeIdList[which];
            }
        });
    }

    private void selectCarNumber()
    {
        // When the dialog calls back, its getCarNumber result replaces edtTruckNo's text.
        YxdCarNumberInput dlg = new YxdCarNumberInput(this, "", new INotifyEvent()
        {
            @Override
            public void exec(Object sender)
            {
                edtTruckNo.setText(((YxdCarNumberInput)sender).getCarNumber());
            }
        });
        dlg.show();
    }
}
