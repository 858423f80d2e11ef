/*
 * Fills the tabbed list screen with three fixed tabs: a fuel news list, an oil price grid and a
 * station list. initHeader creates the pages locally instead of downloading a menu, loads the news
 * tab and sets up the grid, whose column count follows screen width. Selecting tab 1 downloads
 * prices once into GridAdapter. Tab 2 needs a citycode of at least 1 to build its URL and shows
 * the search layout. Tapping a station offers its comma-separated phone numbers for dialling,
 * while news items still open the detail view through the inherited download path.
 */
package nortador.extservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import nortador.common.PtDownloadRes;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdCache;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdAlertDialog;

public class ui_OilSvr extends ui_LogisticsPark {
	/**
	 * Found in page 1's view and given its adapter in initHeader.
	 */
	private GridView grid;
	private GridAdapter gridAdapter;
	protected LinearLayout lay_search;
	
	@Override
	protected void initUI() {
		super.initUI();
		lay_search = (LinearLayout) MRes.findViewById(this, "lay_search");
		lay_search.setVisibility(View.GONE);
	}
	
	@Override
	protected String getNewTitle() {
		return "加油服务";
	}
	
	@Override
	protected String getViewDataTitle() {
		return "资讯内容";
	}
	
	@Override
	protected String getSelCityCenterBtnText() {
		return null;
	}
	
	@Override
	protected void doPageSelectedFinished(int pageIndex) {
		if (pageIndex != 2) {
			lay_search.setVisibility(View.GONE);
		} else {
			lay_search.setVisibility(View.VISIBLE);
		}
		if (pageIndex == 1) {
			setNoDataHintVisible(false);
		}
		if (pageIndex == 1) {
			initGridData();
		}
	}
	
	@Override
	protected void doViewDataItem(AdapterView<?> adapterView, int index) {
		if (currentIndex == 0) {
			super.doViewDataItem(adapterView, index);
		} else if (listAdapter.get(currentIndex) != null) {
			ListItem item = listAdapter.get(currentIndex).list.get(index);
			if (item.id == null) {
				return;
			}
			final String[] list = item.id.split(",");
			if ((list == null) || (list.length == 0)) {
				return;
			}
			YxdAlertDialog dlg = new YxdAlertDialog.Builder(this).setTitle("拨打电话").setItems(list, new DialogInterface.OnClickListener()   
			{   
				@Override   
			    public void onClick(DialogInterface dialog, int which) { 
					MCommon.startDial(ui_OilSvr.this, list[which]);
				}
			}).create();
			dlg.show();
		}
	}
	
	@Override
	protected void initHeader() {
		addPage("燃油资讯", ui_svr_listviewex).setDescription("419693056");
		addPage("油价对比", MRes.layout(this, "ui_svr_gridview"));
		addPage("加油站", ui_svr_listviewex);

		addOK();
		
		initPage(0, 1, true);
		
		grid = (GridView) MRes.findViewById(getView(1), "grid_view");
		gridAdapter = new GridAdapter(this);
		grid.setAdapter(gridAdapter);
		changeGridViewColumns();
	}
	
	@Override
    protected String getPageItemUrl(int idx, int page, int size) {
		String url = null;
		if (idx == 0) {
			final String itemUrl = "http://www.news-portal.example/MobileWeb/Json/NewsList.aspx?p=%d&cid=%s&num=%d&key=YOUR_API_KEY";
			url = String.format(itemUrl, page, getPageTab(idx).description, size);
		} else if ((idx == 2) && (citycode >= 1)) {
			final String itemUrl = "http://www.news-portal.example/MobileWeb/Json/StationList.aspx?p=%d&cid=%d&num=%d&key=YOUR_API_KEY";
			url = String.format(itemUrl, page, citycode, size);
		}
		return url;
	}
	
	@Override
	protected boolean initItemFromJson(int idx, String s) {
		boolean isOk = false;
		try {
			ListViewAdapter adapter = listAdapter.get(idx);
			ArrayList<ListItem> list = adapter.list;
			if (isClear) {
				list.clear();
				adapter.curPageIndex = 0;
				adapter.notifyDataSetChanged();
				isClear = false;
			}
			JSONArray ja = JSONArray.parseArray(s);
			ja = ja.getJSONObject(0).getJSONArray("List");
			if (ja.size() != 0) {
				if (idx == 0) {
					for (int i=0; i < ja.size(); i++) {
			              JSONObject item = ja.getJSONObject(i);
			              ListItem listItem = new ListItem();
			              listItem.id = item.getString("ID");
			              listItem.title = item.getString("NewsTitle");
			              listItem.time = item.getString("CreatTime");
			              if (listItem.title != null && listItem.title.length() > 0) {
			            	  list.add(listItem);
			              }
					}
				} else {
					for (int i=0; i < ja.size(); i++) {
			              JSONObject item = ja.getJSONObject(i);
			              ListItem listItem = new ListItem();
			              listItem.id = item.getString("tel");
			              listItem.title = item.getString("Name");
			              listItem.time = "地址: " + item.getString("addr") + "\n联系电话: " + listItem.id;
			              if (listItem.title != null && listItem.title.length() > 0) {
			            	  list.add(listItem);
			              }
					}
				}
				adapter.curPageIndex++;
				adapter.notifyDataSetChanged();
				isOk = true;
			}
		} catch (Exception e) {}
	    return isOk;
	}
	
