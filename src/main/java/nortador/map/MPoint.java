/*
 * Wraps a Baidu LatLng as a map point. It can be built from an Android Location, raw coordinates
 * or a LatLng, and turned back into a Location. It converts GPS or common coordinates into Baidu's
 * BD09 system through the SDK's CoordinateConverter. Static helpers compute haversine distance in
 * kilometres and format it as metres below one kilometre, otherwise as kilometres.
 */
package nortador.map;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

public class MPoint {
	public LatLng latlng=null;
	public MPoint(double lat,double lon)
	{
		latlng=new LatLng(lat,lon);
	}
	public MPoint(LatLng p)
	{
		latlng=p;
	}
	public static MPoint from(Location l)
	{
		// With no Location, it falls back to the MapConfig coordinates only when both are
		// positive; otherwise it uses a fixed default point, so a stored negative latitude or
		// longitude is ignored.
		if(l!=null)
			return new MPoint(l.getLatitude(), l.getLongitude());
		else if(MapConfig.latitude>0&&MapConfig.longitude>0)
			return from(MapConfig.latitude,MapConfig.longitude);
		else
			return from(39.915f,116.404f);
	}
	public static MPoint from(double lat,double lon)
	{
		return new MPoint(lat,lon);
	}
	public static MPoint from(LatLng p)
	{
		return new MPoint(p);
	}
	public LatLng toLatLng()
	{
		return latlng;
	}
	/**
	 * Gives 0 for both coordinates when no LatLng is held, rather than throwing.
	 */
	public double getLatitude()
	{
		return latlng==null?0:latlng.latitude;
	}
	public double getLongitude()
	{
		return latlng==null?0:latlng.longitude;
	}
	public Location toLocation()
	{
		Location l = new Location("");
		l.setLatitude(latlng.latitude);
		l.setLongitude(latlng.longitude);
		return l;
	}
	/**
	 * @param coordType 坐标类型， 1谷歌坐标系 0国外一般坐标系GPS
	 * @return 百度09坐标系
	 */
	public static MPoint convertToBaidu09Coord(double lat,double lng,int coordType) 
	{	MPoint mPt=null;
		// Type 0 converts from GPS and type 1 from the SDK's COMMON type; any other value wraps
		// the input coordinates unchanged.
		switch (coordType) {
		case 0:////国外一般坐标系GPS
			CoordinateConverter cc0 = new CoordinateConverter();
			cc0.from(CoordinateConverter.CoordType.GPS);
			LatLng sourceLatLng0 = new LatLng(lat, lng);
			cc0.coord(sourceLatLng0);
			mPt= MPoint.from(cc0.convert());
			break;
		case 1://谷歌坐标系
			CoordinateConverter cc1 = new CoordinateConverter();
			cc1.from(CoordinateConverter.CoordType.COMMON);
			LatLng sourceLatLng1 = new LatLng(lat, lng);
			cc1.coord(sourceLatLng1);
			mPt= MPoint.from(cc1.convert());
			break;
		default:
			mPt= new MPoint(lat, lng);
			break;
		}
		return mPt;
	}
	/**
	 * Same mapping as the overload above, but an unrecognised type returns the very MPoint passed
	 * in rather than a new one.
	 */
	public static MPoint convertToBaidu09Coord(MPoint mPt,int coordType) 
	{
		switch (coordType) {
		case 0:////国外一般坐标系GPS
			CoordinateConverter cc0 = new CoordinateConverter();
			cc0.from(CoordinateConverter.CoordType.GPS);
			cc0.coord(mPt.toLatLng());
			mPt= MPoint.from(cc0.convert());
			break;
		case 1://谷歌坐标系
			CoordinateConverter cc1 = new CoordinateConverter();
			cc1.from(CoordinateConverter.CoordType.COMMON);
			cc1.coord(mPt.toLatLng());
			mPt= MPoint.from(cc1.convert());
			break;
		default:
			break;
		}
		return mPt;
	}
	/**
	 * @param coordType 坐标类型， 1谷歌坐标系 0国外一般坐标系GPS
	 * @return 百度09坐标系
	 */
	public static MPoint convertToBaidu09Coord(LatLng mPt,int coordType) 
	{
		MPoint pt=null;
		switch (coordType) {
		case 0:////国外一般坐标系GPS
			CoordinateConverter cc0 = new CoordinateConverter();
			cc0.from(CoordinateConverter.CoordType.GPS);
			cc0.coord(mPt);
			pt= MPoint.from(cc0.convert());
			break;
		case 1://谷歌坐标系
			CoordinateConverter cc1 = new CoordinateConverter();
			cc1.from(CoordinateConverter.CoordType.COMMON);
			cc1.coord(mPt);
			pt= MPoint.from(cc1.convert());
			break;
		default:
			pt= MPoint.from(mPt);
			break;
		}
		return pt;
	}	
	
	/**
	 * 计算地图距离
	 */
	public static double  CalcMapDistance(double lat1,double lng1,double lat2,double lng2)
	{
		final double pi = 3.141592653589793;
		final double R = 6371.0;
		// Haversine: a and b are the latitude and longitude differences in radians, h is the
		// squared half-chord, and the atan2 term is the central angle times a 6371 km radius. For
		// one degree of latitude, a≈0.017453, h≈7.615e-5, and d≈111.19 km.
		double a=(lat2-lat1)*pi/180.0;
		double b=(lng2-lng1)*pi/180.0;

		double sa2, sb2;
		sa2 = Math.sin(a/2.0);
		sb2 = Math.sin(b/2.0);
		double h = sa2 * sa2 + Math.cos(pi * lat1/180.0) * Math.cos(pi * lat2/180.0) * sb2 * sb2;
		double d = R * (2 * Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h)));
		return d;
	}
	public static double  CalcMapDistance(LatLng p1,LatLng p2)
	{
		// A null point on either side yields 0, the same result as two identical points.
		return (p1==null||p2==null)?0:CalcMapDistance(p1.latitude,p1.longitude,p2.latitude,p2.longitude);
	}
	public static String  GetDistanceStr(double d)
	{
		// d is in kilometres and %.0f rounds, so 0.25 gives "250 M" and 3.6 gives "4 KM".
		return (d<1)?
				String.format("%.0f M",1000*d):
				String.format("%.0f KM",d);
	}
	public static String  GetDistanceStrC(double d)
	{
		// Same threshold and rounding as GetDistanceStr, with Chinese unit suffixes.
		return (d<1)?
				String.format("%.0f米",1000*d):
				String.format("%.0f公里",d);
	}
}
