/*
 * Settings screen whose checkboxes write straight into PtConfig.Config fields, with clickable
 * items that open the offline map page, choose the GPS interval, show a GPS status dialog and
 * reset help hints. Each checkbox is set from the config before its listener is attached, so the
 * starting value does not trigger a write. The GPS checkbox also starts or stops GpsSvr.
 */
package phb.cet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.NortaDor.CET.R;

import phb.cet.server.GpsSvr;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.frame.common.MCommon;
import nortador.lbs.GPS;
import nortador.lbs.YxdLocation;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_Option extends YxdActivity implements View.OnClickListener {

	private CheckBox chkAutoMsgRePost;		//是否自动补发
	private CheckBox chkJZSearch;					//仅静止才有效
	private CheckBox chkGPS;					//是否启用GPS定位
	private TextView tvGpsInterval;
	@Override
	public int getContentView() {
		return R.layout.ui_option;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tvGpsInterval = (TextView)findViewById(R.id.tvGpsInterval);
		this.tvGpsInterval.setOnClickListener(this);
		
		findViewById(R.id.tvDevNo).setOnClickListener(this);
		findViewById(R.id.tvOfflineMap).setOnClickListener(this);
		findViewById(R.id.tvReset).setOnClickListener(this);
		
		chkAutoMsgRePost = (CheckBox)findViewById(R.id.chkAutoMsgRePost);
		chkAutoMsgRePost.setChecked(PtConfig.Config.ydt_MsgPaueRePost);
		chkAutoMsgRePost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PtConfig.Config.ydt_MsgPaueRePost = isChecked;
			}
		});
		chkJZSearch = (CheckBox)findViewById(R.id.chkJZSearch);
		chkJZSearch.setChecked(PtConfig.Config.ydt_JZSearch_JJMS);
		chkJZSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PtConfig.Config.ydt_JZSearch_JJMS = isChecked;
			}
		});
		chkGPS = (CheckBox)findViewById(R.id.chkGPS);
		chkGPS.setChecked(PtConfig.Config.isUseGps);
		// The interval label shows the configured number of seconds.
		this.tvGpsInterval.setText(String.format("%d 秒", PtConfig.Config.GpsInterval));
		
		chkGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PtConfig.Config.isUseGps = isChecked;
				if(isChecked){
					GpsSvr.startSvr(ui_Option.this, true);
				}else{
					GpsSvr.stopSvr(ui_Option.this);
				}
			}
		});
		
		int v = View.GONE;
		// The GPS section is visible only when a user is logged in and isCET returns true.
		if(PtUser.User != null && PtUser.User.isCET()) v = View.VISIBLE;
		this.findViewById(R.id.layGPS).setVisibility(v);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tvOfflineMap:
			Intent intent = new Intent(ui_Option.this, ui_OfflineMap.class);
			startActivity(intent);
			break;
		case R.id.tvGpsInterval:
			this.setGpsInterval(v);
			break;
		case R.id.tvDevNo:
			// Status dialog built as HTML, with latitude and longitude to five decimals and three
			// GpsSvr timestamps.
			YxdAlertDialog.MsgBox(this, "GPS定位状态", Html.fromHtml(String.format("<b>终端号码:</b> %s<br><br><b>纬度:</b> %.5f<br><b>经度:</b> %.5f<br><br><b>定位时间:</b> %s<br><b>上传时间:</b> %s<br><b>成功时间:</b> %s<br><b>定位状态:</b> %s",
					MapConfig.DevKey, GPS.getLatitude(), GPS.getLongitude(), 
					getTimeStr(GpsSvr.lastGpsTime), getTimeStr(GpsSvr.lastGpsUploadTime), 
					getTimeStr(GpsSvr.lastGpsOkTime), YxdLocation.getStateInfo())));
			break;
		case R.id.tvReset:
			PtConfig.Config.ResetHelpState(true);
			MCommon.Hint(this, "已重置全部帮助提示");
			break;
		}		
	}
	private String getTimeStr(long t){
		// A zero timestamp shows as "无"; kk gives the hour as 01–24.
		return t==0? "无": DateFormat.format("yyyy-MM-dd kk:mm:ss", t).toString();
	}
	private void setGpsInterval(View v){
		super.showSelDialog("选择GPS定位间隔", new String[]{"10 秒", "30 秒", "60 秒"}, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which 0, 1 and 2 map to 10, 30 and 60 seconds, with 30 as the default; the
				// label, the config and the running service are all updated.
				int i = 30;
				switch(which){
				case 0:i=10;break;
				case 1:i=30;break;
				case 2:i=60;break;
				}
				tvGpsInterval.setText(String.format("%d 秒", i));
				PtConfig.Config.GpsInterval = i;
				GpsSvr.setGpsInterval(i);
			}
		});
	}
}
