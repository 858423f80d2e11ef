/*
 * Shows the current position on a map screen with text readouts (match state, address, fix time,
 * coordinates, cell info, speed, accuracy) and four checkboxes for follow mode, satellite layer,
 * traffic layer and GPS. onCreate binds the views, fills them once and, unless the configuration
 * already keeps GPS on, starts GPS. It also puts its own handler in front of the shared
 * MapConfig.onLocationChangeEvent, and onDestroy restores the saved one. Each location event
 * redraws the text from shared MapConfig fields through changeView and viewspeed.
 */
package phb.cet;

import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;

import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.frame.base.INotifyEvent;
import nortador.lbs.GPS;
import nortador.lbs.LBS;
import nortador.map.MPoint;
import nortador.map.MapConfig;
import nortador.map.MapLocationBase;

public class ui_Location extends MapLocationBase implements CompoundButton.OnCheckedChangeListener {

    private CheckBox chkAutoUpdate;
    private CheckBox chkSMAP;
    private CheckBox chkGPS;
    private CheckBox chkLK;
    private INotifyEvent lastLocationChange;
    private TextView tvLatLng,tvLbsInfo;
    private TextView tvSpeed,tvAccuracy;
    private TextView tvAddress,tvLbsTime,tvLbsMatch;
    private boolean isCET=false;

    @Override
    protected void onLocationChanged(Location l) {
    }

    @Override
    public void onDestroy() {
        // Puts back the handler saved in onCreate so later location events no longer reach this
        // closed screen.
        MapConfig.onLocationChangeEvent=lastLocationChange;
        // Mirrors the start in onCreate: GPS is stopped only when the configuration is not keeping
        // it running.
        if(!PtConfig.Config.isUseGps){
            GPS.stopGps();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no logged-in user this counts as not CET, so the match-state line stays visible.
        isCET = (PtUser.User==null)?false:PtUser.User.isCET();

        tvAddress=(TextView)findViewById(R.id.tvAddress);
        tvAccuracy=(TextView)findViewById(R.id.tvAccuracy);
        tvLbsTime=(TextView)findViewById(R.id.tvLbsTime);
        tvLatLng=(TextView)findViewById(R.id.tvLatLng);
        tvLbsInfo=(TextView)findViewById(R.id.tvLbsInfo);
        tvSpeed=(TextView)findViewById(R.id.tvSpeed);
        tvLbsMatch=(TextView)findViewById(R.id.tvLbsMatch);

        chkAutoUpdate=(CheckBox)findViewById(R.id.chkAutoUpdate);
        chkSMAP=(CheckBox)findViewById(R.id.chkSMAP);
        chkGPS=(CheckBox)findViewById(R.id.chkGPS);
        chkLK=(CheckBox)findViewById(R.id.chkLK);

        // Fills the fields from whatever MapConfig already holds, before any new location event
        // arrives.
        changeView();

        chkAutoUpdate.setOnCheckedChangeListener(this);
        chkSMAP.setOnCheckedChangeListener(this);
        chkGPS.setOnCheckedChangeListener(this);
        chkLK.setOnCheckedChangeListener(this);

        if(!PtConfig.Config.isUseGps){
            GPS.startGps(this,true);
        }

        // Saves the current handler before replacing it; the new handler refreshes this screen and
        // then forwards the same event, so earlier listeners still receive it.
        lastLocationChange= MapConfig.onLocationChangeEvent;
        MapConfig.onLocationChangeEvent=new INotifyEvent() {
            @Override
            public void exec(Object s) {
                changeView();
                if(lastLocationChange!=null){
                    lastLocationChange.exec(s);
                }
            }
        };
        setLocationVisible(false);
        //检查状态
        if(isCET) {
            // For CET users the match line is hidden, and changeView also skips writing to it.
            tvLbsMatch.setVisibility(View.GONE);
        }
        else{
            tvLbsMatch.setVisibility(View.VISIBLE);
            PtCommon.checkLBSState(this,false);
        }
    }

    @Override
    protected int getContentViewResId(){
        return R.layout.ui_map_location;
    }

    private void changeView() {
        //匹配状态
        if(!isCET)tvLbsMatch.setText(Html.fromHtml("匹配状态: "+ PtCommon.locMatchToMsg(PtCommon.UserLocMatch)));
        //地址
        tvAddress.setText(MapConfig.address);
        //时间
        tvLbsTime.setText("定位时间: "+ DateFormat.format("yyyy-MM-dd kk:mm:ss",MapConfig.time));
        //经纬度
        tvLatLng.setText(String.format("纬度: %.5f, 经度: %.5f, 高度: %.1f",MapConfig.latitude,MapConfig.longitude,MapConfig.altitude));
        //基站
        tvLbsInfo.setText(LBS.getLBSInfo(this));
        //速度
        viewspeed();
    }

    /**
     * The marker is moved only while GPS is running. Speed is shown only when it is above zero: a
     * reading of 0 leaves the text empty, while 12.345 shows as "12.35 km/h".
     */
    private void viewspeed(){
        //速度
        String speed="";
        if(GPS.isGpsing()) {
            float s=GPS.getSpeed();
            if (s > 0) speed = String.format("%.2f km/h", s);
            tvSpeed.setText(speed);
            tvAccuracy.setText(String.format("(精确到%d米, GPS定位)", MapConfig.accuracy));
            //设置位置
            LatLng pt= MPoint.convertToBaidu09Coord(MapConfig.latitude, MapConfig.longitude,0).latlng;
            setLBSPoint(pt.latitude, pt.longitude, MapConfig.accuracy, (float) GPS.getBearing());
        }
        else{
            tvSpeed.setText(speed);
            tvAccuracy.setText(String.format("(精确到%d米)", MapConfig.accuracy));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        switch (v.getId()){
            case R.id.chkAutoUpdate:
                // Turning follow on restarts location and, if the GPS box is ticked, restarts GPS
                // in follow mode. Turning it off only drops GPS follow and leaves GPS running.
                if(isChecked){
                    setLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
                    startLocation();
                    if(chkGPS.isChecked()) {
                        GPS.startGps(this,true);
                    }
                }
                else{
                    setLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                    GPS.setGpsFollow(false);
                }
                break;
            case R.id.chkSMAP:
                setSatellite(isChecked);
                break;
            case R.id.chkLK:
                setTraffic(isChecked);
                break;
            case R.id.chkGPS:
                if(isChecked){
                    // GPS follow is on only when the auto-update box is also ticked.
                    GPS.startGps(this,chkAutoUpdate.isChecked());
                }
                else{
                    GPS.stopGps();
                }
                // The LBS object may not exist yet; when it does, it is told whether to use GPS.
                if(LBS.lbs!=null) {
                    LBS.lbs.setUseGps(isChecked);
                }
                break;
        }
    }
}
