/*
 * Android screen for adding or editing one vehicle record. onCreate either clones the car at the
 * "index" extra from LBMP.MyCars or starts a blank item, fills the form, and for existing cars
 * asks the server for extra fields. Plate choice and route add/delete set isChange, so back press
 * can offer to save; routes come back from a route-picker activity through onActivityResult and
 * are capped by hiding the Add button at five rows. doSave copies the form into item, validates it
 * and submits through PtUser.User.AddCustomCar, finishing on success. For existing cars, location
 * buttons open smart locating, operator locating (with its open and refresh flow), the GPS map or
 * the history track.
 */
package phb.cet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.util.List;

import phb.data.LBMP;
import phb.data.PtLbmpManage;
import phb.data.PtUser;

import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.frame.PtExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CarData;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.ex.YxdCarNumberInput;

/**
 * 车辆资料
 */

public class ui_MyCars_CarInfo extends YxdActivity implements View.OnClickListener{
	/**
	 * Set from the server's locate point count after a successful map locate; nothing in this
	 * class reads it.
	 */
	protected int LocPoint;
	private Button btnSave;
	private Button btnAdd;
	private TextView tvCarNumber;
	private TextView tvCarType;
	private TextView tvShare;
	private EditText edtCarLength;
	private EditText edtCarTonnage;
	private EditText edtDevNo;
	private EditText edtFDJH;
	private EditText edtRemark;
	private EditText edtPhone;
	private EditText edtDriver;
	/**
	 * Five route rows; row i shows lines.get(i) and its child views carry the 1-based suffix i +
	 * 1.
	 */
	private RelativeLayout[] layLine;
	/**
	 * Working copy of the car; in edit mode it is a clone, so form edits go to a different object
	 * than the list element.
	 */
	private LBMP.LbmpCarItem item;
	/**
	 * Route list taken from item; rows are added and removed in place and serialized into
	 * item.path by doSave.
	 */
	private List<CarData.LineItem> lines;
	/**
	 * Index 0 means shared and 1 not shared; doSave sets item.share by comparing the label text
	 * with index 0.
	 */
	private static final String[] CARSHARESTATE = new String[] { "共享", "不共享" };
	/**
	 * Only plate choice and route add/delete set this; length and tonnage edits are detected by
	 * onBackPressed comparing text instead.
	 */
	private boolean isChange = false;
	/**
	 * True only when an existing car was cloned; it gates form prefill and tells AddCustomCar to
	 * update rather than add.
	 */
	private boolean isUpdate = false;
	