	@Override
	protected String getDataItemURL(String id) {
		return String.format("http://www.news-portal.example/MobileWeb/Json/NewsDetails.aspx?id=%s", id);
	}
		
	@Override
	protected void gotoDataItemView(String url, ListItem item, String s) {
		boolean isOk = false;
		JSONArray ja = JSONArray.parseArray(s);
		String souce = "";
		String content = "";
        if (ja.size() >= 1) {
            JSONObject json = ja.getJSONObject(0);
            souce = json.getString("Souce");
            content = json.getString("Content");
            if (content != null && content.length() != 0) {
            	isOk = true;
            }
        }
		if (isOk) {
			YxdCache.put(url, s);
			Intent intent = new Intent(this, ui_ViewDataItem.class);
			intent.putExtra("title", getViewDataTitle());
			intent.putExtra("itemtitle", item.title);
			intent.putExtra("time", item.time);
			intent.putExtra("id", item.id);
			intent.putExtra("souce", souce);
			intent.putExtra("content", content);
			startActivity(intent);
		}
	}
	
	/**
	 * Rebuilt on each successful price download and handed to gridAdapter.
	 */
	private ArrayList<ListItem> data = null;
	
	/**
	 * Downloads only while the grid is empty, so an empty or failed result is retried the next
	 * time tab 1 is selected. Each entry with a non-empty pname becomes an item whose time field
	 * holds four HTML price lines, rendered by GridAdapter. A parse error shows a hint with its
	 * message.
	 */
	private void initGridData() {
		if (gridAdapter.getCount() <= 0) {
			showWaitDlg("正在加载数据...");
			String oilurl = "http://www.news-portal.example/MobileWeb/Json/OilPrice.aspx";
			final String urlstr = oilurl;
			PtDownloadRes.httpGet(ui_OilSvr.this, urlstr, true, new INotifyEvent(){

				@Override
				public void exec(Object sender) {
					hideWaitDlg();
					String s = (String)sender;
					if (!TextUtils.isEmpty(s)) {
						YxdCache.put(urlstr, s);
						try {
							data = new ArrayList<ListItem>();
							JSONArray ja = JSONArray.parseArray(s);
							for (int i = 0; i < ja.size(); i++) {
					              JSONObject json = ja.getJSONObject(i);
					              String pname = json.getString("pname");
					              if (!TextUtils.isEmpty(pname))
					              {
					            	  String price90 = json.getString("price90");
					            	  String price93 = json.getString("price93");
					            	  String price97 = json.getString("price97");
					            	  String price0 = json.getString("price0");
					            	  ListItem listitem = new ui_News.ListItem();
					            	  listitem.title = pname;
					            	  listitem.time = String.format("90#汽油: <font color='#cc6600'>%s</font><br>" + 
					            			  	"93#汽油: <font color='#cc6600'>%s</font><br>" + 
					            			  	"97#汽油: <font color='#cc6600'>%s</font><br>" + 
					            			  	"0#柴油: <font color='#cc6600'>%s</font><br>", price90, price93, price97, price0);
					            	  
					            	  data.add(listitem);
					              }
							}
							gridAdapter.datalist = data;
							gridAdapter.notifyDataSetChanged();
						} catch (Exception ex) {
							MCommon.Hint(ui_OilSvr.this, "加载油价列表失败. " + ex.getMessage());
							return;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Uses 120 dp per column, or 160 dp above 480 dp: 360 dp gives 3 columns, 480 gives 4, 481
	 * gives 3 and 800 gives 5.
	 */
	private void changeGridViewColumns()
	{
		// column count follows the screen width in dp
		int width = MCommon.getScreenWidthAsDp(this);
		int colCount = width / 120;
		if (width > 480) {
			colCount = width / 160;
		}
		grid.setNumColumns(colCount);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	changeGridViewColumns();
    }
	
	/**
	 * datalist stays null until the first price download, and getCount reports 0 until then.
	 */
	private class GridAdapter extends BaseAdapter {
        public ArrayList<ListItem> datalist = null;
        protected LayoutInflater inflater = null;
        private int ui_svr_oilsvr_gridview_item;
        private int cityname;
        private int gridview_text;
       
        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            
            ui_svr_oilsvr_gridview_item = MRes.layout(context, "ui_svr_oilsvr_gridview_item");
            cityname = MRes.id(context, "cityname");
            gridview_text = MRes.id(context, "gridview_text");
        }
       
        public class Holder {
            public TextView city = null;
            public TextView tv = null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(ui_svr_oilsvr_gridview_item, null);
                holder = new Holder();
                holder.city = (TextView) convertView.findViewById(cityname);
                holder.tv = (TextView) convertView.findViewById(gridview_text);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A null entry shows "-" as the name and leaves the price text as it was.
            ListItem listItem = datalist.get(position);
            if (listItem != null) {
            	holder.city.setText(listItem.title);
            	holder.tv.setText(Html.fromHtml(listItem.time));
            }
            else {
            	holder.city.setText("-");
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return (datalist == null) ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return (datalist == null) ? null : datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
