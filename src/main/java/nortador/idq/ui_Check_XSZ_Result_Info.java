/*
 * Displays one vehicle's licence check details, read from the Intent extras set by
 * ui_Check_XSZ_Result, as eight fixed label and value rows in a ui_IDCardInfo list adapter. If id
 * is empty or chepai is null, no rows are built.
 */
package nortador.idq;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;

//行驶证核查信息
public class ui_Check_XSZ_Result_Info extends YxdActivity {

	// 由请求带过来的车辆信息列表
	protected ArrayList<ui_IDCardInfo.ListItem> list = new ArrayList<ui_IDCardInfo.ListItem>(0);
	protected ui_IDCardInfo.ListViewAdapter adapter;
	private ListView lstView;
	protected String chepai, id;

	protected String getViewTitle() {
		return chepai;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		chepai = intent.getStringExtra("chepai");
		id = intent.getStringExtra("id");

		// When id is missing or empty, or chepai is null, initUI is skipped and the list is never
		// bound.
		if (id != null && id.length() != 0 && chepai != null)
			initUI(intent);
	}

	private void initUI(Intent intent) {
		// 设置标题
		setTitle(getViewTitle());
		adapter = new ui_IDCardInfo.ListViewAdapter(this);
		// The rows are filled before the list is given to the adapter and attached.
		initList(intent);
		adapter.list = list;
		lstView = (ListView) MRes.findViewById(this, "listview");
		lstView.setAdapter(adapter);
	}

	/**
	 * A missing or empty extra is shown as "-" instead of a blank value.
	 */
	protected String getIntentStr(Intent intent, String name) {
		String s = intent.getStringExtra(name);
		if (s == null || s.length() == 0)
			s = "-";
		return s;
	}

	// 存放属性值
	protected void initList(Intent intent) {
		// chepai is used as is because onCreate already required it to be non-null; the row order
		// here is the order shown on screen.
		list.add(new ui_IDCardInfo.TextListItem("车牌", chepai, false, null));
		list.add(new ui_IDCardInfo.TextListItem("车主", getIntentStr(intent, "chezu"), false, null));
		list.add(new ui_IDCardInfo.TextListItem("状态/颜色", getIntentStr(intent, "color"), false, null));
		list.add(new ui_IDCardInfo.TextListItem("厂牌型号", getIntentStr(intent, "xinghao"), false, null));
		list.add(new ui_IDCardInfo.TextListItem("年检有效期", getIntentStr(intent, "ndate"), false, null));
		list.add(new ui_IDCardInfo.TextListItem("初次登记", getIntentStr(intent, "idate"), false, null));
		list.add(new ui_IDCardInfo.TextListItem("发证日期", getIntentStr(intent, "sdate"), false, null));
		list.add(new ui_IDCardInfo.TextListItem("核查时间", getIntentStr(intent, "cdate"), false, null));
	}

	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_idq_listview");
	}
}
