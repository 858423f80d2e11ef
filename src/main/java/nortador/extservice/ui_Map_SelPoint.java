/*
 * Map screen for picking a spot. It shows a hint taken from the starting intent, and tapping that
 * hint reads the coordinates under the map's centre and returns them with the caller's flags as an
 * OK result. The location, index and toolbar controls are hidden.
 */
package nortador.extservice;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nortador.frame.common.MRes;
import nortador.map.MPoint;
import nortador.map.MapLocationBase;

/**
 * 地图选择地点
 * 
 */
public class ui_Map_SelPoint extends MapLocationBase {
	
	private int flags;
	private double lat;
	private double lng;
	
	@Override
	protected int getContentViewResId() {
		return MRes.layout(this, "ui_svr_map_selsite");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		String s = i.getStringExtra("hint");
		// Flags are not interpreted here, only echoed back in the result; the default is 0.
		flags = i.getIntExtra("flags", 0);

		TextView tvHint = (TextView) MRes.findViewById(this, "tvHint");
		tvHint.setText(s);
		tvHint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//结束退出界面
				caclePoint();
				// lat and lng have just been read from the map centre; they go back in one bundle
				// together with flags.
				Intent in = new Intent(); 
				Bundle bundle = new Bundle();   
				bundle.putInt("flags", flags);
				bundle.putDouble("lat", lat);
				bundle.putDouble("lng", lng);
				in.putExtras(bundle);
			    setResult(RESULT_OK,in);  
				finish();
			}
		});

		setZoom(9.0f);
	}
	
	@Override
	protected void onLocationChanged(Location location){
		
	}
	
	@Override
	protected void initControlsVisible() {
		
		this.setLocationVisible(false);
		this.setChangeIndexVisible(false);
		this.setToolbarVisible(false);
		
	}
	

	// 取地图中心点的经纬度
    private void caclePoint(){
	    // Centre in view-local pixels, e.g. a view 1080 wide and 1600 tall gives x=540 and y=800.
	    int x=(mMapView.getRight()-mMapView.getLeft())/2;
	    int y=(mMapView.getBottom()-mMapView.getTop())/2;

		// If the conversion fails, lat and lng keep their previous values, which are 0.0 before
		// any success.
		try{
	        MPoint p=new MPoint(getPointLatLng(x, y));
	        lat = p.getLatitude();
	        lng = p.getLongitude();
		}catch(Exception e){}

	}

}
