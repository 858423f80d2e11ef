/*
 * Offers four user types in a dialog and reports the one picked. Each option view maps to the same
 * index in USER_TYPE_CODE and USER_TYPE_NAME, and that code/name pair goes to the registered
 * listener. Every click, including the close button, ends by hiding the dialog. The close button
 * matches no option, so it hides the dialog without a callback. show widens the window to the
 * screen width minus 16 after the base show.
 */
package phb.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.NortaDor.CET.R;

import nortador.frame.common.MCommon;

public class SelectUserTypeDialog extends Dialog implements View.OnClickListener {
    private LinearLayout type1View, type2View, type3View, type4View;
    private ImageView closeButton;
    private OnUserTypeSelectedListener listener;
    /**
     * Parallel arrays: index i pairs a code with a name, and the order follows select_user_type_1
     * to select_user_type_4. For example, the third option reports (12, "车主/司机").
     */
    public static final int[] USER_TYPE_CODE = {1, 11, 12, 2};
    public static final String[] USER_TYPE_NAME = {"车E通体验版", "车E通", "车主/司机", "货站/信息部"};

    public SelectUserTypeDialog(Context context) {
        this(context, R.style.alertdialog);
    }

    public SelectUserTypeDialog(Context context, int theme) {
        super(context, theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_select_user_type, null);
        type1View = view.findViewById(R.id.select_user_type_1);
        type2View = view.findViewById(R.id.select_user_type_2);
        type3View = view.findViewById(R.id.select_user_type_3);
        type4View = view.findViewById(R.id.select_user_type_4);
        type1View.setOnClickListener(this);
        type2View.setOnClickListener(this);
        type3View.setOnClickListener(this);
        type4View.setOnClickListener(this);
        closeButton = view.findViewById(R.id.select_user_type_close);
        closeButton.setOnClickListener(this);
        setContentView(view);
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = MCommon.getScreenWidth(getWindow()) - 16;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Compares ids with if/else, and any id that matches no option falls through to hide().
        int id = v.getId();
        if (id == R.id.select_user_type_1) {
            selectedUserType(USER_TYPE_CODE[0], USER_TYPE_NAME[0]);
        } else if (id == R.id.select_user_type_2) {
            selectedUserType(USER_TYPE_CODE[1], USER_TYPE_NAME[1]);
        } else if (id == R.id.select_user_type_3) {
            selectedUserType(USER_TYPE_CODE[2], USER_TYPE_NAME[2]);
        } else if (id == R.id.select_user_type_4) {
            selectedUserType(USER_TYPE_CODE[3], USER_TYPE_NAME[3]);
        }
        hide();
    }

    /**
     * With no listener set, the selection is dropped without notice.
     */
    private void selectedUserType(int type, String name) {
        if (listener != null) {
            listener.onUserTypeSelected(type, name);
        }
    }

    /**
     * Replaces any earlier listener, and it can be set after construction but before a click.
     */
    public void setListener(OnUserTypeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the numeric code and the display name of the chosen user type.
     */
    public interface OnUserTypeSelectedListener {
        void onUserTypeSelected(int type, String name);
    }
}
