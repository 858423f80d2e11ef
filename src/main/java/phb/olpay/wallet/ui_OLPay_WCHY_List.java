/*
 * An Android screen that lists the goods the current user is carrying and lets them move each
 * shipment through its states. Each resume or pull-to-refresh calls loadData, which fetches the
 * list from the shared ui_OLPay_Main.Pay object, rebuilds the Data list and asks the adapter to
 * redraw. The adapter's rows route their phone and state buttons back to doDial and changeState.
 * changeState sends the current location with the update and, on success, advances the row's
 * States locally. A QR scan result either looks up one order by its 15-character number and opens
 * it in ui_OLPay_WCHY_HT, or offers to open a URL.
 */
package phb.olpay.wallet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpc.MpClnt;
import com.cyderia.mpc.MpClntLite;
import com.cyderia.mpctask.MpcTask;

import java.util.ArrayList;
import java.util.List;

import phb.data.PtConfig;
import phb.data.PtUser;
import phb.olpay.wallet.OLPay.OLPayWCHYGetGoodsDetailObj;
import phb.olpay.wallet.OLPay.OLPayWCHYGetGoodsListObj;
import phb.olpay.wallet.OLPay.OLPayWCHYUpdateGoodsStateObj;
import phb.olpay.wallet.ui_OLPay_WCHYMsg.DataItem;
import phb.olpay.wallet.ui_OLPay_WCHYMsg.ViewHolder;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.MRes;
import nortador.map.MapConfig;
import nortador.qrcode.ui_QRCodeCapture;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;
import nortador.ui.YxdListView.OnLoadListener;

public class ui_OLPay_WCHY_List extends YxdActivity implements OnItemClickListener {

	/**
	 * Rows shown by the adapter. loadData replaces its contents, and changeState edits items in
	 * place; adapter positions index straight into this list.
	 */
	private List<DataItem> Data = new ArrayList<DataItem>();
	private YxdListView list;
	private ListViewAdapter listAdapter;
	
	@Override
	public int getContentView() {
		return R.layout.ui_olpay_wchy_list;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity cannot work without a logged-in user object, so it closes at once and skips
		// all view setup.
		if (PtUser.User==null) {
    		MLog.d(TAG, "内存被释放");
    		finish();
    		return;
    	}
		setTitle("承运货物");
		
		list = (YxdListView) MRes.findViewById(this, R.id.listview);
    	listAdapter = new ListViewAdapter();
    	list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);
        // Only pull-to-refresh is used; onLoadMore is left empty because the whole list is fetched
        // in one call.
        list.setPullLoadEnable(false);
        list.setOnLoadListener(new OnLoadListener() {
	        public void onRefresh()
	        {
	        	loadData();
	        }
	        public void onLoadMore(){
	        }
        });
        
        // Creates the shared payment object if it does not exist yet, and closes this screen when
        // InitPay reports a null sender.
        if (ui_OLPay_Main.Pay == null) {
			ui_OLPay_Main.InitPay(this, new INotifyEvent() {
				public void exec(Object sender)
				{
					if (sender==null) {
						finish();
					}
				}
			});
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume picks up state changes made on the detail screens opened from
		// this list.
		loadData();
	}
	
