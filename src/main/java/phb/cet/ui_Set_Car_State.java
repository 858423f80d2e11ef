/*
 * Lets a vehicle user publish the car's current state: one of two states, a list of expected
 * destination cities and a phone number carried with the car. init prefills the screen from the
 * state saved by CarStateData. Users add cities through a city dialog, remove one by tapping its
 * cell, and pick a phone from numbers gathered from the profile and the config. submit sends the
 * state through MpcTask.UseCarSetState and saves the same CarState locally only on success. The
 * top section shows either an auth button or the car details with a modify button, depending on
 * PtUser.User.needCarAuth().
 */
package phb.cet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpc.MpClntLite;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskManage;

import java.util.ArrayList;

import phb.cet.model.CarState;
import phb.data.CarStateData;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdSelectCity;

public class ui_Set_Car_State extends YxdActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private TextView carInfoView;
	private TextView carUserView;
	private Button goAuthButton;
	private Button goModifyButton;
	private LinearLayout stateFalseLayout;
	private LinearLayout stateTrueLayout;

	/**
	 * dataList and cityList run in parallel: index i in both is the same city, and every add and
	 * remove touches both, so a grid position is also a valid cityList index.
	 */
	private ArrayList<String> dataList;
	private ArrayList<Integer> cityList;
	private Button btnSetMobile;
	private CheckBox chkState;
	private ArrayAdapter<String> adapter;
	/**
	 * Loaded in init, filled with the screen's values in submit before the request, and written to
	 * storage only when the request succeeds.
	 */
	private CarState lastCarState;

	@Override
	public int getContentView() {
		return R.layout.ui_set_car_state;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		carInfoView = (TextView) findViewById(R.id.setting_car_state_car_info);
		goAuthButton = (Button) findViewById(R.id.btnGoAuth);
		carUserView = (TextView) findViewById(R.id.setting_car_state_car_user);
		goModifyButton = (Button) findViewById(R.id.btnGoModify);
		// Only the visible button gets a click listener: goAuthButton when auth is needed,
		// goModifyButton otherwise.
		if (PtUser.User.needCarAuth()) {
			carInfoView.setText("车辆信息：无");
			goAuthButton.setOnClickListener(this);

			carUserView.setText("真实姓名：无");
			goModifyButton.setVisibility(View.GONE);
		} else {
			StringBuilder carInfoBuilder = new StringBuilder("车辆信息：");
			carInfoBuilder
					.append(PtUser.User.CarNo)
					.append("  ")
					.append(PtUser.User.CarName.length() > 5 ? PtUser.User.CarName.substring(
							0, 5) : PtUser.User.CarName)
					.append("  ")
					.append(String.format("%.1f米", PtUser.User.CarLen))
					.append("  ")
					.append(String.format("%.1f吨", PtUser.User.CarLoad))
					.append("  ");
			carInfoView.setText(carInfoBuilder.toString());
			goAuthButton.setVisibility(View.GONE);
			
			carUserView.setText("真实姓名：" + PtUser.User.getRealName());
			goModifyButton.setOnClickListener(this);
		}

		stateFalseLayout = (LinearLayout) findViewById(R.id.setting_car_state_layout_false);
		stateTrueLayout = (LinearLayout) findViewById(R.id.setting_car_state_layout_true);

		// Default selection; init replaces it when a saved state exists.
		stateFalseLayout.setSelected(true);
		stateTrueLayout.setSelected(false);

		dataList = new ArrayList<String>();
		cityList = new ArrayList<Integer>();
		adapter = new ArrayAdapter<String>(this,
				R.layout.ui_ydt_singlesearch_grid_item, dataList);

		GridView gridView = (GridView) findViewById(R.id.gvCity);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		findViewById(R.id.btnAddLoc).setOnClickListener(this);

		btnSetMobile = (Button) findViewById(R.id.btnSetMobile);
		btnSetMobile.setOnClickListener(this);
		String[] list = getPhoneList();
		// Shows the first available number; init replaces it with a saved mobile if there is one.
		if (list != null && list.length > 0)
			btnSetMobile.setText(list[0]);

		findViewById(R.id.btnSubmit).setOnClickListener(this);

		chkState = (CheckBox) findViewById(R.id.chkState);
		// The remind flag is saved on every toggle, apart from submit.
		chkState.setChecked(CarStateData.getLastCarStateRemind(this));
		chkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				CarStateData.saveLastCarStateRemind(ui_Set_Car_State.this,
						isChecked);
			}
		});

		// init runs last because it writes to the layouts, lists, adapter and btnSetMobile created
		// above.
		init();

	}

	private void init() {

		lastCarState = CarStateData.getLastCarState(this);
		if (lastCarState != null) {
			if (lastCarState.carState) {
				stateFalseLayout.setSelected(false);
				stateTrueLayout.setSelected(true);
			} else {
				stateFalseLayout.setSelected(true);
				stateTrueLayout.setSelected(false);
			}

			if (lastCarState.expdir != null) {
				for (int locId : lastCarState.expdir) {
					cityList.add(locId);
					// Saved ids are turned back into display names through MpClntLite.LocIdToName.
					dataList.add(MpClntLite.LocIdToName(locId));
				}

				adapter.notifyDataSetChanged();
			}

			btnSetMobile.setText(lastCarState.mobile);
		}
	}

	/**
	 * The selected flag of the two layouts is the only record of the chosen state; submit reads
	 * stateTrueLayout.isSelected().
	 */
	public void changeCarStateFalse(View view) {
		stateFalseLayout.setSelected(true);
		stateTrueLayout.setSelected(false);
	}

	public void changeCarStateTrue(View view) {
		stateFalseLayout.setSelected(false);
		stateTrueLayout.setSelected(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position >= 0) {
			dataList.remove(position);
			// position is a primitive int, so this calls remove(int index), dropping the entry at
			// that index rather than searching for a matching value.
			cityList.remove(position);
			adapter.notifyDataSetChanged();

		}

	}

	private void addCity() {

		new YxdSelectCity(this, "", true, false, new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				if (sender != null) {
					YxdSelectCity dlg = (YxdSelectCity) sender;
					// The dialog supplies both the name and the code, appended to keep the two
					// lists aligned.
					dataList.add(dlg.getCityName(""));
					cityList.add(dlg.getCityCode());
					adapter.notifyDataSetChanged();
				}
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			submit();
			break;
		case R.id.btnGoAuth:
			goAuth();
			break;
		case R.id.btnGoModify:
			goModify();
			break;
		case R.id.btnAddLoc:
			addCity();
			break;
		case R.id.btnSetMobile:
			doPhone();
			break;
		}
	}

	private void doPhone() {
		String[] list = getPhoneList();
		// With no known numbers it goes straight to the add screen; otherwise a chooser opens with
		// a neutral button that also leads there.
		if (list == null || list.length == 0)
			doAddMobile();
		else {
			new YxdAlertDialog.Builder(this).setTitle("手机号码")
					.setMessage("选择要使用的手机号码：")
					.setItems(list, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							YxdAlertDialog dlg = (YxdAlertDialog) dialog;
							doChangePhone(dlg.getItems()[which].toString());

						}
					}).setNegativeButton("取消", null)
					.setNeutralButton("增加", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doAddMobile();
						}
					}).show();
		}

	}

	private String[] getPhoneList() {

		// Joins profile phone, tel and the authorized mobile list with "; " and lets
		// MCommon.pickPhone extract numbers. Its result is split on commas and duplicates are
		// removed.
		String phone = PtUser.User.Info.Phone + "; " + PtUser.User.Info.Tel + "; "
				+ PtConfig.Config.AuthMobileList + "; ";
		String[] list = null;
		String s = MCommon.pickPhone(phone, false);
		if (s != null && s.length() > 0) {

			String[] l0 = s.split(",");

			list = MCommon.removeDuplicate(l0);
		}
		// null when nothing was found; callers check for both null and empty.
		return list;
	}
	
	private void doAddMobile(){
		
		Intent i=new Intent(this,ui_AddMoblie.class);
		i.putExtra("title", "增加手机号码");
		// No result is read back; the number list is rebuilt by getPhoneList on the next tap.
		startActivity(i);
	}

	private void doChangePhone(String v) {

		btnSetMobile.setText(v);

	}

	private void submit() {
		String carMobile = btnSetMobile.getText().toString();
	
		// An empty phone button text blocks the request.
		if (carMobile.length() == 0) {
			showHint("请选择随车手机");
		} else {
			if (lastCarState == null)
				lastCarState = new CarState();

			lastCarState.carState = stateTrueLayout.isSelected();

			// Unboxes the city ids into a primitive array in grid order, stored in lastCarState
			// and sent with the request.
			int[] expdirs = new int[cityList.size()];
			for (int i = 0; i < cityList.size(); i++) {
				expdirs[i] = cityList.get(i);
			}

			lastCarState.expdir = expdirs;
			lastCarState.mobile = carMobile;

			showWaitDlg("正在更新状态");

			// The selected true state is sent as 0 and the false state as 1.
			MpcTask.UseCarSetState(lastCarState.carState ? 0 : 1, expdirs,
					carMobile, new INotifyEvent() {

						@Override
						public void exec(Object sender) {

							// The sender is cast without a null check, and the wait dialog is
							// hidden before the result is read.
							MpcTaskManage.UsrCarSetStateExecObj obj = (MpcTaskManage.UsrCarSetStateExecObj) sender;

							hideWaitDlg();
							if (obj.isOK()) {

								// Saving only on success means the next visit prefills the last
								// state the server accepted.
								CarStateData.saveLastCarState(
										ui_Set_Car_State.this, lastCarState);
								showHint("更新状态成功");
							} else {

								// The failure hint appends the error code and message in the form
								// "(code) message".
								showHint("更新状态失败，"
										+ String.format("(%d) %s",
												obj.getErrorCode(),
												obj.getErrorMsg()));
							}

						}
					});
		}
	}

	private void goAuth() {
		Intent intent = new Intent(this, ui_CarInfo.class);
		startActivity(intent);
	}

	public void goModify() {
		Intent intent = new Intent(this, ui_ModifyCarInfo.class);
		startActivity(intent);
	}
}
