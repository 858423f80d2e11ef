/*
 * Runs a Baidu nearby POI search around a point with a keyword, draws the hits as map markers and
 * lists them in a panel that the right button, the menu key and the back key toggle. onCreate
 * registers this activity as the search listener and schedules one search after 1000 ms, and
 * location updates search again while the list is still empty. Each search sets an in-flight flag
 * that only the result callbacks clear, and a 2-second throttle limits how often requests start.
 * Tapping a list row or a marker stores the PoiInfo in curpoi, which doMapPopupShow uses to fill
 * the map popup.
 */
package nortador.extservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.map.MapBase;
import nortador.map.MapConfig;
import nortador.map.MapLocationBase;
import nortador.ui.YxdAlertDialog;

/***
 * POI搜索
 * ui_PoiSearch
 */
public class ui_PoiSearch extends MapLocationBase implements OnGetPoiSearchResultListener,OnGetSuggestionResultListener {
    private ImageView btnRight;
    private RelativeLayout layList;
    private ListView listview;
    private ListViewAdapter listAdapter;
    private String poikey = null;
	
	@Override
    protected int getContentViewResId() {
        return MRes.layout(this, "ui_svr_map_poisearch");
    }
	
	/**
	 * Back first closes the result panel when it is showing, and leaves the screen only when the
	 * panel is already hidden.
	 */
	@Override
	public void onBackPressed() {
		if (layList.getVisibility()==View.VISIBLE)
			hideList();
		else
			super.onBackPressed();
	}
	
