/*
 * Lists nearby vehicles in a pull-to-refresh list, filtered by search radius, minimum length,
 * minimum load and destination city. Each filter change and each pull-down calls loadData, which
 * reads the filters back from the text views, parses them to numbers and asks NearbyServer for a
 * fresh page; pull-up asks for more. One shared callback replaces or appends the adapter's rows.
 * Tapping a row fetches extended info and shows it in a dialog that is kept and reused.
 */
package phb.cet;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpc.MpClntLite;

import java.util.List;

import phb.cet.adapter.NearbyAdapter;
import phb.cet.dialog.ExNearbyInfoDialog;
import phb.cet.model.ExNearbyInfo;
import phb.cet.model.NearbyItem;
import phb.data.LBMP;
import phb.data.NearbyServer;
import phb.data.PtUser;

import nortador.citydata.CityData;
import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;
import nortador.ui.YxdSelectCity;

public class ui_Garage extends YxdActivity{
	
	private NearbyServer server;
	private YxdListView listView;
	private NearbyAdapter adapter;
	private LinearLayout conditionLayout;
	private ExNearbyInfoDialog exNearbyInfoDialog;
	
	/**
	 * The label texts hold the radius, length and load filters: loadData parses them back rather
	 * than keeping the chosen values.
	 */
	private TextView radiusView,lenView,loadView,destView;
	/**
	 * dest is the only filter kept as a number; it stays 0 until a city is chosen and returns to 0
	 * when the selection is cleared.
	 */
	private int rad,dest;
	private float len,load;
	
	
	@Override
	public int getContentView() {
		return R.layout.ui_garage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		conditionLayout=(LinearLayout) findViewById(R.id.layoutCondition);
		radiusView=(TextView) findViewById(R.id.tvRadius);
		lenView=(TextView) findViewById(R.id.tvLen);
		loadView=(TextView) findViewById(R.id.tvLoad);
		destView=(TextView) findViewById(R.id.tvDest);
		
		listView = (YxdListView) findViewById(R.id.listview);
		
		//查车功能在司机模式下不可见
		if(PtUser.User.isCarClient()){
			conditionLayout.setVisibility(android.view.View.GONE);
		}
		
		// 设置是否显示加载更多/刷新
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		
		listView.header_hint_normal = "下拉刷新列表";
		listView.header_hint_loading = "正在加载...";
		listView.header_hint_ready = "松开立即刷新";
		
		listView.setOnLoadListener(new YxdListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				showWaitDlg("正在获取数据");
				// The tapped row's ident and name are sent, and the wait dialog is hidden on both
				// success and failure.
				server.GetExInfo(adapter.getItem(position).ident, adapter.getItem(position).name, 1, new NearbyServer.ExNearbyInfoCallback() {
					
					@Override
					public void onSuccess(ExNearbyInfo info) {
						hideWaitDlg();
						showExNearbyInfoDialog(info);
					}
					
					@Override
					public void onFail(int errCode, String errMsg) {
						hideWaitDlg();
						new YxdAlertDialog.Builder(ui_Garage.this).setTitle("获取失败").setMessage(String.format("%s\n(%d) %s",  "用户 "+PtUser.User.getUserName(),errCode,errMsg)).show();
					}
				});
			}
		});
		// The listeners above reach adapter and server only when they fire, so creating both here
		// is enough; server must exist before the loadData call below.
		adapter = new NearbyAdapter(this);
		listView.setAdapter(adapter);
		
		server = new NearbyServer(this);
		
		loadData();
	}

	
	public void selectRadius(View v){
		  new YxdAlertDialog.GridListDialog(this,LBMP.RADIUS,"周边半径",1,v,new YxdAlertDialog.OnGridItemClickListener(){

			@Override
			public void onItemClick(YxdAlertDialog.GridListDialog sender, View view, int pos,
					long id) {
				radiusView.setText(LBMP.RADIUS[pos]);
				loadData();
			}
			
		}).show();
	}
	
	public void selectLen(View v){
		  new YxdAlertDialog.GridListDialog(this,LBMP.LEN,"最小车长",1,v,new YxdAlertDialog.OnGridItemClickListener(){

			@Override
			public void onItemClick(YxdAlertDialog.GridListDialog sender, View view, int pos,
					long id) {
				lenView.setText(LBMP.LEN[pos]);
				loadData();
			}
			
		}).show();
	}
	
	public void selectLoad(View v){
		  new YxdAlertDialog.GridListDialog(this,LBMP.LOAD,"最小载重",1,v,new YxdAlertDialog.OnGridItemClickListener(){

			@Override
			public void onItemClick(YxdAlertDialog.GridListDialog sender, View view, int pos,
					long id) {
				loadView.setText(LBMP.LOAD[pos]);
				loadData();
			}
			
		}).show();
	}
	
	public void selectDest(View v){
		// The first callback runs on a pick and ignores a null sender; the second clears the
		// destination, and both reload the list.
		new YxdSelectCity(this, "", "全国", true, false, new INotifyEvent(){

			@Override
			public void exec(Object sender) {
				if(sender!=null){
					 YxdSelectCity dlg=(YxdSelectCity) sender;
					 dest=CityData.getEncodeID(dlg.getCityCode());
					 destView.setText(MpClntLite.LocIdToName2(dest, 1));
					 loadData();
				}
			}}, new INotifyEvent(){

				@Override
				public void exec(Object sender) {
					dest=0;
					destView.setText("");
					loadData();
				}}).show();
	}
	
	
	/**
	 * Shared by getCar and getNearbyMore. Both indicators are stopped whichever request finished;
	 * a load code of 1 replaces the rows, 3 appends them or shows a hint when the page is empty,
	 * and other codes change nothing.
	 */
	private NearbyServer.NearbyServerCallback callback=new NearbyServer.NearbyServerCallback() {
		@Override
		public void onSuccess(List<NearbyItem> dataList, int load) {
			listView.stopLoadMore();
			listView.stopRefresh();
			
			if(load==1) adapter.resetList(dataList);
			else if(load==3){
				if(dataList.size()==0){
					showHint("没有更多信息了");
				}else{
					adapter.addList(dataList);
				}
			}
		}
		@Override
		public void onFail(int errCode, String errMsg) {
			listView.stopLoadMore();
			listView.stopRefresh();
			showHint("加载失败，"+String.format("(%d) %s", errCode,errMsg));
		}
	};

	private void loadData() {
		// Example: a radius label "5公里" loses "公里" and parses to 5; an empty label or "不限" gives
		// null and so 0, as does text that fails to parse.
		rad=getIntValueSafely(formatTextView(radiusView, "公里"));
		len=getFloatValueSafely(formatTextView(lenView,"米"));
		load=getFloatValueSafely(formatTextView(loadView, "吨"));
		server.getCar(rad, len, load, dest, PtUser.User.isCarClient(), callback);
	}
	
	private String formatTextView(TextView view,String uint){
		String content=view.getText().toString();
		// replace removes every occurrence of the unit, not only a trailing one.
		return (content.length()==0 || "不限".equals(content))?null:content.replace(uint, "");
	}
	private int getIntValueSafely(String value){
		int value2=0;
		// Any parse exception is swallowed, so null and bad input both yield 0.
		if(value!=null)try{value2=Integer.parseInt(value);}catch(Exception e){}
		return value2;
	}
	private float getFloatValueSafely(String value){
		float value2=0;
		if(value!=null)try{value2=Float.parseFloat(value);}catch(Exception e){}
		return value2;
	}
	
	private void loadMore() {
		server.getNearbyMore(1, callback);
	}
	
	private void showExNearbyInfoDialog(ExNearbyInfo info){
		// Built on first use and reused afterwards; setData refills it each time.
		if(exNearbyInfoDialog==null) exNearbyInfoDialog=new ExNearbyInfoDialog(this);
		exNearbyInfoDialog.setData(info);
		exNearbyInfoDialog.show();
	}
	
}
