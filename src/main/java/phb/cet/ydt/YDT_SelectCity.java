/*
 * Extends the city picker so that provinces and cities found in PtCommon.OpenSites show their
 * names in blue HTML markup. getAddress strips that markup again, so callers get plain text.
 */
package phb.cet.ydt;

import android.content.Context;
import android.text.Html;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import phb.data.PtCommon;
import phb.data.SelectCity;

import nortador.citydata.CityData;
import nortador.citydata.CityData.CityDataItem;

public class YDT_SelectCity extends SelectCity
{
	public YDT_SelectCity(Context context, View anchor, CityData CityManage,boolean allowSelCounty) {
		super(context, anchor, CityManage, allowSelCounty);
	}

	protected List<CityDataItem> getProvinceList() {
		List<CityDataItem> list = super.getProvinceList();
		// With no open-site table, or an empty one, the parent's list is returned unmarked.
		if(list!=null && PtCommon.OpenSites != null && PtCommon.OpenSites.size() > 0) {
			List<CityDataItem> rlist = new ArrayList<CityDataItem>();
			for(int i=0; i<list.size(); i++) {
				CityDataItem item = list.get(i);
				String key = item.name;
				if(PtCommon.OpenSites.get(key) != null)
					item = new CityDataItem(item.id, item.parent, "<font color='blue'>"+item.name+"</font>");
				rlist.add(item);
			}
			list = rlist;
		}
		return list;
	}

	
	protected void setCityList(GridViewAdapter avgAdapter, String Parent) {
		super.setCityList(avgAdapter, Parent);
		if(avgAdapter.datalist != null && PtCommon.OpenSites != null && PtCommon.OpenSites.size() > 0) {
			List<CityDataItem> rlist = new ArrayList<CityDataItem>();
			for(int i=0; i<avgAdapter.datalist.size(); i++) {
				CityDataItem item = avgAdapter.datalist.get(i);
				String key = item.name;
				// A city matches by its own name or by its parent key joined directly with its
				// name.
				if(PtCommon.OpenSites.get(key) != null || PtCommon.OpenSites.get(Parent+item.name) != null)
					item = new CityDataItem(item.id, item.parent, "<font color='blue'>"+item.name+"</font>");
				rlist.add(item);
			}
			avgAdapter.datalist = rlist;
		}
	}

	public String getAddress() {
		String addr = super.getAddress();
		if(addr!=null)
			addr = Html.fromHtml(addr).toString();
		return addr;
	}

	public String getAddress(int index) {
		String addr = super.getAddress(index);
		if(addr!=null)
			addr = Html.fromHtml(addr).toString();
		return addr;
	}
}