	@Override
    protected  void onDestroy () {
		if (mPoiSearch != null) {
			mPoiSearch.destroy();
			mSuggestionSearch.destroy();
		}
		listAdapter = null;
        super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        btnRight = (ImageView)MRes.findViewById(this, "btnRight");
        if (btnRight != null)
        	btnRight.setOnClickListener(btnRightClick);
        
        Intent intent = getIntent();
        // poikey is the keyword that search(boolean) and search(LatLng, boolean) use; it stays
        // null when the starting intent has no such extra.
        poikey = intent.getStringExtra("poikey");
        setTitle(intent.getStringExtra("title"));
        
        layList = (RelativeLayout)MRes.findViewById(this, "layList");
        listview = (ListView)MRes.findViewById(this, "listview");
        // The panel starts hidden; showList reveals it after results arrive or when the right
        // button is pressed.
        layList.setVisibility(View.GONE);
        
        listAdapter = new ListViewAdapter(this);
        listview.setAdapter(listAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(listAdapter.list == null)
					return;

				if(position < 0)
					return;

				// A row selects its PoiInfo by the same position the adapter drew, then centres
				// the map, opens the popup and closes the panel.
				curpoi = listAdapter.list.get(position);
				if(curpoi != null) {
					setCenter(curpoi.location);
					showPopup(curpoi.location);
					hideList();
				}
			}
        });
        
        setZoom(13);
        
		// Created and given listeners before the delayed search is scheduled; the result callbacks
		// are what clear the in-flight flag.
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		mSuggestionSearch = SuggestionSearch.newInstance();  
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
		
		//延迟使用当前点自动检索
        YxdExecBase.delayedExec(this,1000,new INotifyEvent(){
			@Override
			public void exec(Object arg) {
				search(false);
			}
        });
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ki = false;
		// Only the menu key's down event is consumed and treated as a right-button click; its up
		// event and all other keys go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN){
			if(btnRightClick != null)
				btnRightClick.onClick(btnRight);

			ki = true;
		}else
			ki = super.dispatchKeyEvent(event);

		return ki;
	}
    
    private View.OnClickListener btnRightClick = new View.OnClickListener(){
    	public void onClick(View v) {
    		if(layList.getVisibility() == View.VISIBLE)
    			hideList();
    		else {
    			// With no results yet, a search with hints starts and the panel opens at once,
    			// staying empty until onGetPoiResult fills it.
    			if (listAdapter != null && listAdapter.getCount() == 0) {
        			search(true);
    			}
    			showList();
    		}
    	}
    };
    
    @Override
	protected void onLocationChanged(Location location) {
		// Searches only while no results have been listed; once the list holds POIs, later
		// location updates are ignored.
		if (location != null && listAdapter != null) {
			//没搜索过则搜索一次
			if (listAdapter.list == null || listAdapter.list.size() <= 0) {
				// A latitude or longitude below 1 counts as no fix, so a (0, 0) location starts no
				// search.
				if(location.getLatitude() < 1 || location.getLongitude() < 1) {
				}else
					search(new LatLng(location.getLatitude(), location.getLongitude()), false);
			}
		}
	}
	
    public void showList() {
		layList.setVisibility(View.VISIBLE);
	}
    
    public void hideList() {
    	layList.setVisibility(View.GONE);
    }
    
	public void search(boolean showhint) {
		search(MapConfig.getLatLng(), this.poikey, showhint);
	}
	
    public void search(LatLng point, boolean showhint) {
		search(point, this.poikey, showhint);
	}
    
    private boolean seraching = false;
    private long lasttime = 0;
    public LatLng curpoint = null;
	private PoiSearch mPoiSearch = null;
	private SuggestionSearch mSuggestionSearch = null;
    /**
     * Checks run in order: a request already running, then a missing point (with a hint only when
     * showhint is set), then the 2-second throttle. A call 1500 ms after the last accepted one
     * returns silently, while one at 2100 ms goes ahead. lasttime changes only for accepted calls,
     * so a rejected call never extends the wait.
     */
    public void search(LatLng point, String text, boolean showhint) {
    	if (seraching)
    		return;

    	if (point == null) {
    		if (showhint)
    			MCommon.Hint(this, "还未定位成功，请稍候再试");
			
			return;
		}
    	
    	if (System.currentTimeMillis() - lasttime < 2000)
    		return;
    	
    	//搜索附近poi
		lasttime = System.currentTimeMillis();
		// Kept so the list can show each POI's distance from the search centre.
		curpoint = point;
		Common.showWaitDlg(this,"正在搜索，请稍等...");

		// Requests the first page of up to 20 POIs that match the keyword within 20000 metres of
		// the point.
		mPoiSearch.searchNearby(new PoiNearbySearchOption()
			.location(point)
			.keyword(text)
			.radius(20000)
			.pageCapacity(20)
			.pageNum(0));
		
		// Set after the request is sent; onGetPoiResult or onGetPoiDetailResult resets it.
		seraching = true;
    }
    
    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
    	
    }
    
    @Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		Common.hideWaitDlg();
    	
    	seraching = false;
    	
    	if (result.error != SearchResult.ERRORNO.NO_ERROR)
			MCommon.Hint(this, "抱歉，未找到结果");
		else
			MCommon.Hint(this, result.getName() + ": " + result.getAddress());
	}
    
    @Override
	public void onGetPoiResult(PoiResult result) {
    	Common.hideWaitDlg();
    	
    	seraching = false;
    	
    	// A null result or RESULT_NOT_FOUND only shows a hint. Other error codes match neither
    	// branch, so map and list stay as they were and only the dialog and the flag are reset.
    	if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)
    		MCommon.Hint(this, "未找到结果");
		else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Old markers are cleared before the new overlay is added. The overlay also becomes
			// the marker click listener, which routes marker taps to MyPoiOverlay.onPoiClick.
			mBaiduMap.clear();
			PoiOverlay overlay = new MyPoiOverlay(mBaiduMap);
			mBaiduMap.setOnMarkerClickListener(overlay);
			overlay.setData(result);
			overlay.addToMap();
			overlay.zoomToSpan();

			if (listAdapter != null) {
				// The adapter's list is replaced, not merged, so each search shows only its own
				// page of results.
				listAdapter.list = result.getAllPoi();
				listAdapter.notifyDataSetChanged();
			}
			showList();
		}
	}

		/**
		 * The layout and view ids are resolved by name once, in the constructor, and reused for
		 * every row.
		 */
		protected class ListViewAdapter extends BaseAdapter {
			public List<PoiInfo> list = null;
			protected LayoutInflater mInflater;
			private int lst_poisearch_item, rightimage, idtitle, idvalue, idtime, idnumber;
			public ListViewAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
				
				lst_poisearch_item = MRes.layout(context, "lst_poisearch_item");
				rightimage = MRes.id(context, "rightimage");
				idtitle = MRes.id(context, "title");
				idvalue = MRes.id(context, "value");
				idtime = MRes.id(context, "time");
				idnumber = MRes.id(context, "number");
			}

			public int getCount() {
				// Returns 0 until a result arrives; btnRightClick relies on this to decide whether
				// to search.
				return list!=null?list.size():0;
			}

			public Object getItem(int position) {
				return list.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder=null;
				PoiInfo item = list.get(position);
				
				if(convertView!=null) { 
		    	   holder=(ViewHolder)convertView.getTag(); 
		    	} 

		    	if(holder==null) { 
		    		holder=new ViewHolder(); 
		    		
		    		convertView = mInflater.inflate(lst_poisearch_item,null); 
		    		holder.rightimage = (ImageView)convertView.findViewById(rightimage);
		    		holder.title = (TextView)convertView.findViewById(idtitle);
		    		holder.value = (TextView)convertView.findViewById(idvalue);
		    		holder.time = (TextView)convertView.findViewById(idtime);
		    		holder.number = (TextView)convertView.findViewById(idnumber);
		    		convertView.setTag(holder); 
		    	} 
				
				// Rows are numbered from 1, so position 0 shows "1.".
				holder.number.setText(String.format("%d.",position+1));
				holder.title.setText(item.name);
				// The call icon and the phone line appear only when the POI has a non-empty phone
				// number. The listener captures that row's number and replaces any listener left
				// on a recycled row.
				if (item.phoneNum != null && item.phoneNum.length() > 0) {
					holder.value.setText(item.address + "\n联系电话: " + item.phoneNum);
					final String phoneNum = item.phoneNum;
					holder.rightimage.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							TelCaller(phoneNum);
						}
					});
					holder.rightimage.setVisibility(View.VISIBLE);
				} else {
					holder.value.setText(item.address);
					holder.rightimage.setVisibility(View.GONE);
				}
				if(curpoint != null) {
					double dis = DistanceUtil.getDistance(curpoint, item.location);
					// Distances under 1000 m show in whole metres and longer ones in kilometres to
					// one decimal: 850.4 gives "850 米" and 2345 gives "2.3 公里". With no curpoint,
					// the text is left unchanged.
					if (dis < 1000) {
						holder.time.setText(String.format("%.0f 米",dis));
					}else
						holder.time.setText(String.format("%.1f 公里",dis/1000));
				}
				
				return convertView; 
			}
			
			private class ViewHolder { 
		         public TextView title,value,time,number;
		         public ImageView rightimage; 
		    } 
		}

		/**
		 * Shared selection: list taps and marker taps write it, and doMapPopupShow reads it.
		 */
		private PoiInfo curpoi = null;
	    private class MyPoiOverlay extends PoiOverlay {

	        public MyPoiOverlay(BaiduMap baiduMap) {
	            super(baiduMap);
	        }

	        @Override
	        public boolean onPoiClick(int index) {
	            super.onPoiClick(index);
	            
	            // index refers to the overlay's own PoiResult, the same result whose POIs the list
	            // shows; returning true marks the tap as handled.
	            curpoi =  getPoiResult().getAllPoi().get(index);
	            showPopup(curpoi.location);
	            
	            return true;
	        }
	    }
	    
	    @Override
	    public void doMapPopupShow(View v, MapBase.PointItem item) {
	    	// No popup appears until a POI has been selected; the message combines its city,
	    	// address and phone number.
	    	if (curpoi != null) {
	    		item.title = curpoi.name;
	    		item.msg = String.format("地址：[%s]%s\n联系电话：%s", curpoi.city, curpoi.address, curpoi.phoneNum);
	    		
	    		super.doMapPopupShow(v, item);
	    	}
	    }
	    
	    /**
	     * pickTelOrPhone gives a comma-separated string; each part becomes a choice in the dialog,
	     * and the chosen one is dialled. An empty result opens no dialog.
	     */
	    private void TelCaller(final String phone) {
			String phones = MCommon.pickTelOrPhone(phone);
			if(TextUtils.isEmpty(phones))
				return;
			
			final String sItems[] = phones.split(",");
			YxdAlertDialog.showSelDialog(this, "拨电话", sItems, new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {
            		MCommon.startDial(ui_PoiSearch.this, sItems[which]);
        		}
			});
		}
}
