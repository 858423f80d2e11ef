/*
 * Lists logistics parks for one city in a single tab and opens a detail screen for a tapped entry.
 * Page addresses are built from the page number, the city code and the page size. Each JSON page
 * is appended to the tab's adapter. A tapped item's detail JSON is cached by its address and
 * formatted into HTML for ui_ViewDataItem.
 */
package nortador.extservice;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import nortador.citydata.YDTCity;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdCache;
import nortador.frame.common.MRes;

public class ui_LogisticsPark extends ui_SellingCars {
	@Override
	protected String getNewTitle() {
		return "物流园区";
	}
	@Override
	protected String getSelCityCenterBtnText() {
		return null;
	}
	@Override
	protected INotifyEvent getSelCityCenterBtnClick() {
		return null;
	}
	@Override
	protected int getPageHeadFontSize() {
		return getResourcesValue(MRes.dimen(this, "LargerTextSize"));
	}
	@Override
	protected void initUI() {
		super.initUI();
		// The city code stored by PtExtendedService takes over only when it is positive, and the
		// city button then shows its name; otherwise the inherited code stays.
		if(PtExtendedService.getCityCode() > 0 ){
			citycode = PtExtendedService.getCityCode();
			btn_selcity.setText(YDTCity.getCityName(citycode));
		}
	}
	
	@Override
	protected void initHeader() {
		addPage("物流园区", ui_svr_listviewex);
		addOK();
		setPageTabsVisible(false);
		initPage(0, 1, true);
	}
	
	private static final String itemUrl = "http://www.freightinfo.example/MobileWeb/Json/ParkList.aspx?p=%d&cid=%d&num=%d&key=YOUR_API_KEY";
	
	@Override
	protected String getPageItemUrl(int index, int page, int num) {
		// index is not used; the arguments fill p, cid and num in that order, so page 2 of 20 for
		// city 101 gives p=2&cid=101&num=20.
		return String.format(itemUrl,page ,citycode,num);
	}
	@Override
	protected boolean initItemFromJson(int index, String data) {
		try {
			ui_News.ListViewAdapter adapter = this.listAdapter.get(index);
			ArrayList<ListItem> list = adapter.list;
			// After a reload request, this empties the list and resets the page counter before the
			// new page is added.
			if(isClear){
				list.clear();
				adapter.curPageIndex = 0;
				adapter.notifyDataSetChanged();
				isClear = false;
			}
			
			// Expects an array whose first object holds a List array; an empty List returns false
			// without counting a page.
			JSONArray ja = JSONArray.parseArray(data).getJSONObject(0).getJSONArray("List");
			if (ja.size() == 0)
				return false;
			for (int i = 0; i < ja.size(); i++) {
				JSONObject json = ja.getJSONObject(i);

				ListItem item = new ListItem();
				item.id = json.getString("ID");

				String CompanyName = json.getString("CompanyName");
				// Entries without a company name are skipped, while the page still counts as
				// loaded.
				if(TextUtils.isEmpty(CompanyName))
					continue ;
				String ParkName = json.getString("ParkName");
				String hits = json.getString("hits");

				item.title = CompanyName;
				// Hits 12 with park P gives 点击数：12 [P]; with no park name only the hit count
				// shows.
				if(TextUtils.isEmpty(ParkName))
					item.time =  "点击数："+hits;
				else
					item.time =  "点击数："+hits+" ["+ParkName+"]";
				if (item.title == null || item.title.length() == 0)
					continue;
				list.add(item);
			}
			// The counter only advances on success; any exception, including a missing first
			// object, falls through to false.
			adapter.curPageIndex += 1;
			adapter.notifyDataSetChanged();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	protected String getDataItemURL(String id) {
		return String.format("http://www.freightinfo.example/MobileWeb/Json/ParkDetails.aspx?id=%s",id);
	}
	@Override
	protected void gotoDataItemView(String url, ListItem item, String data) {

		// The detail data is an array; only its first object is read, and an empty array opens
		// nothing.
		JSONArray ja = JSONArray.parseArray(data);
		if (ja.size() < 1)
			return;

		JSONObject json = ja.getJSONObject(0);
		String tel = json.getString("Telephone");
		String addres = json.getString("Address");
		String RoadLine = json.getString("RoadLine");
		String CompanyContent = json.getString("CompanyContent");
		String ParkName = json.getString("ParkName");
		String hits = json.getString("hits");
		
		// The raw detail JSON is cached under its address before the launch.
		YxdCache.put(url, data);
		
		Intent intent = new Intent(this, ui_ViewDataItem.class);
		intent.putExtra("title", "园区信息");
		intent.putExtra("itemtitle", item.title);
		intent.putExtra("time", "点击数: "+hits);
		intent.putExtra("id", item.id);
		intent.putExtra("souce", "全国物流信息网");
		// Content is HTML with labelled sections split by line-break tags, filled in the order
		// company, park, address, phone, routes and profile.
		intent.putExtra("content",
					String.format("【公司名称】<br>%s<br>【所属园区】<br>%s<br>【公司地址】<br>%s<br>【联系电话】<br>%s<br>【主营路线】<br>%s<br>【公司简介】<br>%s<br>",
							item.title,ParkName,addres,tel,RoadLine,CompanyContent));
		startActivity(intent);
	}
}
