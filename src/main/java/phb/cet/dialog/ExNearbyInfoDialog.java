/*
 * Shows one nearby entry's details in a dialog: a title, a plate number or an address, phone
 * numbers and a real name, plus a call button. The constructor inflates the layout and routes the
 * close and call buttons to onClick. setData fills the text and must be called before showing, or
 * the views keep their layout defaults. The call button dials whatever text setData put in tvTel.
 */
package phb.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import phb.cet.model.ExNearbyInfo;

import nortador.common.Common;
import nortador.frame.common.MCommon;

public class ExNearbyInfoDialog extends Dialog implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView closeButton;
    private TextView tvMsg;
    private TextView tvTel;
    private TextView tvHint;
    private Button callButton;

    public ExNearbyInfoDialog(Context context) {
        this(context, R.style.alertdialog);
    }

    /**
     * The layout is inflated without a parent, and both listeners are attached before it becomes
     * the content view.
     */
    public ExNearbyInfoDialog(Context context, int theme) {
        super(context, theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ui_ex_nearby_info, null);
        tvTitle = view.findViewById(R.id.ex_nearby_info_title);
        closeButton = view.findViewById(R.id.ex_nearby_info_close);
        closeButton.setOnClickListener(this);
        tvMsg = view.findViewById(R.id.tvMsg);
        tvTel = view.findViewById(R.id.tvTel);
        tvHint = view.findViewById(R.id.tvHint);
        callButton = view.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);
        setContentView(view);
    }

    public void setData(ExNearbyInfo info) {
        tvTitle.setText(info.title);
        // Category 1 shows the plate number, and any other category shows the address.
        String msg = (info.cat == 1 ? "车牌号码：" + info.carno : "地址：" + info.addr);
        tvMsg.setText(msg);
        // Adds a space after each comma, so "a,b" is displayed as "a, b".
        tvTel.setText(info.mobile.replace(",", ", "));
        tvHint.setText("真实姓名：" + info.user);
    }

    @Override
    public void show() {
        super.show();
        // The width is set after super.show(), to 16 less than the value MCommon.getScreenWidth
        // returns.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = MCommon.getScreenWidth(getWindow()) - 16;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ex_nearby_info_close:
                // Hides rather than dismisses, so the same dialog and its views can be shown
                // again.
                hide();
                break;
            case R.id.btnCall:
                showTelList();
                break;
        }
    }

    private void showTelList() {
        // Reads the number back from the displayed text, so it includes the ", " separators added
        // by setData. An empty field skips dialing.
        String mobile = tvTel.getText().toString();
        if (!"".equals(mobile)) {
            Common.DoDial(getContext(), null, mobile);
        }
    }
}
