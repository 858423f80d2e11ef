/*
 * Plans a driving route between a start and an end point with the Baidu map SDK, draws it on the
 * map, shows the total distance and time, and lists each step on a second tab. Callers enter
 * through the static show overloads, which ask for a route policy first and then start the
 * activity with Intent extras. The start and end coordinates (f_lat, f_lng, t_lat, t_lng) and the
 * region names (from, to) are shared state; current location, the map point picker and the city
 * dialog all change them. A non-empty name is geocoded over HTTP inside a YxdRequestObj before the
 * search, and any coordinate below 1 counts as unset. onGetDrivingRouteResult then draws the first
 * route line and hands the result to MyTabView to build the step list.
 */
package nortador.extservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdRequestObj;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.net.YxdHttp;
import nortador.lbs.LBS;
import nortador.map.MapBase;
import nortador.map.MapConfig;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdSelectCity;

public class ui_MileageQuery extends MapBase implements BaiduMap.OnMapClickListener, OnGetRoutePlanResultListener{
	
	/**
	 * Geocoding URL template: the %s receives the URL-encoded region name, and getPoint reads the
	 * JSON reply's status and result.location.
	 */
	private static final String geoUrl = "http://api.map.baidu.com/geocoder/v2/?address=%s&output=json&ak=YOUR_BAIDU_AK";
	/**
	 * Start coordinates; requestExec and request treat any value below 1, including the default 0,
	 * as no start point.
	 */
	private double f_lat;
	private double f_lng;
	/**
	 * End coordinates, with the same rule that values below 1 mean unset.
	 */
	private double t_lat;
	private double t_lng;
	/**
	 * Region names: when non-empty, prepare geocodes them and overwrites the matching coordinates.
	 * Choosing a location or a map point sets them back to null, so the coordinates are then used
	 * as they stand.
	 */
	private String from;
	private String to;
	/**
	 * Created lazily by the first search and released in onDestroy.
	 */
	private RoutePlanSearch mSearch = null;
	private TextView tvJL;
	/**
	 * Index of the chosen policy row: 0 selects ECAR_FEE_FIRST, 1 ECAR_TIME_FIRST, any other value
	 * ECAR_DIS_FIRST. onCreate sets it to -1 when the extra is missing, and then no search starts
	 * by itself.
	 */
	private int which = 0;
	private MyTabView tabView;
	/**
	 * show(Context, MileageQueryObj) reads only the city ids and the coordinates; flags and list
	 * are not read in this class.
	 */
	public static class MileageQueryObj{
		public int sCity;
		public int eCity;
		public double slat;
		public double slng;
		public double elat;
		public double elng;
		public int flags;
		public List<CityItem> list;
	}
	public static class CityItem{
		public int id;
		public String name;
	}
	/**
	 * One row of the route step list, holding distance in metres and duration in seconds as the
	 * formatters below treat them.
	 */
	public static class ListItem{
		public int distance;
		public int duration;
		public String instructions;
		public double lat;
		public double lng;
		public String telephone;
		public CharSequence getDistanceStr()
		{
			return ListItem.getDistanceStr(distance);
		}
		public CharSequence getDurationStr()
		{
			return ListItem.getDurationStr(duration);
		}
		/**
		 * 把距离转换为字符串显示
		 * @param distance
		 * @return "xxxx 米" or "xx.x 公里"
		 */
		public static CharSequence getDistanceStr(int distance)
		{
			// For example, 999 gives "999 米" and 1500 gives "1.5 公里".
			if(distance<1000)
				return String.format("%d 米", distance);
			return String.format("%.1f 公里", distance/1000.0f);
		}
		/**
		 * 把时间转换为字符串显示
		 * @param duration
		 * @return "xxxx 秒" or "xx分钟" or "xx.x 小时"
		 */
		public static CharSequence getDurationStr(int duration)
		{
			// For example, 59 gives "59 秒", 125 gives "2 分钟" because of integer division, and 5400
			// gives "1.5 小时".
			if(duration<60)
				return String.format("%d 秒", duration);
			if(duration<3600)
				return String.format("%d 分钟", duration/60);
			return String.format("%.1f 小时", duration/3600.0f);
		}
	}
	/**
	 * Returns false without showing any dialog when the end latitude or longitude is below 1; the
	 * start is not checked here but later in requestExec.
	 */
	public static boolean show(final Context context,final double slat,final double slng,final double lat,final double lng)
	{
		if(lat<1 || lng<1)
			return false;
		showQueryFlags(context,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The (slat, slng) pair is passed in the start position and (lat, lng) in the end
				// position. With flags 1, onCreate leaves the from/to labels untouched.
				ui_MileageQuery.show(context, slat,slng, lat, lng, 0, 0, 1, which);
			}
		});
		return true;
	}
	/**
	 * A null obj does nothing. Flags 2 makes onCreate label the start and end from the city names
	 * this passes as extras.
	 */
	public static void show(final Context context,final MileageQueryObj obj)
	{
		if(obj!=null)
		{
			showQueryFlags(context,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ui_MileageQuery.show(context, obj.slat,obj.slng, obj.elat, obj.elng, obj.sCity, obj.eCity, 2, which);
				}
			});
		}
	}
	/**
	 * The "lat"/"lng" extras carry the end point. Region extras are added only for city ids above
	 * 0; otherwise onCreate gets null names and searches with the raw coordinates. The name and
	 * the city label get the same string.
	 */
	public static void show(Context context,double slat,double slng,double elat,double elng,int form,int to,int flags,int which)
	{
	    Intent intent = new Intent(context,ui_MileageQuery.class);
	    intent.putExtra("lat", elat);
	    intent.putExtra("lng", elng);
	    intent.putExtra("slat", slat);
	    intent.putExtra("slng", slng);	    
	    intent.putExtra("flags", flags);
	    intent.putExtra("which", which);	    
	    String s;
	    if(form>0)
	    {
	    	s = CityManage.getAddresEx(form);
		    intent.putExtra("form", s);
		    intent.putExtra("formcity", s);	    	
	    }
	    if(to>0)
	    {
	    	s = CityManage.getAddresEx(to);
		    intent.putExtra("to", s);	    	
		    intent.putExtra("tocity", s);
	    }
	    context.startActivity(intent);	
	}
	@Override
	protected int getContentViewResId() {
		// The layout is looked up by name at runtime through MRes, so a renamed layout resource
		// only fails at this call.
		return MRes.layout(this,"ui_svr_mileagequery");
	}
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initUI();
		//获取Activity传过来的参数
		Intent i = getIntent();
		f_lat = i.getDoubleExtra("slat",0);
		f_lng = i.getDoubleExtra("slng",0);
		t_lat = i.getDoubleExtra("lat",0);
		t_lng = i.getDoubleExtra("lng",0);
		// Defaults to -1 so that an Intent without a choice does not start a search.
		which = i.getIntExtra("which",-1);
		from = i.getStringExtra("form");
		to = i.getStringExtra("to");
		int flags = i.getIntExtra("flags",1);
		// tabView must exist before requestExec and MyLocation run, because the result and
		// location callbacks write to its views.
		tabView = new MyTabView(this,flags);
		if(flags==2)
		{
			tabView.setViewText(i,from,to);
		}
	    // With at least one region name, b is true and the search waits for geocoding in the
	    // request object; with only coordinates it starts at once.
	    if(which>=0)
	    {
	    	boolean b = true;
	    	if(TextUtils.isEmpty(from) && TextUtils.isEmpty(to))
	    		b = false;
	    	requestExec(which,b);
	    }
	    // Always asks for the current location. When it arrives, it replaces the start
	    // coordinates, clears the start name and relabels tvFrom.
	    MyLocation(tabView.tvFrom,selsiteItems[0],false);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// The search object holds this activity as its listener, so it is destroyed before the
		// activity goes away.
		if(mSearch != null)
		{
			mSearch.destroy();
			mSearch = null;
		}
		super.onDestroy();
	}

	protected void initUI()
	{
		// MyTabView.initUI looks up the same view into its own tvJL field; the route result writes
		// to this outer field.
		tvJL = (TextView) MRes.findViewById(this,"tvJL");
		tvJL.setText("");
		tvJL.setVisibility(View.GONE);
	}

	/**
	 * Row order matters: the index handed to onclick is used directly as the policy index in
	 * requestExec (0, 1, or 2).
	 */
	public static void showQueryFlags(final Context context,final DialogInterface.OnClickListener onclick)
	{   
    	new YxdAlertDialog.Builder(context).setItems(new String[]{"不走高速","最少时间","最短路径"},onclick).
		setTitle("开始查询").show();
	}
	/**
	 * Blocking HTTP lookup; it returns null for an empty name, a non-zero status, or any exception
	 * from the network, the JSON parse or missing fields.
	 */
	private LatLng getPoint(String s){
		LatLng lng = null;
		if(!TextUtils.isEmpty(s)){
			try {
				byte[] buffer = YxdHttp.HttpGetBytes(String.format(geoUrl, URLEncoder.encode(s,"UTF-8")));
				// The reply bytes are decoded with the platform default charset.
				JSONObject json = JSONObject.parseObject(new String(buffer));
				int status = json.getIntValue("status");
				if(status == 0){
					json = json.getJSONObject("result").getJSONObject("location");
					lng = new LatLng(json.getDouble("lat"),json.getDouble("lng"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lng;
	}
	/**
	 * A successful geocode overrides the stored coordinates. A failed one keeps them, which after
	 * a city selection are 0, so requestExec then reports an invalid point. The return is always
	 * true.
	 */
	private boolean prepare(){
		if(!TextUtils.isEmpty(from)){
			LatLng m = getPoint(from);
			if(m != null){
				f_lat = m.latitude;
				f_lng = m.longitude;
			}
		}
		if(!TextUtils.isEmpty(to)){
			LatLng m = getPoint(to);
			if(m != null){
				t_lat = m.latitude;
				t_lng = m.longitude;
			}
		}
		return true;
	}
	/**
	 * With sync true, prepare runs inside a MileageQueryReqObj, and the search starts only from
	 * its callback when getIsOK is true. With sync false, the search starts immediately.
	 */
	private void requestExec(final int which,boolean sync)
	{
		if(sync)
		{
			MileageQueryReqObj execObj = new MileageQueryReqObj();
			execObj.context = this;
			execObj.Owner = null;
			execObj.CallBack = new INotifyEvent() {
				
				@Override
				public void exec(Object sender) {
					if(sender!=null)
					{
						MileageQueryReqObj obj = (MileageQueryReqObj)sender;
						if(obj.getIsOK())
						{
							requestExec(which);
						}
					}
				}
			};
			YxdExecBase.ExecuteRequest(null, execObj, 0);
		}else
			requestExec(which);
	}
	/**
	 * Validates both points, shows a wait dialog that onGetDrivingRouteResult hides, then starts
	 * an asynchronous driving search whose result arrives through this activity's listener
	 * methods.
	 */
	private void requestExec(final int which)
	{
		if(f_lat<1 || f_lng<1)
		{
			MCommon.Hint(this,"无效的起点");
			return;
		}
		if(t_lat<1 || t_lng<1)
		{

			MCommon.Hint(this,"无效的终点");
			return;
		}
		Common.showWaitDlg(this,"正在查询，请稍等...");
		// 初始化搜索模块，注册事件监听
		if(mSearch == null)
			mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		// 发起驾车线路搜索
		DrivingRoutePlanOption o = new DrivingRoutePlanOption();
		PlanNode sNode = PlanNode.withLocation(new LatLng(f_lat,f_lng));
		PlanNode eNode = PlanNode.withLocation(new LatLng(t_lat,t_lng));
		DrivingRoutePlanOption.DrivingPolicy dp;
		// For example, which 2, or any value above 1 or below 0, falls to ECAR_DIS_FIRST.
		switch(which)
		{
		case 0:
			dp = DrivingRoutePlanOption.DrivingPolicy.ECAR_FEE_FIRST;
			break;
		case 1:
			dp = DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST;
			break;
		default:
			dp = DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST;
			break;
		}
		o.from(sNode);
		o.to(eNode);
		o.policy(dp);
		mSearch.drivingSearch(o);
	}
	@Override
	protected void onClickLocation(View v) {
		if(f_lat<1 || f_lng<1)
			setCenter(MapConfig.latitude, MapConfig.longitude, true);
		else
			setCenter(new LatLng(f_lat, f_lng),true);
	}
	/**
	 * Positions match the cases in selsite (0 location, 1 map point, 2 region); entry 0 is also
	 * the label prefix used by MyLocation and setViewText.
	 */
	final String[] selsiteItems = new String[] { "[我的位置]", "[地图选点]",
			"[选择地区]" };
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {
		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}
		
	}
	/**
	 * Same formatting as ListItem's helpers; for example, 2500 gives "2.5 公里".
	 */
	public static CharSequence getDistanceStr(int distance){
		if(distance<1000)
			return String.format("%d 米", distance);
		return String.format("%.1f 公里", distance/1000.0f);
	}
	public static CharSequence getDurationStr(int duration){
		if(duration<60)
			return String.format("%d 秒", duration);
		if(duration<3600)
			return String.format("%d 分钟", duration/60);
		return String.format("%.1f 小时", duration/3600.0f);
	}
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		Common.hideWaitDlg();
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			MCommon.Hint(this,"抱歉，未找到结果");
			if (result == null)
				return;
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			MCommon.Hint(this,"起始点不正确，查询失败");
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			mBaiduMap.clear();
			// Only the first proposed route line is shown and listed.
			DrivingRouteLine rl = result.getRouteLines().get(0);
			tvJL.setText(Html.fromHtml("全程：<b><font color='red'>"+getDistanceStr(rl.getDistance())+"</font></b>　预计耗时："+
					"<font color='red'><b>"+getDurationStr(rl.getDuration())+"</b></font>"));
			tvJL.setVisibility(View.VISIBLE);
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaiduMap);
			mBaiduMap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
			// After zoomToSpan fits the route, the view is recentred on the start point.
			setCenter(new LatLng(f_lat, f_lng),true);
			tabView.setListData(result);
		}
	}
	@Override
	public void onMapClick(LatLng point) {
		
	}
	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}
	/**
	 * Backs the step list; setListData replaces list as a whole. Row 0 is the start summary, and
	 * the last row is the end point with zero distance and time.
	 */
	protected class ListViewAdapter extends BaseAdapter
	{
		public View moreView;
		public int curPageIndex=0;
		public ArrayList<ListItem> list = new ArrayList<ListItem>();
		protected LayoutInflater mInflater;
		private int ui_svr_lst_item;
		private int tvcontext;
		private int tvtime;

		public ListViewAdapter(Context localContext)
		{
			mInflater = LayoutInflater.from(localContext);
			
			ui_svr_lst_item = MRes.layout(localContext, "ui_svr_lst_item");
			tvcontext = MRes.id(localContext, "tvcontext");
			tvtime = MRes.id(localContext, "tvtime");
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycles row views through a ViewHolder stored in the view's tag, so the two field
			// lookups happen once per inflated row.
			if(convertView==null)
			{
				viewHolder = new ViewHolder();				
				convertView = mInflater.inflate(ui_svr_lst_item, null);
				viewHolder.context = (TextView)convertView.findViewById(tvcontext);
				viewHolder.time = (TextView)convertView.findViewById(tvtime);
				convertView.setTag(viewHolder);
			}else
				viewHolder = (ViewHolder)convertView.getTag();
			ListItem item = list.get(position);
			if((item!=null) && (item.instructions!=null))
			{
				viewHolder.context.setText(Html.fromHtml(item.instructions));
			}else
				viewHolder.context.setText("");
			// The first row hides its time line. Other rows set it VISIBLE again, because a
			// recycled view may come from row 0.
			if(position==0){
				viewHolder.time.setVisibility(View.GONE);
			}else{
				// The end row has both values at 0, so its time text is empty.
				if(item.duration>0 || item.distance>0){
					viewHolder.time.setText("预计耗时："+item.getDurationStr()+"　距离: "+item.getDistanceStr());
				}else{
					viewHolder.time.setText("");
				}
				viewHolder.time.setVisibility(View.VISIBLE);
			}
			return convertView;
		}	
		 
		private class ViewHolder {			
			public TextView context;
			public TextView time;
		}				
	}
	/**
	 * Execute runs the geocoding step and stores its outcome, which the callback in requestExec
	 * reads back with getIsOK.
	 */
	public class MileageQueryReqObj extends YxdRequestObj {
		@Override
		protected void Execute() {
			setIsOK(prepare());
		}
	}
	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
		
	}
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		
	}

	/**
	 * Owns the map and list tabs, the start and end labels, the query button and the sliding tab
	 * cursor, and writes back into the outer activity's route state.
	 */
	private class MyTabView {
	
		/**
		 * Request code for the map point picker started from selsite.
		 */
		private static final int SHOW_SUBACTIVITY = 1;
		private ListView listview;
		public int defaultHeaderItemWidth = 0;
		public int currentIndex = 0;
		private ImageView cursor;
		private int offset = 0;
		private int bmpW;
		private LinearLayout tabHeader;
	
		private LinearLayout layMap;
		private Button btnOK;
		private ListViewAdapter listAdapter;
		private TextView tvFrom;
		private TextView tvTo;
		private TextView tvJL;
		private int cityid=0;
		private Location loc=null;
		Context context;
		public MyTabView(Context context, int flags)
		{
			this.context = context;
			initUI(flags);
		}

		/**
		 * When there is no name and the coordinates are valid, the label shows the my-location
		 * prefix with MapConfig.city; otherwise it shows the region name from the
		 * "formcity"/"tocity" extra.
		 */
		public void setViewText(Intent i, String from, String to) {
			if(TextUtils.isEmpty(from) && f_lat>1 && f_lng>1){
				tvFrom.setText(String.format("%s (%s)",selsiteItems[0],MapConfig.city));
			}else{
				tvFrom.setText("[指定地区: "+i.getStringExtra("formcity")+"]");
			}
			if(TextUtils.isEmpty(to) && t_lat>1 && t_lng>1){
				tvTo.setText(String.format("%s (%s)",selsiteItems[0],MapConfig.city));
			}else{
				tvTo.setText("[指定地区: "+i.getStringExtra("tocity")+"]");
			}
		}

		/**
		 * Builds the rows: a start summary carrying the route totals, one row per step whose first
		 * waypoint is non-null with both values at least 1, and an end row. For example, three
		 * steps with one invalid waypoint give four rows.
		 */
		public void setListData(DrivingRouteResult result) {
			if(result == null)	return;
			RouteLine<DrivingRouteLine.DrivingStep> rl = result.getRouteLines().get(0);
			if(rl==null)	return;
			ArrayList<ListItem> list = new ArrayList<ListItem>();
			ListItem item = new ListItem();
			item.distance = rl.getDistance();
			item.duration = rl.getDuration();
			item.instructions = "<b>起点</b>: (<font color='#008000'>"+ tvFrom.getText() + " -> "+
			tvTo.getText()+"</font>)";
			item.lat = f_lat;
			item.lng = f_lng;
			list.add(item);
			List<DrivingRouteLine.DrivingStep> rlist = rl.getAllStep();
			for(int i=0;i<rlist.size();i++)
			{
				DrivingRouteLine.DrivingStep rs = rlist.get(i);
				LatLng m = rs.getWayPoints().get(0);
				if(m==null || m.latitude<1 || m.longitude<1)
					continue;
				item = new ListItem();
				item.distance = rs.getDistance();
				item.duration = rs.getDuration();
				item.instructions = rs.getInstructions();
				item.lat = m.latitude;
				item.lng = m.longitude;
				list.add(item);
			}
			item = new ListItem();
			item.distance = 0;
			item.duration = 0;
			item.instructions = "<b>终点</b>: (<font color='#008000'>"+ tvTo.getText() + "</font>)";
			item.lat = t_lat;
			item.lng = t_lng;
			list.add(item);
			// The adapter's list is swapped and then notified so the ListView redraws from the new
			// rows.
			listAdapter.list = list;
			listAdapter.notifyDataSetChanged();
		}

		/**
		 * Flags 0 means start, any other value means end. Clearing the name makes the next search
		 * use the picked coordinates without geocoding.
		 */
		private void setUserMapPoint(int flags) {
			if(flags==0)
			{
				from = null;
				tvFrom.setText("[地图上的点]");
			}else
			{
				to = null;
				tvTo.setText("[地图上的点]");
			}
			
		}

		/**
		 * Starts with the map tab shown and the list hidden. Tapping a list row centres the map on
		 * that row's point and slides back to the map tab.
		 */
		protected void initUI(int flags)
		{
			layMap = (LinearLayout) MRes.findViewById(ui_MileageQuery.this,"layMap");
			listview = (ListView) MRes.findViewById(ui_MileageQuery.this,"listview");
			layMap.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			initImageView();
			tvJL = (TextView) MRes.findViewById(ui_MileageQuery.this,"tvJL");
			tvJL.setText("");
			tvJL.setVisibility(View.GONE);
			tvTo = (TextView)MRes.findViewById(ui_MileageQuery.this,"tvTo");
			tvFrom = (TextView)MRes.findViewById(ui_MileageQuery.this, "tvFrom");
			btnOK = (Button)MRes.findViewById(ui_MileageQuery.this, "btnOK");
			listAdapter = new ListViewAdapter(context);
			listview.setAdapter(listAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(listAdapter.list!=null && listAdapter.list.size()>position)
					{
						ListItem item = listAdapter.list.get(position);
						setCenter(item.lat,item.lng);
						doPageSelected(0);
					}					
				}
			});
			tvFrom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selsite("选择起点",tvFrom);
				}
			});
			tvTo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selsite("选择终点",tvTo);				}
			});
			btnOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					request();
				}
			});
		}
		/**
		 * Case 0 asks for the location only while loc is null. Case 1 opens the map picker with
		 * flags 0 or 1, which onActivityResult reads back. Case 2 stores the chosen region name
		 * and zeroes that point's coordinates, so the search has to geocode it.
		 */
		public void selsite(String title,final TextView v)
		{
			new YxdAlertDialog.Builder(context).setItems(selsiteItems, new DialogInterface.OnClickListener() {
				  
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0:
						if(loc==null)
							MyLocation(v,selsiteItems[0],true);
						break;
					case 1:
						Intent intent = new Intent(context,ui_Map_SelPoint.class);
						if(v==tvFrom)
						{
							intent.putExtra("hint", "点击选择该点为起点");
							intent.putExtra("flags",0);
						}else
						{
							intent.putExtra("hint", "点击选择该点为终点");
							intent.putExtra("flags",1);
						}
						ui_MileageQuery.this.startActivityForResult(intent, SHOW_SUBACTIVITY);
						break;
					case 2:
				        String c = MapConfig.city;
				        if(cityid>0)
				        	c=CityManage.getCityName(cityid);
				        new YxdSelectCity(ui_MileageQuery.this,c,true,false,new INotifyEvent(){

							@Override
							public void exec(Object sender) {
						        if(sender!=null)
						        {
						        	YxdSelectCity dlg = (YxdSelectCity)sender;
						        	Object v = dlg.getTag();
						        	String c = dlg.getCityNameEx();
						        	if(v==tvFrom)
						        	{
						        		from = c;
						        		f_lat = 0;
						        		f_lng = 0;
						        	}else
						        	{
						        		to = c;
						        		t_lat = 0;
						        		t_lng = 0;
						        	}
						        	// The label is updated only when the tag's class is exactly
						        	// TextView.
						        	if(v!=null && v.getClass()==TextView.class)
						        	{
						        		((TextView)v).setText("[指定地区: "+c+"]");
						        	}
						        }							
							}
				        }).setTag(v).show();
						break;
					}					
				}
				}).setTitle(title).show();
		}
		/**
		 * Each point needs either a region name or valid coordinates before the policy dialog
		 * opens; the choice always goes through the geocoding path (sync true).
		 */
		public void request()
		{
			if(TextUtils.isEmpty(from) && (f_lat<1 || f_lng<1))
			{
				MCommon.Hint(context, "请选择起点");
				return;
			}
			if(TextUtils.isEmpty(to) && (t_lat<1 || t_lng<1))
			{
				MCommon.Hint(context, "请选择终点");
				return;
			}
			showQueryFlags(context,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ui_MileageQuery.this.which = which;
					requestExec(which,true);
				}
			});
		}
		/**
		 * Reads a dimension in pixels and converts it with MCommon.PxToSp for use as a text size.
		 */
		protected int getResourcesValue(int id) {
			float f = getResources().getDimension(id);
			return MCommon.PxToSp(context,f);
		}
	
		/**
		 * Falls back to 18 when the LargerTextSize dimension is not found.
		 */
		protected int getPageHeadFontSize() {
	    	int id = MRes.getIdByName(ui_MileageQuery.this.getApplicationContext(), "dimen", "LargerTextSize");
	 		if(id==0)
	 			return 18;
	 		else
	 		    return getResourcesValue(id);
	 	}
	
	
	 	/**
	 	 * Each tab gets half of (screen width in dp minus 8), converted to pixels. The cursor is
	 	 * shifted by offset*2 + bmpW - 2; for example, screenW 720 and bmpW 352 give offset (360 -
	 	 * 352) / 2 = 4 and a shift of 358.
	 	 */
	 	protected void initImageView()
	 	{
	 		int id = MRes.getIdByName(ui_MileageQuery.this.getApplicationContext(), "id", "tab2_bg");
	 		if(id!=0)
	 		{	
	 			cursor = (ImageView) ui_MileageQuery.this.findViewById(id);
	 		}
	 		if(cursor!=null)
	     		cursor.setVisibility(View.GONE);
	 		//根据tabHeader的宽度设置
	    	id = MRes.getIdByName(ui_MileageQuery.this.getApplicationContext(), "id", "tabHeader");
	 		if(id!=0)
	     	{
	     		tabHeader = (LinearLayout) ui_MileageQuery.this.findViewById(id);
	     	}
	    	defaultHeaderItemWidth = MCommon.DpToPx(context, MCommon.getScreenWidthAsDp(context)-8)/2;
	    	
	    	addItem("地图",0);
	    	addItem("线路",1);
	    	//如果tabHeader的宽度不是等分的情况下这里要调整
	    	id = MRes.getIdByName(ui_MileageQuery.this.getApplicationContext(), "id", "tab2_bg");
	 		if(id!=0)
	 		{	
	 		    cursor = (ImageView) ui_MileageQuery.this.findViewById(id);
	 		    cursor.setVisibility(View.VISIBLE);
	    		
	    		bmpW = defaultHeaderItemWidth;
				cursor.getLayoutParams().width=bmpW;
		        DisplayMetrics dm = new DisplayMetrics();
		        ui_MileageQuery.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		        int screenW = dm.widthPixels;
		        //计算偏移量
		        offset = ((screenW/2 - bmpW)/2);//开始位置平移到第一个头节点中间偏右一点
	
		        Matrix matrix = new Matrix();
		        matrix.postTranslate(offset*2 + bmpW - 2,0);//宽度平移，多减少2像素偏位
		        cursor.setImageMatrix(matrix);
	    	}
	 	}
		/**
		 * Uses the lay_tabheader_text layout when it exists, and hides its unread marker;
		 * otherwise it builds a plain clickable TextView. The tag holds the tab index that
		 * doPageSelected receives.
		 */
		private void addItem(String title,int tag) {
			View itemview = null;
			//直接加载布局
			TextView text = null;		
			int taheadertxt_id = MRes.getIdByName(context, "layout", "lay_tabheader_text");
			if(taheadertxt_id!=0)
			{
				View ev = LayoutInflater.from(context).inflate(taheadertxt_id, null);
				//在这个布局中有一个TextView id设置为title, 如果有红点，设置为unread 默认为GONE
				text = (TextView)ev.findViewById(MRes.getIdByName(context, "id", "title"));
				tabHeader.addView(ev);
				itemview = ev;
				int id = MRes.getIdByName(context, "id", "unread");
				if(id>0)
				{
					ImageView unread = (ImageView) ev.findViewById(id);
					if(unread!=null)
						unread.setVisibility(View.GONE);
				}
			}
			if(text==null)
			{
		    	text = new TextView(context);
				int id = MRes.getIdByName(context, "style", "pagetab_bar_txt");
				if(id!=0)
					text.setTextAppearance(context,id);
				text.setClickable(true);
				tabHeader.addView(text);
				itemview = text;
			}
	        text.setText(title);
	        text.setGravity(Gravity.CENTER);
	    	text.setTextSize(getPageHeadFontSize());
 			ViewGroup.LayoutParams lp = itemview.getLayoutParams();
 			lp.width = defaultHeaderItemWidth;
 			itemview.setLayoutParams(lp);
	    	text.setTag(tag);
	    	text.setGravity(Gravity.CENTER);
	    	text.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                doPageSelected((Integer) v.getTag());
	            }
	        });
	
	    }
	
	 	protected void doPageSelected(int index) {
			// Distance between tabs, the same value as the initial cursor shift; in the example
			// above, moving from tab 0 to tab 1 animates from 0 to 358.
			int one = offset * 2 +bmpW - 2;// 偏移量，TAB页之间的间距
			Animation animation = new TranslateAnimation(currentIndex*one, index*one, 0, 0); //注意与上一页的index是不一样的要跨过一页
			
			currentIndex = index;
			animation.setFillAfter(true);
			animation.setDuration(300); //一页滑动至另外一页
			//设置动画执行完后切换
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
	
				public void onAnimationRepeat(Animation animation) {
				}
	
				// Switches views only when the 300 ms slide ends, reading currentIndex, which was
				// already set to the new tab.
				public void onAnimationEnd(Animation animation) {			
					if(currentIndex==1){
						layMap.setVisibility(View.GONE);
						listview.setVisibility(View.VISIBLE);
					}else{
						listview.setVisibility(View.GONE);
						layMap.setVisibility(View.VISIBLE);
					}
				}
			});
			cursor.startAnimation(animation);
		}
	}//end

	/**
	 * Extras are read as the map picker's reply: flags 0 updates the start and any other value
	 * updates the end. A missing "flags" reads as 0 and so updates the start.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(data!=null)
		{
			Bundle bundle = new Bundle();
			bundle = data.getExtras(); 
			if(bundle!=null)
			{
				int flags = bundle.getInt("flags");
				if(flags==0){
					f_lat = bundle.getDouble("lat");
					f_lng = bundle.getDouble("lng");
				}else{
					t_lat = bundle.getDouble("lat");
					t_lng = bundle.getDouble("lng");
				}
				tabView.setUserMapPoint(flags);

			}
		}
	}
	/**
	 * With wait true, a wait dialog is shown and failure gives a hint; with wait false, a failure
	 * leaves everything unchanged. The label compared against tabView.tvFrom decides which point
	 * the location fills, so tabView must already exist.
	 */
	private void MyLocation(final TextView v,final String title, final boolean wait) {
		if(wait)
			Common.showWaitDlg(this,"正在获取您的位置...");
		LBS.baseLocation(this);
		LBS.getLocation(this,new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				if(wait)
					Common.hideWaitDlg();
				if (sender == null) {
					if(wait)
						MCommon.Hint(ui_MileageQuery.this, "无法获取到您的位置");
				} else {
					LBS.LBSLocationItem item = (LBS.LBSLocationItem)sender;
					v.setText(String.format("%s (%s)",title,item.city));
					if(v==tabView.tvFrom){
						f_lat = item.lat;
						f_lng = item.lng;
						from = null;
					}else{
						t_lat = item.lat;
						t_lng = item.lng;
						to = null;
					}
				}
			}
		});
	}
}