	private void loadData()
	{
		ui_OLPay_Main.Pay.getWCYHGoodsList(new INotifyEvent() {
			public void exec(Object sender)
			{
				// The refresh indicator is stopped first, so it also ends when the call fails or
				// returns a null sender.
				if (list!=null) list.stopRefresh();
				if (sender!=null){
					OLPayWCHYGetGoodsListObj obj = (OLPayWCHYGetGoodsListObj) sender;
					if (obj.isOK()) {
		                // The old rows are cleared only after a successful response, so an error
		                // keeps the previous list on screen.
		                Data.clear();
						try {
							JSONArray ja = obj.result.getJSONArray("list");
			                for (int i = 0; i < ja.size(); i++) {
			                	JSONObject item = ja.getJSONObject(i);
			                	// Null entries in the "list" array are skipped, so Data can hold
			                	// fewer items than the array.
			                	if (item != null) {
			                		DataItem v = new DataItem();
			                		v.Addr = item.getString("Addr");
			                		v.AddTime = item.getDate("AddTime");
			                		v.FromCode = item.getIntValue("FromCode");
			                		v.GNumber = item.getString("GNumber");
			                		v.GoodsId = item.getIntValue("GoodsId");
			                		v.GoodsName = item.getString("GoodsName");
			                		v.GoodsWeight = item.getIntValue("GoodsWeight");
			                		v.PriceT = item.getIntValue("PriceT");
			                		v.Tel = item.getString("Tel");
			                		v.ToCode = item.getIntValue("ToCode");
			                		v.UserNameOld = item.getString("UserNameOld");
			                		v.WCType = item.getIntValue("WCType");
			                		v.States = item.getIntValue("States");
			                		v.PayState = item.getIntValue("PayState");
			                		v.Check = item.getIntValue("Check");
			                		Data.add(v);
			                	}
			                }
			                if (listAdapter!=null) listAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
							showHint("加载失败, 解析数据失败");
						}
					} else {
						showHint(String.format("加载失败, (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
					}
				}
			}
		});
	}
	
	public void scan(View view)
	{
		Intent openCameraIntent = new Intent(this, ui_QRCodeCapture.class);
		startActivityForResult(openCameraIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is handled here; only an OK result with a non-empty "result" extra is
		// acted on.
		if (resultCode==RESULT_OK) {
            Bundle bundle = data.getExtras();
            String value = bundle.getString("result");
            if (TextUtils.isEmpty(value)) {
            	MCommon.Hint(this, "扫描失败");
            	return;
            } else {
            	String url = MCommon.pickUrl(value);
            	// A scan with no URL in it and exactly 15 characters is treated as an order
            	// number. For example, a plain 15-digit code goes to getGoodsDetail, while a value
            	// containing a URL goes to openUrl, and anything else is reported as invalid.
            	if (TextUtils.isEmpty(url) && value.length()==15){
            		//15位订单编号
            		getGoodsDetail(value);
            	} else {
            		if (url != null && url.length()>0) {
            			//显示URL确认
            			openUrl(this, value, url);
            		} else {
            			MCommon.Hint(this, "“"+value+"”无效");
            		}
            	}
            }
		}
	}
	
	private void getGoodsDetail(String gnumber)
	{
		showWaitDlg("正在查询，请稍等...");
		ui_OLPay_Main.Pay.getWCHYGoodsDetail(gnumber, new INotifyEvent() {
			public void exec(Object sender)
			{
				hideWaitDlg();
				if (sender!=null){
					OLPayWCHYGetGoodsDetailObj obj = (OLPayWCHYGetGoodsDetailObj) sender;
					if (obj.isOK()) {
						// The "detail" field holds a JSON string that is parsed again here. A null
						// parse result ends quietly, without a hint.
						String detail = obj.result.getString("detail");
						try {
							JSONObject data = JSONObject.parseObject(detail);
							if (data!=null) {
								DataItem item = new DataItem();
								item.Addr = data.getString("Addr");
								item.AddTime = data.getDate("AddTime");
								item.FromCode = data.getIntValue("FromCode");
								item.GNumber = data.getString("GNumber");
		                		item.GoodsId = data.getIntValue("GoodsId");
		                		item.GoodsName = data.getString("GoodsName");
		                		item.GoodsWeight = data.getIntValue("GoodsWeight");
		                		item.PriceT = data.getIntValue("PriceT");
		                		item.Tel = data.getString("Tel");
		                		item.ToCode = data.getIntValue("ToCode");
		                		item.UserNameOld = data.getString("UserNameOld");
		                		item.WCType = data.getIntValue("WCType");
		                		item.States = data.getIntValue("States");
		                		item.PayState = data.getIntValue("PayState");
		                		item.Check = data.getIntValue("Check");
		                		goHT(item);
							}
						} catch (Exception e) {
							e.printStackTrace();
							showHint("获取订单详情失败, 解析数据错误");
						}
					} else {
						showHint(String.format("获取订单详情失败, (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
					}
				}
			}
		});
	}
	
	private void goHT(DataItem item)
	{
		// The item is handed to the next screen through a static field, so it must be set before
		// the activity starts.
		ui_OLPay_WCHY_HT.item = item;
		Intent i = new Intent(this, ui_OLPay_WCHY_HT.class);
        startActivity(i);
	}
	
	/**
	 * Shows the scanned text and the extracted URL with three choices: cancel, copy the URL to the
	 * clipboard, or open it with an ACTION_VIEW intent. Errors from either action are shown as a
	 * hint rather than thrown.
	 */
	public static void openUrl(final Context context, final String value, final String url)
	{
		Dialog dialog = new YxdAlertDialog.Builder(context).setTitle("打开URL")
        .setMessage("【扫描到的信息】\n"+value+"\n\n【网址】\n"+url+"\n\n免责声明: 打开未知的网站或下载未知的APP存在风险，如果您选择打开，请自行承担所有责任。")
        .setNegativeButton("取消", null).setNeutralButton("复制", new DialogInterface.OnClickListener() {
        	@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
        		try {
        			ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        			cmb.setText(url);
        			MCommon.Hint(context, "复制成功");
        		} catch (Exception e) {
        			MCommon.Hint(context, e.getMessage());
        		}
        	}
        }).setPositiveButton("打开", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		try {
					Uri uri = Uri.parse(url);   
				    Intent it = new Intent(Intent.ACTION_VIEW, uri);
				    context.startActivity(it);
        		} catch (Exception e) {
        			MCommon.Hint(context, e.getMessage());
        		}
        	}
        }).create();
        dialog.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rejects positions outside Data, including -1, before indexing.
		if (Data==null||position==-1||position>Data.size()-1) return;
		DataItem item = Data.get(position);
		if (item!=null) {
			// The order number is passed to ui_OLPay_WCHY_FP through a static field before its
			// activity starts.
			ui_OLPay_WCHY_FP.gnumber = item.GNumber;
			Intent intent = new Intent(this, ui_OLPay_WCHY_FP.class);
    		startActivity(intent);
		}
	}
	
	private void doDial(String title, DataItem item)
	{
    	// Rows without a phone number do nothing when their phone button is pressed.
    	if (item==null||TextUtils.isEmpty(item.Tel)) return;
    	Common.DoDial(this, title, item.Tel);
	}
	
	private void changeState(final DataItem item)
	{
		// The update type depends on the current state: 2 when States is 6, otherwise 1.
		int type = 1;
		if (item.States == 6) type = 2;
		double lat = MapConfig.latitude;
		double lng = MapConfig.longitude;
		// Maps MapConfig.lbssrc to the mode passed to MpClnt.PosToLoc: 1 gives 0, 2 gives 2, and
		// any other value gives 1.
		int locMode = 1;
		if (MapConfig.lbssrc == 1)
		{
			locMode = 0;
		} else if (MapConfig.lbssrc == 2)
		{
			locMode = 2;
		}
		// The address name is worked out from the current coordinates before the request is sent.
		String address = MpClntLite.LocIdToName(MpClnt.PosToLoc(lng,lat,locMode));
		showWaitDlg("正在更新状态，请稍等...");
		ui_OLPay_Main.Pay.updateWCHYGoodsState(type, item.GNumber, lng, lat, address, new INotifyEvent() {
			public void exec(Object sender)
			{
				hideWaitDlg();
				if (sender!=null){
					OLPayWCHYUpdateGoodsStateObj obj = (OLPayWCHYUpdateGoodsStateObj) sender;
					if (obj.isOK()) {
						showHint("订单状态更新成功");
						// Mirrors the server change without a reload. States below 6, or 8, become
						// 6, and 6 becomes 7. For example, a row at 3 shows "开始运货", moves to 6
						// ("到达目的地") after one success, then to 7 ("运单已结束") after the next.
						if (item.States<6 || item.States == 8)
							item.States = 6;
						else if (item.States == 6)
							item.States = 7;
						listAdapter.notifyDataSetChanged();
					} else {
						showHint(String.format("订单状态更新失败, (%d) %s", obj.getErrorCode(), obj.getErrorMsg()));
					}
				}
			}
		});
	}

	/**
	 * Draws one row per Data item and serves as the click listener for each row's phone and state
	 * buttons, which carry their row position in the view tag.
	 */
	protected class ListViewAdapter extends BaseAdapter
			implements OnClickListener {

		@Override
		public int getCount() {
			return Data == null ? 0 : Data.size();
		}

		@Override
		public Object getItem(int position) {
			return Data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;// 大大提高效率
			if (convertView != null) {
				// A recycled view is reused only when it carries a holder in its tag; otherwise a
				// new row is inflated.
				holder = (ViewHolder) convertView.getTag();
			}
			if (holder == null) {
				holder = new ViewHolder();
				int rid = R.layout.ui_olpay_wchy_lstview_item;
				// The light-mode setting picks a different row layout; both must define the same
				// view ids.
				if (PtConfig.Config.ydt_LightMode) {
					rid = R.layout.ui_olpay_wchy_lstview_light_item;
				}
				convertView = LayoutInflater.from(
						ui_OLPay_WCHY_List.this).inflate(rid, null);
				holder.from = (TextView) convertView.findViewById(R.id.tvfrom);
				holder.to = (TextView) convertView.findViewById(R.id.tvto);
				holder.time = (TextView) convertView.findViewById(R.id.tvtime);
				holder.msg = (TextView) convertView.findViewById(R.id.tvvalue);
				holder.price = (TextView) convertView.findViewById(R.id.tvprice);
				holder.tel = convertView.findViewById(R.id.btntel);
				holder.state = (TextView) convertView.findViewById(R.id.btnState);
			}

			DataItem item = Data.get(position);
			if (item != null) {
				holder.from.setText(ViewHolder.getCityName(item.FromCode));
				holder.to.setText(ViewHolder.getCityName(item.ToCode));
				if (item.AddTime != null) {
					holder.time.setText(MpcTask.getTimeView(item.AddTime.getTime()));
				} else {
					holder.time.setText(null);
				}
				
				// PriceT is stored in hundredths, so 12345 is shown as 123.45.
				holder.price.setText(Html.fromHtml(String.format("运费: <font color='#009900'>%.2f</font> 元", item.PriceT/100.0f, item.getPayState())));
				
				String msg;
				if (item.Addr != null && item.Addr.length() > 0) {
					msg = String.format("%s <font color='#c0c0c0'>/</font> %s <font color='#c0c0c0'>/</font> %s", item.GoodsName, item.getGoodsSize(), item.Addr);
				} else {
					msg = String.format("%s <font color='#c0c0c0'>/</font> %s", item.GoodsName, item.getGoodsSize());
				}
				holder.msg.setText(Html.fromHtml(msg));
				
				holder.tel.setOnClickListener(this);
				// The position is stored on the button so onClick can find the row's item in Data.
				holder.tel.setTag(position);
				
				holder.state.setOnClickListener(this);
				holder.state.setTag(position);
				// The button text follows States: 6 gives "到达目的地", any other value of 6 or more
				// except 8 gives "运单已结束" with no click listener, and the rest give "开始运货".
				if (item.States>=6 && item.States!=8) {
					if (item.States == 6) {
						holder.state.setText("到达目的地");
					} else
					{
						//7 到达目的地，完成单
						holder.state.setText("运单已结束");
						holder.state.setBackgroundColor(Color.parseColor("#eeeeee"));
						holder.state.setTextColor(Color.GRAY);
						holder.state.setOnClickListener(null);
					}
				} else {
					holder.state.setText("开始运货");
				}
				
			} else {
				holder.msg.setText(null);
				holder.time.setText(null);
				holder.price.setVisibility(View.GONE);
				holder.from.setText(null);
				holder.to.setText(null);
				holder.tel.setVisibility(View.GONE);
				holder.tel.setOnClickListener(null);
				holder.state.setVisibility(View.GONE);
				holder.state.setOnClickListener(null);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag is the position set in getView; it is checked against the current Data size,
			// since the list may have been reloaded since the row was drawn.
			int position = (Integer)v.getTag();
			if (position>=0 && position<Data.size()) {
				DataItem item = Data.get(position);
				if (v.getId()==R.id.btntel) {
					doDial(null, item);
				} else 
				{
					// Every clicked view except the phone button is treated as the state button.
					changeState(item);
				}
			}
		}

	}

}
