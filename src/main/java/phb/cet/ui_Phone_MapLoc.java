/*
 * Shows one vehicle's or phone's position as a single map marker with an info popup, built
 * entirely from the launching Intent's extras. onCreate copies the extras into rec, position,
 * timestr and flag, which every later method reads. It then takes one of two paths: it either
 * converts the point through MPoint first, or it uses it as given. Both paths reach
 * getLocationInfo, which looks up an address only when no "position" extra was supplied. showCar
 * then draws the marker with the text from getInfo.
 */
package phb.cet;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import com.NortaDor.CET.R;
import com.baidu.mapapi.model.LatLng;

import phb.data.LBMP;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.map.MPoint;
import nortador.map.MapLocationBase;

public class ui_Phone_MapLoc extends MapLocationBase {
	private final LBMP.CarRec rec = new LBMP.CarRec();
	private String wndtitle;
	private String timestr;
	private String position;
	/**
	 * A value of -2 makes getInfo use the driver-first text layout; any other value gives the
	 * vehicle layout.
	 */
	private int flag = 0;
	private boolean convertCoord = false;
	
	@Override
	protected int getContentViewResId() {
		return R.layout.ui_map_phone_loc;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		wndtitle = i.getStringExtra("title");
		flag = i.getIntExtra("flag", 0);
		if (TextUtils.isEmpty(wndtitle)) wndtitle = "智能定位";
		
		// This replaces the field's initial false, so coordinates are converted unless the caller
		// passes false.
		convertCoord = i.getBooleanExtra("convertCoord", true);
		rec.carNumber = i.getStringExtra("name");
		rec.carKey = i.getStringExtra("carkey");
		rec.driver = i.getStringExtra("driver");
		rec.driverTel = i.getStringExtra("phone");
		rec.id = -1;
		rec.location = new LBMP.CarItem();
		rec.carState = LBMP.CarState.cs_Stop;
		rec.location.pt = new LatLng(
			i.getDoubleExtra("latitude", 0),
			i.getDoubleExtra("longitude", 0)
		);
		// If the coordinates were sent as strings, getDoubleExtra returns its default 0, so the
		// strings are parsed here instead; a parse failure leaves the point at (0,0).
		if (rec.location.pt.latitude <= 0 && rec.location.pt.longitude <= 0) {
			try {
				rec.location.pt = new LatLng(
						Float.valueOf(i.getStringExtra("latitude")).floatValue(),
						Float.valueOf(i.getStringExtra("longitude")).floatValue()
					);
			} catch (Exception e) {}
		}
		// Oil level is -1 when the extra is absent.
		rec.location.oil = i.getByteExtra("caroil", (byte)-1);
		
		timestr = i.getStringExtra("timestr");
		// An explicit "timestr" wins; otherwise "time" is formatted as epoch milliseconds, and a
		// value of 0 or less leaves timestr null so no time line is shown.
		if (timestr == null || timestr.length() == 0) {
			long t = i.getLongExtra("time", 0);
			if (t <= 0) {
				timestr = null;
			} else {
				timestr = DateFormat.format("yyyy-MM-dd kk:mm:ss", t).toString();
			}
		}
		
		position = i.getStringExtra("position");
		
		// Any coordinate below 1, e.g. latitude 0.5, stops here, before the title is set or a
		// marker is drawn.
		if (rec.location.pt.latitude < 1 || rec.location.pt.longitude < 1) return;
		
		if (!TextUtils.isEmpty(rec.carNumber)) {
			setTitle(rec.carNumber);
		}else if (!TextUtils.isEmpty(wndtitle)) {
			setTitle(wndtitle);
		}
		
		if (convertCoord) {
			delayedShowCar();
		}else {
			getLocationInfo();
			showCar(rec.location.pt);
		}
	}
	
	@Override
	protected void onLocationChanged(Location location) {
	}

	@Override
	protected void onClickLocation(View v) {
		if (rec.location != null) {
			// Recentres on rec's point, which has already been converted if convertCoord was set.
			setCenter(rec.location.pt, true);
		}
	}
	
	/**
	 * 转换坐标后获取地址并显示车辆位置信息
	 */
	private void delayedShowCar() {
		// rec's point is replaced in place, so the address lookup, the marker and later recentring
		// all use the converted coordinates.
		MPoint pt = MPoint.from(rec.location.pt);
		rec.location.pt = pt.latlng;
		getLocationInfo();
	}
	
	private void getLocationInfo() {
		if (TextUtils.isEmpty(position)) {
			Common.showWaitDlg(this, "正在获取详细地址...");
			// While the lookup runs no marker is drawn; only the wait dialog shows.
			getAddress(rec.location.pt, new INotifyEvent() {
				public void exec(Object sender) {
					Common.hideWaitDlg();
					
					// A null result or "find error" in any letter case stores a failure text, so
					// getInfo shows that instead of the pending placeholder.
					if (sender == null || ((String)sender).equalsIgnoreCase("find error")) {
						position = "获取地名失败。";
					}else {
						position = (String)sender;
					}
					
					// The marker is drawn through MsgEventHandler.postNotify rather than directly
					// inside the address callback.
					MsgEventHandler.postNotify(ui_Phone_MapLoc.this, sender, null, new INotifyEvent() {
						public void exec(Object sender) {
							showCar(rec.location.pt);
						}
					});
				}

			});
		}else {
			showCar(rec.location.pt);
		}
	}
	
	private void showCar(LatLng pt) {
		String txt = getInfo() + "\n\n此位置信息仅供参考，无任何法律效力";
		
		// Clearing first keeps exactly one marker, at index 0, which showPopup then opens.
		clearPoint();
		addPoint(pt, 0, wndtitle, txt);
		showPopup(0);
	}
	
	private String getInfo() {
		String txt;
		if (this.rec == null) {
			txt = "";
		}else if (this.flag == -2) {
			txt = this.rec.driver;
			if (this.rec.driverTel != null && this.rec.driverTel.length() > 0) {
				txt += "　(" + this.rec.driverTel + ")";
			}
			if (this.rec.carKey != null && this.rec.carKey.length() > 0) {
				txt += "\n终端号码: " + this.rec.carKey;
			}
			if (this.position != null && this.position.length() > 0) {
				txt += "\n位置: " + this.position;
			}else {
				txt += "\n位置: 正在获取...";
			}
			if (this.timestr != null && this.timestr.length() > 0) {
				txt += "\n定位时间: " + this.timestr;
			}
		}else {
			txt = "";
			if (this.rec.carNumber != null && this.rec.carNumber.length() != 0) {
				txt = "车牌号码: " + this.rec.carNumber + "  " + this.rec.getOilStr();
			}
			if (this.rec.carKey != null && this.rec.carKey.length() > 0) {
				txt += "\n终端号码: " + this.rec.carKey;
			}
			if (this.rec.driver != null && this.rec.driver.length() > 0) {
				txt += "\n司机姓名: " + this.rec.driver;
			}
			if (this.rec.driverTel != null && this.rec.driverTel.length() > 0) {
				txt += "\n随车手机: " + this.rec.driverTel;
			}
			if (this.timestr != null && this.timestr.length() > 0) {
				txt += "\n定位时间: " + this.timestr;
			}
			if (this.position != null && this.position.length() > 0) {
				txt += "\n位置: " + this.position;
			}else {
				txt += "\n位置: 正在获取...";
			}
		}
		return txt;
	}
}
