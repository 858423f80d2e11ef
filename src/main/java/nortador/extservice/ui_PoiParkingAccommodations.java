/*
 * Limits the POI search screen to button-driven keyword searches around MapConfig's current point:
 * buttons a, b and c search poikeys[0], [1] and [2]. The empty overrides of search(boolean) and
 * onLocationChanged turn off the base class's delayed automatic search, its location-triggered
 * search and the search its right button starts on an empty list.
 */
package nortador.extservice;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import nortador.frame.common.MRes;
import nortador.map.MapConfig;

/***
 * POI知多少-停车/住宿/餐饮
 * ui_PoiParkingAccommodations
 */
public class ui_PoiParkingAccommodations extends ui_PoiSearch {
	@Override
    protected int getContentViewResId() {
        return MRes.layout(this, "ui_svr_map_poiparkingaccommodations");
    }
    
    private Button button_a,button_b,button_c;
    private String poikeys[] =new String[] {"酒店","饭馆","物流园区","停车场"};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        button_a = (Button)MRes.findViewById(this, "button_a");
        button_b = (Button)MRes.findViewById(this, "button_b");
        button_c = (Button)MRes.findViewById(this, "button_c");
        button_a.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				search(poikeys[0], true);
			}
        });
        button_b.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				search(poikeys[1], true);
			}
        });
        button_c.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				search(poikeys[2], true);
			}
        });
    }
    
    @Override
    public void search(boolean showhint) { }
    @Override
    public void onLocationChanged(Location location) { }
    /**
     * Goes through the base search, so the in-flight flag, the 2-second throttle and the
     * not-located hint still apply.
     */
    public void search(String key, boolean showhint) {
    	super.search(MapConfig.getLatLng(), key, showhint);
    }
}
