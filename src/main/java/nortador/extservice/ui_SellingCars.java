/*
 * Lists buy-car and sell-car messages in two tabs of the news-style list screen, filtered by city
 * code. initHeader builds the tabs, and each tab's description becomes the cid parameter that
 * getPageItemUrl puts into the list URL with the page, count and current citycode. A picked city
 * is stored here and in PtExtendedService's static lastCityName and lastCityCode, so a later
 * instance of this screen starts with it. search sets isClear so the next parsed page replaces the
 * list instead of being appended to it.
 */
package nortador.extservice;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdCache;
import nortador.frame.common.MRes;
import nortador.ui.YxdSelectCity;

public class ui_SellingCars extends ui_News{
	
	/**
	 * Format arguments in order are page number, tab category id, items per page and city code,
	 * where 0 means no city filter.
	 */
	private static final String itemUrl = "http://www.freightinfo.example/MobileWeb/Json/MsgList.aspx?p=%d&cid=%s&num=%d&city=%d&key=YOUR_API_KEY";
	
	protected Button btn_Ok;
	protected Button btn_selcity;
	
	protected int citycode = 0;
	
	/**
	 * Set by search and consumed by the next call to initItemFromJson, which empties the adapter
	 * once and resets the flag.
	 */
	protected boolean isClear = false;
	
	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_svr_sellingcars");
	}

	@Override
	protected void initUI() {
		
		btn_selcity = (Button) MRes.findViewById(this, "btn_selcity");
		btn_selcity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selcity(getSelCityCenterBtnText(), getSelCityCenterBtnClick());
			}
		});
		
		btn_Ok = (Button) MRes.findViewById(this, "btn_Ok");
		btn_Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(citycode);
			}
		});
		
		// The remembered city is restored only when both a name and a positive code were saved.
		if (!TextUtils.isEmpty(PtExtendedService.lastCityName) && PtExtendedService.lastCityCode > 0) {
			btn_selcity.setText(PtExtendedService.lastCityName);
			citycode = PtExtendedService.lastCityCode;
		}
	}
	
	protected String getSelCityCenterBtnText(){
		return "全部城市";
	}
	
	/**
	 * Clears the city in this screen and in the shared fields, blanks the button, and reloads the
	 * current tab with city code 0.
	 */
	protected INotifyEvent getSelCityCenterBtnClick(){
		return new INotifyEvent() {
			
			@Override
			public void exec(Object arg0) {
				PtExtendedService.lastCityName = null;
				PtExtendedService.lastCityCode = 0;
				citycode = 0;
				btn_selcity.setText("");
				search(0);				
			}
		};
	}
	
	@Override
	protected String getNewTitle(){
		return "买车卖车";
	}
	
	/**
	 * When a label and handler are given, the picker shows an extra button wired to btnclick. The
	 * selection callback only stores the city; the list reloads when OK is pressed.
	 */
	protected void selcity(String btnName, INotifyEvent btnclick) {
		INotifyEvent click = new INotifyEvent() {
			public void exec(Object sender) {
				YxdSelectCity obj = (YxdSelectCity) sender;
				btn_selcity.setText(obj.getCityName());
				citycode = obj.getCityCode();
				PtExtendedService.lastCityName = obj.getCityName();
				PtExtendedService.lastCityCode = citycode;
			}

		};
		
		YxdSelectCity dlg;
		
		if(!TextUtils.isEmpty(btnName) && btnclick!=null){			
			dlg = new YxdSelectCity(this, btn_selcity.getText().toString(), 
					btnName, false, true, 
					click, btnclick);
		}else{
			dlg = new YxdSelectCity(this, btn_selcity.getText().toString(), false, true, click);
		}
		
		dlg.show();
	}
	
	private void search(int citycode) {
		
		isClear = true;		
		// Reloads page 1 of the current tab; getPageItemUrl reads the citycode field when it
		// builds the URL.
		initPage(currentIndex, 1, true);
	}
	
	@Override
	protected int getPageHeadFontSize() {
		
		return this.getResourcesValue(MRes.dimen(this, "LargerTextSize"));
	}
	
	@Override
	protected void initHeader() {
		
		
		// Tab index 0 requests category 2 and index 1 requests category 3 through the description
		// string.
		addPage("买车信息", ui_svr_listviewex)
		.setDescription("2");
		addPage("卖车信息", ui_svr_listviewex)
		.setDescription("3");
		
		addOK();		
		initPage(0, 1, true);
	}	
	
	@Override
	protected String getPageItemUrl(int index, int page, int num) {

		return String.format(itemUrl, 
				             page, getPageTab(index).description, 
				             num, citycode);
	}	
	
	@Override
	protected boolean initItemFromJson(int index, String jsonaString) {
		
		boolean result = false;

		try {
			
			// The response must be an array whose first object holds a List array; any exception
			// is swallowed and the method returns false.
			ListViewAdapter adapter = listAdapter.get(index);
			ArrayList<ListItem> list = adapter.list;
			
			// Clearing happens before parsing, so after a search an empty or failed response still
			// leaves the list empty.
			if(isClear){
				list.clear();
				adapter.curPageIndex = 0;
				adapter.notifyDataSetChanged();
				isClear = false;
			}
			
			JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(jsonaString);	
			JSONObject value = (JSONObject)jsonArray.getJSONObject(0);
			JSONArray details = (JSONArray)value.getJSONArray("List");
			
			// An empty page returns false without advancing curPageIndex.
			if(details.size()==0) return false;
			
			for (int i = 0; i < details.size(); i++) {
				
				JSONObject detail = (JSONObject) details.getJSONObject(i);

				ListItem item = new ListItem();
				item.id = detail.getString("Msg_Id");
				
				String city = detail.getString("Msg_CityCode");
				
				// Example: city text "X" with contents "abc" gives the title "[X] abc".
				if (TextUtils.isEmpty(city)) {
					item.title = detail.getString("Msg_Contents");
				}else{
					item.title = "[" + city +"] " + detail.getString("Msg_Contents");
				}
				
				item.time = detail.getString("Msg_AddTime");

				// A city prefix always makes the title non-empty, so only entries without a city
				// can be skipped here.
				if (item.title == null || item.title.length() <= 0) {
					continue;
				}
								
				list.add(item);
			}
			
			// curPageIndex counts the loaded pages and restarts from 0 after a clear.
			adapter.curPageIndex++;
			adapter.notifyDataSetChanged();
			result = true;
		} catch (Exception e) {

		}

		return result;
	}	
	
	@Override
	protected String getDataItemURL(String id) {
		return String.format("http://www.freightinfo.example/MobileWeb/Json/Msg.aspx?id=%s", id);
	}
	
	@Override
	protected void gotoDataItemView(String url, ListItem item, String data) {
		
		JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(data);	
		// An empty detail array stops here before anything is cached or opened.
		if(jsonArray.size()<1) return;
		
		JSONObject value = (JSONObject)jsonArray.getJSONObject(0);
		
		YxdCache.put(url, data);		
		
		Intent intent = new Intent(this, ui_ViewDataItem.class);
		// The viewer title comes from the detail's Msg_Type; time, id and content come from the
		// list item.
		intent.putExtra("title", value.getString("Msg_Type") + "信息");
		intent.putExtra("time", item.time);
		intent.putExtra("id", item.id);
		intent.putExtra("souce", "货运资讯站");
		intent.putExtra("content", item.title);
		startActivity(intent);		
	}
}
