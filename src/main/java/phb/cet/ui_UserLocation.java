/*
 * Shows one given position on a map, with a title and a message. showLatLng packs the coordinates
 * and text into Intent extras, and onCreate reads them back and places a single marker whose popup
 * adds a disclaimer. Device location updates are ignored.
 */
package phb.cet;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.NortaDor.CET.R;
import com.baidu.mapapi.model.LatLng;

import nortador.map.MapLocationBase;

public class ui_UserLocation extends MapLocationBase
{
private String msg;
private double lat;
private double lng;

	/**
	 * The extra keys here must match the ones read in onCreate.
	 */
	public static void showLatLng(Context ctx,double lat,double lng,String title,String msg)
	{
		Intent m_Intent = new Intent(ctx, ui_UserLocation.class);
		m_Intent.putExtra("title",title);
		m_Intent.putExtra("msg",msg);
		m_Intent.putExtra("lat",lat);
		m_Intent.putExtra("lng",lng);
		ctx.startActivity(m_Intent);
	}

	/**
	 * Left empty, so the device's own position never moves or changes the marker.
	 */
	@Override
	protected void onLocationChanged(Location l)
	{

	}

	@Override
	protected int getContentViewResId()
	{
		return R.layout.ui_userlocation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		lat=intent.getDoubleExtra("lat",0);
		lng=intent.getDoubleExtra("lng",0);
		String title=intent.getStringExtra("title");
		msg=intent.getStringExtra("msg");
		setTitle(title);
		// Missing extras default to 0, so no marker is placed. Any zero or negative latitude or
		// longitude is skipped as well.
		if(lat>0 && lng>0)
		{
			LatLng p=new LatLng(lat, lng);
			showCar(p);
		}
	}

	private void showCar(LatLng p)
	{
		// Appends a note saying the position is for reference only. A null msg is shown as the
		// text "null".
		String s=msg+"\n\n此位置信息仅供参考，无任何法律效力";
		// Clears existing points first, so the marker added at index 0 is the only one, and it is
		// the one whose popup opens.
		clearPoint();
		addPoint(p, 0, "[位置]", s);
		showPopup(0);
	}
}