	@Override
	public int getContentView() {
		return R.layout.ui_mycars_carinfo;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		// Leaves without asking only when nothing tracked changed and the length and tonnage text
		// still equals what floatToStr makes of the item, e.g. length 9.6 shows "9.6"; for a new
		// car 0 gives "", so empty fields count as unchanged.
		if (!isChange && 
			edtCarLength.getText().toString().equals(floatToStr(item.length)) &&
			edtCarTonnage.getText().toString().equals(floatToStr(item.tonnage))) {
			super.onBackPressed();
		} else {
			doQuestionSave();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		tvCarNumber = (TextView) findViewById(R.id.tvCarNumber);
		tvCarType = (TextView) findViewById(R.id.tvCarType);
		tvShare = (TextView) findViewById(R.id.tvShare);
		tvCarNumber.setOnClickListener(this);
		tvCarType.setOnClickListener(this);
		tvShare.setOnClickListener(this);
		
		// A missing "index" extra gives -1, which selects add mode.
		int index = getIntent().getIntExtra("index", -1);
		if (index > -1) {
			setTitle("车辆资料");
			btnSave.setText("保存");
			try {
		    	item = (LBMP.LbmpCarItem)LBMP.MyCars.get(index).clone();
		    	isUpdate = item != null;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return;
				
			}
		} else {
			setTitle("添加车辆");
			btnSave.setText("添加");
			// New cars default to shared.
			tvShare.setText(CARSHARESTATE[0]);
		}
		
		// In add mode item is still null here; the location panel is hidden and its buttons are
		// wired only for an existing car.
		if (item == null) {
			item = new LBMP.LbmpCarItem();
			findViewById(R.id.layLoc).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layLoc).setVisibility(View.VISIBLE);
			findViewById(R.id.btnSmartLBS).setOnClickListener(this);
			findViewById(R.id.btnLBS).setOnClickListener(this);
			findViewById(R.id.btnGPS).setOnClickListener(this);
			findViewById(R.id.btnTrack).setOnClickListener(this);
		}
		
		// Must run after item is set, since updatePathValue and onActivityResult work on this
		// list.
		lines = item.getLines();
		edtCarLength = (EditText) findViewById(R.id.edtCarLength);
		edtCarTonnage = (EditText) findViewById(R.id.edtCarTonnage);
		edtDriver = (EditText) findViewById(R.id.edtDriver);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtFDJH = (EditText) findViewById(R.id.edtFDJH);
		edtDevNo = (EditText) findViewById(R.id.edtDevNo);
		edtRemark = (EditText)findViewById(R.id.edtRemark);
		layLine = new RelativeLayout[5];
		layLine[0] = (RelativeLayout) findViewById(R.id.layLine_1);
		layLine[1] = (RelativeLayout) findViewById(R.id.layLine_2);
		layLine[2] = (RelativeLayout) findViewById(R.id.layLine_3);
		layLine[3] = (RelativeLayout) findViewById(R.id.layLine_4);
		layLine[4] = (RelativeLayout) findViewById(R.id.layLine_5);
		if (isUpdate) { 
			tvCarNumber.setText(item.carNumber);
			tvCarType.setText(item.carType);
			edtCarLength.setText(floatToStr(item.length));
			edtCarTonnage.setText(floatToStr(item.tonnage));
			edtDriver.setText(item.driver);
			edtPhone.setText(item.driverPhone);
			edtFDJH.setText(item.fdjh);
			edtDevNo.setText(item.devno);
			edtRemark .setText(item.remark);
			if (item.share) {
				tvShare.setText(CARSHARESTATE[0]);
			} else {
				tvShare.setText(CARSHARESTATE[1]);
			}
			// Loads further fields into item asynchronously; the callback copies fdjh and remark
			// into the edits again, replacing anything typed meanwhile.
			PtUser.User.GetCarEx(item, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					edtFDJH.setText(item.fdjh);
					edtRemark.setText(item.remark);
				}
			});
		}
		// Runs in both modes so the route rows and the Add button match the list.
		updatePathValue();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code used by doAdd for the route picker.
			case 880001:{
				Bundle b = data.getExtras();
				if (b != null) {
					int f = b.getInt("from");
					int t = b.getInt("to");
					// City codes below 1 mean no selection, and the result is ignored.
					if(f >= 1 && t >= 1){
						// Rejects an exact from/to pair already present; the reversed pair counts
						// as a different route.
						for (int i = 0; i < lines.size(); i++) {
							CarData.LineItem item = lines.get(i);
							if (item != null && item.from == f && item.to == t) {
								this.showHint(String.format("%s - %s 线路已经存在", 
										CityManage.getCityAddres(f),
										CityManage.getCityAddres(t)));
								return;
							}
						}
						CarData.LineItem item = new CarData.LineItem();
						item.from = f;
						item.to = t;
						// No count limit here; the five-route cap relies on updatePathValue hiding
						// the Add button.
						lines.add(item);
						isChange = true;
						updatePathValue();
					}
				}
			}break;

			default:
				break;
			}
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:{
			doSave();
		}break;
		case R.id.tvCarNumber:{
			doSelectCarNumber();
		}break;
		case R.id.tvCarType:{
			this.showSelDialog("选择车型", LBMP.CARTYPE, tvCarType);
		}break;
		case R.id.btnAdd:{
			doAdd();
		}break;
		case R.id.btnSmartLBS: {
			doSmartLBS();
		} break;
		case R.id.btnLBS: {
			doLBS();
		} break;
		case R.id.btnGPS: {
			doGPS();
		} break;
		case R.id.btnTrack: {
			doTrack();
		} break;
		
		case R.id.tvShare:{
			this.showSelDialog("车辆共享状态", CARSHARESTATE, tvShare);
		}break;
		// Delete icons map their 1-based ids to 0-based list indices; listeners are attached in
		// updatePathValue.
		case R.id.imgDelete_1:{
			doDelete(0);
		} break;
		case R.id.imgDelete_2:{
			doDelete(1);
		} break;
		case R.id.imgDelete_3:{
			doDelete(2);
		} break;
		case R.id.imgDelete_4:{
			doDelete(3);
		} break;
		case R.id.imgDelete_5:{
			doDelete(4);
		} break;
		}
	}
	
	private String floatToStr(double v) {
		// Values below 0.1, including the 0 of an unset field, show as empty; others get one
		// decimal, e.g. 17 gives "17.0".
		return v < 0.1 ? "" : String.format("%.1f", v);
	}
	
	private void updatePathValue() {
		// The loop starts at 5 but the length check skips it, so rows 4 down to 0 are handled; a
		// row is shown only for an entry with both cities at least 1. With three valid routes rows
		// 0 to 2 show, rows 3 and 4 hide and m ends at 3.
		int j = lines.size();
		int m = 0;
		for (int i = 5; i >= 0; i--) {
			if (i < layLine.length) {
				CarData.LineItem item = null;
				if (i < j) {
					item = lines.get(i);
				}
				if (item != null && item.from >= 1 && item.to >= 1) {
					TextView v = (TextView) MRes.findViewById(layLine[i], String.format("tvTitle_%d", (i + 1)));
					if (v != null) {
						v.setText(CityManage.getName(item.from) + "  ->  " +
								  CityManage.getName(item.to));
					}
					View v_del = MRes.findViewById(layLine[i], String.format("imgDelete_%d", (i + 1)));
					if (v_del != null) {
						v_del.setOnClickListener(this);
					}
					layLine[i].setVisibility(View.VISIBLE);
					m++;
				} else {
					layLine[i].setVisibility(View.GONE);
				}				

			}
		}
		// Add stays visible while fewer than five valid rows are shown.
		if (m < 5) {
			btnAdd.setVisibility(View.VISIBLE);
		} else {
			btnAdd.setVisibility(View.GONE);
		}
	}
	
	private void doSelectCarNumber() {
		  // The plate dialog opens with the current plate text, and its callback writes the new
		  // plate and marks a change.
		  YxdCarNumberInput dlg = new YxdCarNumberInput(this, tvCarNumber.getText().toString(), new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				tvCarNumber.setText(((YxdCarNumberInput)sender).getCarNumber());
				isChange = true;
			}
		});
		dlg.show();
	}
	
	private void doAdd() {
		// from and to of 0 mean no preselected cities; the chosen pair returns in
		// onActivityResult.
		Intent intent = new Intent(this, ui_SelLine.class);
		intent.putExtra("title", "添加常用线路");
		intent.putExtra("action", "添加");
		intent.putExtra("from", 0);
		intent.putExtra("to", 0);
		startActivityForResult(intent, 880001);
	}
	
	private void doDelete(int index) {
		// Out-of-range indices are ignored.
		if (index >= 0 && index < lines.size()){
			lines.remove(index);
			isChange = true;
			updatePathValue();
		}
	}
	
	private void doQuestionSave() {
		// The discard button finishes at once; the save button runs doSave, which finishes only
		// after the server accepts.
		new YxdAlertDialog.Builder(this)
        .setTitle("是否保存")
        .setMessage("资料已被修改，是否保存？")
        .setNeutralButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		ui_MyCars_CarInfo.this.finish();
            }
        })
        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		ui_MyCars_CarInfo.this.doSave();
            }
        })
        .show();
	}
	
	private void doSave() {
		// Form values are written into item before validation, so after a rejected save item
		// already holds them, and onBackPressed then compares against the new length and tonnage.
		item.carNumber = tvCarNumber.getText().toString();
		item.carType = tvCarType.getText().toString();
		// Text that does not parse becomes 0, which then fails the length check below.
		item.length = MCommon.strToFloat(edtCarLength.getText().toString(), 0.0F);
		item.tonnage = MCommon.strToFloat(edtCarTonnage.getText().toString(), 0.0F);
		item.path = CarData.getLinesString(lines);
		if (tvShare.getText().toString().equals(CARSHARESTATE[0])) {
			item.share = true;
		} else {
			item.share = false;
		}
		
		item.fdjh = edtFDJH.getText().toString();
		item.remark = edtRemark.getText().toString();
		// addtime is set only on the first save of a record.
		if (item.addtime == 0L) {
			item.addtime = System.currentTimeMillis();
		}
		// 驾驶员信息
		item.driver = edtDriver.getText().toString();
		item.devno = edtDevNo.getText().toString();
		// A new or changed driver phone sets state to -2, which is neither 1 nor 3, so OperatorLbs
		// treats the car as not yet opened for locating.
		if (item.driverPhone == null || !item.driverPhone.equals(edtPhone.getText().toString())) {
			item.driverPhone = edtPhone.getText().toString();
			item.state = -2;
		}
		// Checks run in order and only the first failure is shown; submission happens only when
		// all pass.
		if (TextUtils.isEmpty(item.carNumber)) {
			showHint("请输入车牌号码");
		} else if (TextUtils.isEmpty(item.carType)) {
			showHint("请选择车型");
		} else if (item.length <= 0 || item.length > 500) {
			showHint("请输入有效的车长");
		} else if (item.tonnage <= 0 || item.tonnage > 500) {
			showHint("请输入有效载重");			
		} else if (TextUtils.isEmpty(item.driver)) {
			showHint("司机姓名未填写或无效");
		} else if (TextUtils.isEmpty(item.driverPhone) ||
				item.driverPhone.length() < 10) {
			showHint("随车司机手机填写不正确");
		} else if (!TextUtils.isEmpty(item.devno) &&
			!Common.checkDevNo(item.devno)) {
			showHint("终端号码无效");
		} else if (!TextUtils.isEmpty(item.remark) &&
				item.remark.length() > 100) {
			showHint("备注中汉字不能超过50字");
		} else {
			showWaitDlg("正在提交，请稍候...");
			// A server error message takes precedence over IsOK; a null sender only hides the wait
			// dialog.
			PtUser.User.AddCustomCar(item, isUpdate, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					hideWaitDlg();
					if (sender != null) {
						PtExecBase.PtSessionRequest obj = (PtExecBase.PtSessionRequest)sender;
						if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
							YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, getTitle().toString(), obj.ErrorMessage);
						} else if (obj.IsOK) {
							showHint("提交成功");
							finish();
						} else {
							showHint("提交失败");
						}
					}
				}
			});
		}
	}


	
	private void doSmartLBS() {
		Common.showWaitDlg(this, "正在获取位置，请稍等...");
		// Only a sender of exactly PtExecLbmpPhoneLbs is handled; success opens the map, failure
		// shows the server message or a default, followed by an explanation of possible causes.
		PtUser.User.PhoneLbs(item, new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if(sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpPhoneLbs.class) {
					PtLbmpManage.PtExecLbmpPhoneLbs obj = (PtLbmpManage.PtExecLbmpPhoneLbs)sender;					
					if (obj.IsOK) {
						gotoMap(obj.item);
					} else {
						String msg = obj.ErrorMessage;
						if (TextUtils.isEmpty(msg)) {
							msg = "智能定位失败，暂时没有此用户的位置信息.";
						}
						msg += "\n\n" +
							   "【提示】\n" +
							   "智能定位优先使用终端号码和绑定的车e通，其次自动使用司机随车手机号码定位。" +
							   "定位失败的原因可能是: \n" +
							   "1. 设定了不存在或异常的终端号码。\n" + 
							   "2. 绑定的车e通用户暂时没有定位成功。\n" + 
							   "3. 随车司机手机号不存在。\n" + 
							   "4. 随车司机手机号并不是车e通用户的用户名或联系手机号。";
						YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, "智能定位", msg);
					}
				}
			}
		});
	}
	
	private void doLBS() {
		// 手机基站定位
		OperatorLbs(item);
	}
	
	private void doGPS() {
		GpsTrack(item);
	}
	
	private void doTrack() {
		// 历史轨迹
		HistoryTrack(item);
	}
	
	/**
	 * 跳转到地图
	 * @param item
	 */
	protected void gotoMap(LBMP.LbmpLbsInterface item) {
		// driver and plate are read through casts to LbmpCarItem, so the item must be one at
		// runtime.
		Intent intent = new Intent(this, ui_Phone_MapLoc.class);
		intent.putExtra("convertCoord", true);
		intent.putExtra("latitude", item.getLat());
		intent.putExtra("longitude", item.getLng());
		intent.putExtra("time", item.getLbsTime());
		intent.putExtra("carid", item.getId());
		intent.putExtra("phone", item.getPhone());
		intent.putExtra("position", item.getPosition());
		intent.putExtra("driver", ((LBMP.LbmpCarItem)item).driver);
		intent.putExtra("name", ((LBMP.LbmpCarItem)item).carNumber);
		
		startActivity(intent);
	}
	
	/**
	 * Gps Tracking
	 * @param item
	 */
	protected void GpsTrack(LBMP.LbmpCarItem item) {
		// GPS and history both require a terminal number; without one the user is asked to set and
		// save it.
		if (TextUtils.isEmpty(item.devno)) {
			showHint("请先设置终端号码并保存");
		} else {
			Intent intent = new Intent(this, ui_Gps_BaiduMap.class);
			intent.putExtra("id", item.id);
			startActivity(intent);
		}
	}
	
	protected void HistoryTrack(LBMP.LbmpCarItem item) {
		if (TextUtils.isEmpty(item.devno)) {
			showHint("请先设置终端号码并保存");
		} else {
			Intent intent = new Intent(this, ui_History_Track.class);
			intent.putExtra("devNo", item.devno);
			intent.putExtra("carNo", item.carNumber);
			startActivity(intent);
		}
	}

	/**
	 * 开通或查看定位 
	 */
	protected void OperatorLbs(LBMP.LbmpLbsInterface item) {
		// isloc stays true unless the item is exactly LbmpCarItem with a state other than 1 or 3.
		// Located items get map locate and promote buttons; others get open and refresh, and
		// refresh reopens this dialog with the updated item.
		YxdAlertDialog.Builder dlgBuilder = new YxdAlertDialog.Builder(this);
		String btn2;
		String btn3;
		boolean isloc = true;
		dlgBuilder.setTitle(item.getTitle())
				.setMessage(Html.fromHtml(getMsgPopupTip(item)));
		if (item.getClass() == LBMP.LbmpCarItem.class) {
			if (item.getState() == 1 ||
				item.getState() == 3) {
				isloc = true;
			} else {
				isloc = false;
			}
		}
		if (isloc) {
			btn3 = "推广车e通";
			btn2 = "地图定位";
		} else {
			btn2 = "开通定位";
			btn3 = "刷新状态";
		}

		if (btn2 != null) {
			final boolean z = isloc;
			dlgBuilder.setNeutralButton(btn2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (z) {
						maploc(item);
					} else {
						openloc((LBMP.LbmpCarItem)item);
					}
				}
			});
		}
		if (btn3 != null) {
			final boolean z = isloc;
			dlgBuilder.setPositiveButton(btn3, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (z) {
						shareCET(item);
					} else {
						refreshstate((LBMP.LbmpCarItem)item);
					}
				}
			});
		}
		dlgBuilder.create().show();

	}
	

	
	
	
	/**
	 * Uses the same state rule as OperatorLbs; the not-located branch casts to LbmpCarItem, which
	 * holds because canLoc is false only for that class.
	 */
	protected  String getMsgPopupTip(LBMP.LbmpLbsInterface item) {
		boolean canLoc = true;
		if (item.getClass() == LBMP.LbmpCarItem.class) {
			if (item.getState() == 1 ||
				item.getState() == 3) {
				canLoc = true;
			} else {
				canLoc = false;
			}
		}
		String s;
		if(canLoc) {
			if (item.getClass() == LBMP.LbmpCarItem.class) {
				String s1;
				// State 1 is shown as opened and state 3 as being opened.
				if (item.getState() == 1) {
					s1 = "已经开通定位服务";
				} else {
					s1 = "正在开通中定位服务";
				}
				s = String.format("随车手机：%s<br>司机姓名：%s<br>当前状态：%s<br><br>" +
						"<font color='#336600'>【注】</font>" +
						"运营商定位功后，会扣取您的定位点数。" +
						"定位失败不扣。" +
						getShareCETHint(((LBMP.LbmpCarItem)item), true),
						item.getPhone(), 
						((LBMP.LbmpCarItem)item).driver,
						s1);
			} else {
				s = String.format("定位手机：%s<br><br><br>" +
								  "<font color='#336600'>【注】</font>运营商定位功后，会扣取您的定位点数。" +
								  "定位失败不扣。" +
								 getShareCETHint(item, true),
								  item.getPhone());

			}
		} else {
			s = String.format(
				"随车手机：%s<br>" +
				"司机姓名：%s<br>" +
				"当前状态：未开通定位服务<br><br>" +
				getShareCETHint(item, false) +
				"<font color='#336600'>【说明】</font><br>" +
				"1. 未开通位置服务，不能进行运营商定位。<br>" +
				"2. 如果要开通定位服务，则点击“开通定位”按钮。<br>" +
				"3. 在点击“开通定位”按钮后，系统向司机下发一条询问短信。<br>" +
				"4. 通知司机在收到询问短信后，回复“Y”以开通位置服务。<br>" +
				"5. 司机回复成功后，约2-10分钟后，注册状态可变为“已开通”。<br><br>" +
				"（可通过点击“刷新状态”按钮查询注册状态）",
				item.getPhone(),
				((LBMP.LbmpCarItem)item).driver);
		}

		return s;
	}
	
	private String getShareCETHint(LBMP.LbmpLbsInterface item, boolean b) {
		// A hint appears only when the item has no terminal number; b picks the variant that
		// points to the promote button, used where that button is offered.
		return TextUtils.isEmpty(item.getDevNo()) ?
				b ?
				"<br><br><font color='#336600'>【好消息】</font>" +
						"<br>给司机安装《车e通》手机软件，享受快速免费定位功能! " +
				"点击“推广车e通”，发送下载地址给TA。"
				:
				"<font color='#336600'>【好消息】</font>" +
						"<br>给司机安装《车e通》手机软件，享受快速免费" +
						"定位功能! <br><br>"
						:
							"";
	}
	
	/**
	 * 地图定位
	 */
	private void maploc(LBMP.LbmpLbsInterface item) {
		// Does nothing when no user is set; otherwise error stays true unless a success or a
		// server message was handled, so exactly one outcome is shown.
		if(PtUser.User != null) {
			Common.showWaitDlg(this, "正在获取位置，请稍等...");
			PtUser.User.SvrMapLoc(item, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					Common.hideWaitDlg();
					boolean error = true;
					if(sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpMapLoc.class) {
						PtLbmpManage.PtExecLbmpMapLoc obj = (PtLbmpManage.PtExecLbmpMapLoc)sender;
						if (obj.IsOK) {
							error = false;
							// Subclass hook, called before the point count is stored and the map
							// opens.
							updatePointInfo();
							LocPoint = obj.locatePoint;
							gotoMap(obj.item);
						} else if (obj.ErrorMessage != null && 
								   obj.ErrorMessage.length() > 0) {
							error = false;
							YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, "地图定位", obj.ErrorMessage);
						}
					}
					if (error) {
						YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, "地图定位", "地图定位失败了.");

					}
				}
				
			});
		} 
	}
	/**
	 * Empty here; subclasses may override it to refresh point info.
	 */
	protected void updatePointInfo() {
		
	}
	
	/**
	 * 开通定位
	 */
	protected void openloc(LBMP.LbmpCarItem item ) {		
		Common.showWaitDlg(this, "正在处理，请稍等...");
		PtUser.User.SvrOpenLoc(item, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				boolean error = true;
				if(sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpOpenLoc.class) {
					PtLbmpManage.PtExecLbmpOpenLoc obj = (PtLbmpManage.PtExecLbmpOpenLoc)sender;
					if (obj.IsOK) {
						error = false;
						// State 3 after opening means locating is already active; any other state
						// means an opening SMS was sent.
						if(obj.item.getState() == 3) {
							YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, ((LBMP.LbmpCarItem)obj.item).carNumber, 
									String.format("手机号码：%s\n" +
											"已开通定位，您现在可以对该车辆进行定位了。", obj.item.getPhone()));

							
						} else {
							YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, ((LBMP.LbmpCarItem)obj.item).carNumber, 
									String.format("手机号码：%s\n" +
											"定位开通短信已发送。", obj.item.getPhone()));
						}
					} else if (obj.ErrorMessage != null && 
							   obj.ErrorMessage.length() > 0) {
						error = false;
						YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, "开通定位", obj.ErrorMessage);
					}
				}
				if (error) {
					YxdAlertDialog.MsgBox(ui_MyCars_CarInfo.this, "开通定位", "开通定位失败了.");
				}
			}
			
		});
	}
	
	/**
	 * 刷新状态
	 */
	protected void refreshstate(LBMP.LbmpCarItem item) {
		Common.showWaitDlg(this, "正在刷新数据...");
		PtUser.User.SvrGetState(item, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				// A failed or unexpected response is dropped without a message.
				if(sender != null && sender.getClass() == PtLbmpManage.PtExecLbmpGetState.class) {
					PtLbmpManage.PtExecLbmpGetState obj = (PtLbmpManage.PtExecLbmpGetState)sender;
					if (obj.IsOK) {
						// Reopens the locate dialog with the fresh item so its buttons reflect the
						// new state.
						OperatorLbs(obj.item);
					}
				}
			}
		});
	}
	
	/**
	 * 发送车e通
	 */
	protected void shareCET(LBMP.LbmpLbsInterface item) {
		// Sends only when a phone number is present; exceptions from sending are shown as a hint.
		if (item != null && !TextUtils.isEmpty(item.getPhone())) {
			try {
				MCommon.sendSmsMsg(ui_MyCars_CarInfo.this, 
						item.getPhone(), 
						"配载要轻松，速用车e通。" +
						"下载地址: http://dwz.cn/1LkG7F");
			} catch (Exception e) {
				MCommon.Hint(ui_MyCars_CarInfo.this, e.getMessage());
			}
		}
	}

	

	
}
