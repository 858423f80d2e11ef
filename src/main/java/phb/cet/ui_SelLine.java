/*
 * Chooses the origin and destination cities of a route, with an optional route-type choice.
 * Callers open it through showSelLine, which stores a static callback, or through
 * showForResultSelLine, which clears that callback and relies on the activity result. onCreate
 * builds two SelectCity pickers over CityManage.Data and fills the origin from the "from" extra,
 * or from a location lookup when that is 0. doSubmit reads both selections, rejects a missing one
 * with a hint, and returns the city codes and names to the callback and in the result. onDestroy
 * clears the callback.
 */
package phb.cet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NortaDor.CET.R;

import phb.data.SelectCity;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.lbs.LBS;
import nortador.ui.YxdActivity;

//选择路线页面
public class ui_SelLine extends YxdActivity implements View.OnClickListener {

	public static interface OnSelLineEvent {
		void onSelLine(Context context, int from, int to, int flag);
	}

	/**
	 * Static so the listener passed to showSelLine reaches the new activity; a later call replaces
	 * an earlier one.
	 */
	private static OnSelLineEvent callback = null;

	static public void showSelLine(Context context, String title,
			String action, String hint, int from, int to, int flags,
			OnSelLineEvent callbckEvent) {
		Intent intent = new Intent(context, ui_SelLine.class);
		intent.putExtra("title", title);
		intent.putExtra("action", action);
		intent.putExtra("hint", hint);
		intent.putExtra("from", from);
		intent.putExtra("to", to);
		// A nonzero value shows the route-type row. showForResultSelLine puts no "flags", so that
		// path reads 0 and hides the row.
		intent.putExtra("flags", flags);
		ui_SelLine.callback = callbckEvent;
		context.startActivity(intent);
	}

	static public void showForResultSelLine(Activity context, String title,
			String action, String hint, int from, int to, int requestCode) {
		// Cleared so a callback left by an earlier showSelLine call is not fired for this
		// result-based launch.
		ui_SelLine.callback = null;
		Intent intent = new Intent(context, ui_SelLine.class);
		intent.putExtra("title", title);
		intent.putExtra("action", action);
		intent.putExtra("from", from);
		intent.putExtra("hint", hint);
		intent.putExtra("to", to);
		context.startActivityForResult(intent, requestCode);
	}

	private SelectCity from;
	private SelectCity to;
	private TextView tvCarLine;

	@Override
	public int getContentView() {
		return R.layout.ui_selline;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the static reference keeps the caller's listener from outliving this screen.
		ui_SelLine.callback = null;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		setTitle(intent.getStringExtra("title"));

		int f = intent.getIntExtra("from", 0);
		int t = intent.getIntExtra("to", 0);
		// Neither show method puts this extra, so screens opened through them get the default
		// true.
		boolean canSelCounty = intent.getBooleanExtra("canselcounty", true);
		String action = intent.getStringExtra("action");
		String hint = intent.getStringExtra("hint");

		if (!TextUtils.isEmpty(hint)) {
			TextView tvHint = (TextView) findViewById(R.id.tvHint);
			if (tvHint != null)
				tvHint.setText(hint);
		}

		if (intent.getIntExtra("flags", 0) == 0) {
			findViewById(R.id.layLineType).setVisibility(View.GONE);
			tvCarLine = null;
		} else {
			findViewById(R.id.layLineType).setVisibility(View.VISIBLE);
			tvCarLine = (TextView) findViewById(R.id.tvLineType);
			tvCarLine.setOnClickListener(this);
			// The row starts on the second entry, which doSubmit maps to route code 2.
			tvCarLine.setText(SLienType[1]);
		}

		INotifyEvent onhide = new INotifyEvent() {

			@Override
			public void exec(Object sender) {
			}

		};

		from = new SelectCity(this, findViewById(R.id.layFrom),
				CityManage.Data, canSelCounty);
		from.setOnHideEvent(onhide);
		from.hide();
		from.hideLayoutTop();

		to = new SelectCity(this, findViewById(R.id.layTo), CityManage.Data,
				canSelCounty);
		to.setOnHideEvent(onhide);
		to.hide();
		to.hideLayoutTop();

		// 提交按钮
		Button btnOK = (Button) findViewById(R.id.btnSubmit);
		btnOK.setOnClickListener(this);

		if (!TextUtils.isEmpty(action))
			btnOK.setText(action);

		// A 0 origin starts an async location lookup. Its callback sets the city only if the
		// province field is still empty, so a choice the user made before the lookup returned is
		// kept.
		if (f == 0) {
			LBS.getCityName(this, new INotifyEvent() {

				@Override
				public void exec(Object sender) {
					int f = CityManage.getCityCode((String) sender);
					if (from.chk_province.getText().length() == 0)
						from.setCity(f);

				}
			});

		} else {
			from.setCity(f);
		}

		// Destination stays empty when t is 0 or negative.
		if (t > 0)
			to.setCity(t);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			doSubmit();
			break;
		case R.id.tvLineType:
			doSelLineType();
			break;
		}
	}

	/**
	 * In doSubmit, text equal to the first entry gives route code 1 and any other text gives 2.
	 */
	private String[] SLienType = { "车源", "货源" };

	private void doSelLineType() {
		showSelDialog("路线类型", SLienType, tvCarLine);
	}

	private void doSubmit() {
		int f = 0;
		if (from != null && from.sel != null) {
			f = from.sel.id;
			// Filled province text with empty city text, on a selection that is not a city, counts
			// as no choice: f becomes 0 and the origin hint is shown.
			if (from.chk_city.getText().length() == 0
					&& from.chk_province.getText().length() > 0
					&& !from.sel.isCity())
				f = 0;
		}

		int t = 0;
		if (to != null && to.sel != null) {
			t = to.sel.id;
			if (to.chk_city.getText().length() == 0
					&& to.chk_province.getText().length() > 0 && !to.sel.isCity())
				t = 0;
		}

		if (f == 0)
			showHint("请选择出发地");
		else if (t == 0)
			showHint("请选择目的地");
		else {
			// c stays 0 while the route-type row is hidden (tvCarLine null).
			int c = 0;
			if (tvCarLine != null) {
				if (tvCarLine.getText().toString().equals(SLienType[0])) {
					c = 1;
				} else {
					c = 2;
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("from", f);
			bundle.putInt("to", t);
			bundle.putString("from_s", from.getCity("-"));
			bundle.putString("to_s", to.getCity("-"));

			// The result reuses the launch intent, so its launch extras go back together with the
			// codes and the "-"-joined city names.
			Intent intent = getIntent();
			intent.putExtras(bundle);

			if (callback != null) {
				// Exceptions from the callback are printed and swallowed, so setResult and finish
				// still run.
				try {
					callback.onSelLine(this, f, t, c);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			setResult(RESULT_OK, intent);

			finish();
		}

	}
}
