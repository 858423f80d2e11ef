/*
 * Shows a city picker activity and returns the chosen city id, its "-" joined name and,
 * optionally, a detailed address. Results go both to a static OnSelCityEvent callback set by
 * showSelCity and through setResult for callers that use showForResultSelCity. Which launcher ran
 * last decides whether the static callback is set, and onDestroy clears it.
 */
package phb.cet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.NortaDor.CET.R;

import phb.data.SelectCity;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;

public class ui_SelCity extends YxdActivity implements View.OnClickListener {
	@Override
	public int getContentView() {	return R.layout.ui_selcity; }

	public interface OnSelCityEvent {
		public void onSelLine(Context cx, int line, String line_s, String addr);
	}
	/**
	 * Static, so only one pending listener exists at a time, and a later showSelCity call replaces
	 * an earlier one.
	 */
	private static OnSelCityEvent callback = null;
	private boolean showdetailed = false;

	public static void showSelCity(Context cx, String title, int city,
			boolean showDetailed, String addr, OnSelCityEvent cb) {
		Intent intent = new Intent(cx, ui_SelCity.class);
		intent.putExtra("title", title);
		intent.putExtra("city", city);
		intent.putExtra("detailed", showDetailed);
		intent.putExtra("addr", addr);
		callback = cb;
		cx.startActivity(intent);
	}

	/**
	 * Clears the callback, so results arrive only through onActivityResult.
	 */
	public static void showForResultSelCity(Activity cx, String title, int city, boolean showDetailed, String addr, int requestCode) {
		callback = null;
		Intent intent = new Intent(cx, ui_SelCity.class);
		intent.putExtra("title", title);
		intent.putExtra("city", city);
		intent.putExtra("detailed", showDetailed);
		intent.putExtra("addr", addr);
		cx.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		callback = null;
	}

	private SelectCity selected;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		int city = intent.getIntExtra("city", 0);
		showdetailed = intent.getBooleanExtra("detailed", false);
		// Neither launcher here puts this extra, so county selection is allowed unless a caller
		// adds it.
		boolean canselcounty = intent.getBooleanExtra("canselcounty", true);

		INotifyEvent onhide = new INotifyEvent() {
			@Override
			public void exec(Object sender) {}
		};

		if (showdetailed) findViewById(R.id.layDetailed).setVisibility(View.VISIBLE);
		else findViewById(R.id.layDetailed).setVisibility(View.GONE);
		selected = new SelectCity(this, findViewById(R.id.layCity), CityManage.Data, canselcounty);
		selected.setOnHideEvent(onhide);
		selected.hide();
		selected.hideLayoutTop();

		// Confirming inside the picker submits at once only when no detailed address is shown;
		// otherwise the user submits with the button after typing the address.
		selected.setOnConfirmEvent(new INotifyEvent() {
			@Override
			public void exec(Object sender) { if (!showdetailed) doSubmit(); }
		});
		Button btnOK = (Button) findViewById(R.id.btnSubmit);
		btnOK.setOnClickListener(this);

		if (city == 0) selected.setCity(city);
		else selected.setCity(city);

		if (showdetailed) {
			String addr = intent.getStringExtra("addr");
			((EditText) findViewById(R.id.edtAddress)).setText(addr);
		}
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:	doSubmit();				break;
		}
	}

	private void doSubmit() {
		int f = 0;
		// A province with no city chosen, and whose selection is not a city, counts as no choice,
		// so f becomes 0 and the hint is shown.
		if (selected != null && selected.sel != null) {
			f = selected.sel.id;
			// 只选了省份而未选城市时，视为未选择
			if (selected.chk_city.getText().length() == 0
				&& selected.chk_province.getText().length() > 0 && !selected.sel.isCity())
					f = 0;
		}


		// 没有选择城市和县，直接点击确定
		if (f == 0) {
			showHint("请选择城市");
			return;
		}

		String city_s = selected.getCity("-");
		Bundle bundle = new Bundle();
		bundle.putInt("city", f);
		bundle.putString("city_s", city_s);

		String address = ((EditText) findViewById(R.id.edtAddress)).getText().toString();
		// The address is put into the result only in detailed mode, though the callback always
		// receives the field's text.
		if (showdetailed) bundle.putString("address", address);

		Intent intent = getIntent();
		intent.putExtras(bundle);

		if (callback != null) {
			// A failing callback is only logged, so the result is still set and the activity still
			// finishes.
			try {
				callback.onSelLine(ui_SelCity.this, f, city_s, address);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		setResult(RESULT_OK, intent);
		finish();
	}
}
