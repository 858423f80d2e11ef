/*
 * Builds a tabbed news screen: a downloaded menu array becomes one page per named entry, and each
 * page shows a paged list whose rows open a downloaded detail view. initData starts the chain,
 * initHeader's callback adds the pages, addOK gives each page's listview its own adapter, and
 * initPage loads page 1 of tab 0. Switching to a tab loads its first page on the first visit, and
 * scrolling past the end asks doLoadMore for the next page. listviews and listAdapter are parallel
 * lists filled in page order, holding null pairs for page views with no "listview". Responses that
 * parse are stored in YxdCache under their URL.
 */
package nortador.extservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import nortador.common.PtDownloadRes;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdCache;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivityGroup;
import nortador.ui.YxdListView;

public class ui_News extends YxdActivityGroup {
	protected ArrayList<YxdListView> listviews = new ArrayList<YxdListView>();
	protected ArrayList<ListViewAdapter> listAdapter = new ArrayList<ListViewAdapter>();
	/**
	 * Layout id for each list page, resolved in onCreate before initData so initHeaderFromJson can
	 * pass it to addPage.
	 */
	protected int ui_svr_listviewex = 0;
	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_svr_news");
	}
	/**
	 * Both lists are nulled here; getCurAdapter checks for a null listAdapter, so it returns null
	 * after destruction.
	 */
	public void onDestroy() {
		super.onDestroy();
		listviews.clear();
		listAdapter.clear();
		listviews = null;
		listAdapter = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ui_svr_listviewex = MRes.layout(this, "ui_svr_listviewex");
		
		setTitle(getNewTitle());

		initUI();
		
		initData();
	}
	@Override
	public boolean onClickTab(YxdPageTabItem item, int index) {
		return false;
	}					
	
	protected String getNewTitle() {
		return "新闻资讯";
	}
	
	protected String getViewDataTitle() {
		return "新闻内容";
	}
	
	protected void initUI() {
		
	}
	
	/**
	 * Shows the no-data hint when the page's adapter holds no rows; the adapter at idx must not be
	 * null.
	 */
	private void changeHintState(int idx) {
		setNoDataHintVisible(listAdapter.get(idx).list.size() == 0);
	}
	
	@Override
	public void addOK() {
		// Pull-to-refresh and load-more start off; initPage turns load-more on only after a
		// request adds a full page of rows.
		for (int i=0; i < getPageCount(); i++) {
			View view = getView(i);
			if (view != null) {
				YxdListView listview = (YxdListView) MRes.findViewById(view, "listview");
				if (listview == null) {
					listviews.add(null);
					listAdapter.add(null);
				} else {
					ListViewAdapter adapter = new ListViewAdapter(this);
					listview.setAdapter(adapter);
					listview.setPullRefreshEnable(false);
					listview.setPullLoadEnable(false);
					listview.setOnLoadListener(new YxdListView.OnLoadListener() {						
						@Override
						public void onRefresh() {
							
						}
						
						@Override
						public void onLoadMore() {
							doLoadMore();
						}
					});
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int pos, long id) {
							// The position goes straight to doViewDataItem, which checks it
							// against the current adapter's list.
							if (pos >= 0) {
								doViewDataItem(parent, pos);
							}
							
						}
					});
					listviews.add(listview);
					listAdapter.add(adapter);
				}
			}
		}
		super.addOK();
	}
	/**
	 * A curPageIndex below 1 means no page has loaded for this tab yet, so page 1 is requested on
	 * the first visit; later visits only refresh the hint.
	 */
	@Override
	protected void doPageSelected(int index) {
		if (listAdapter.get(index) != null){
			if (listAdapter.get(index).curPageIndex < 1) {
				initPage(index, 1, true);
			}
			changeHintState(index);
		}
		super.doPageSelected(index);
	}
	
	/**
	 * curPageIndex only advances when a response adds rows, so after pages 1 and 2 it is 2 and
	 * page 3 is requested, while a failed request leaves it unchanged and the next call asks for
	 * the same page again. stopLoadMore runs right after the request starts, not when it
	 * completes.
	 */
	protected void doLoadMore() {
		ListViewAdapter adapter = getCurAdapter();
		if (adapter != null) {
			initPage(currentIndex, adapter.curPageIndex + 1, true);
			listviews.get(currentIndex).stopLoadMore();
		}
	}
	
	/**
	 * Returns null after onDestroy or when currentIndex is outside the adapter list.
	 */
	protected ListViewAdapter getCurAdapter() {
		return (listAdapter != null) && (currentIndex >= 0) && (currentIndex < listAdapter.size()) ? listAdapter.get(currentIndex) : null;
	}
	
	protected String getDataItemURL(String id) {
		return String.format("http://www.news-portal.example/MobileWeb/Json/NewsDetails.aspx?id=%s", id);
	}
		
	/**
	 * Takes Souce and Content from the first object of the response array and opens
	 * ui_ViewDataItem only when Content is non-empty. The response is cached only in that case,
	 * and an empty array does nothing. Parse exceptions reach the caller, which shows their
	 * message.
	 */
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
	 * Checks the tap against the current adapter, shows the wait dialog and downloads the item's
	 * detail. The callback always hides the dialog, and a null response ends with no message.
	 */
	protected void doViewDataItem(AdapterView<?> adapterView, final int index) {
		ListViewAdapter adapter = getCurAdapter();
		if (adapter != null && index >= 0 && index < adapter.list.size()) {
			final ListItem item = adapter.list.get(index);
			if (item != null) {
				showWaitDlg("正在加载数据...");	
				final String url = getDataItemURL(item.id);
				PtDownloadRes.httpGet(ui_News.this, url, true, new INotifyEvent(){

					@Override
					public void exec(Object sender) {
						hideWaitDlg();
						if (sender != null) {
							try {
								gotoDataItemView(url, item, (String) sender);
							}
							catch (Exception e) {
								showHint(e.getMessage());
								return;
							}
						}					
					}					
				});
			}
		}
	}
		
	/**
	 * Only starts the menu download; the wait dialog stays open until a later callback hides it.
	 */
	protected void initData() {
		showWaitDlg("正在加载数据...");
		initHeader();
	}
	
	protected String getHeaderUrl() {
		return "http://www.news-portal.example/MobileWeb/Json/NewsMenu.aspx";
	}
	
	/**
	 * Fills in the page number, the tab's description (the menu ID set in initHeaderFromJson) and
	 * the row count; tab 0, page 1, size 20 gives p=1, cid set to that ID and num=20.
	 */
	protected String getPageItemUrl(int idx, int page, int size) {
		final String itemUrl = "http://www.news-portal.example/MobileWeb/Json/NewsList.aspx?p=%d&cid=%s&num=%d&key=YOUR_API_KEY";
		return String.format(itemUrl, page, getPageTab(idx).description, size);
	}
	
	protected void initHeader() {
		final String url = getHeaderUrl();
		// On a null or unparsable menu the dialog is hidden and loading stops. On success the menu
		// is cached and page 1 of tab 0 loads, and initPage hides the dialog later.
		PtDownloadRes.httpGet(ui_News.this, url, true, new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				String s = (String) sender;
				if ((s == null) || !initHeaderFromJson(s)) {
					hideWaitDlg();
					return;
				}
				YxdCache.put(url, s);
				initPage(0, 1, true);
			}
			
		});
	}
	
	/**
	 * An index outside the pages only hides the dialog. An empty or null URL from getPageItemUrl
	 * shows the no-data hint instead of downloading.
	 */
	protected void initPage(final int idx, int page, boolean isUseCache) {
		if ((idx < 0) || (idx >= getPageCount())) {
			hideWaitDlg();
			return;
		}
		final String url = getPageItemUrl(idx, page, 20);
		if (TextUtils.isEmpty(url)) {
			hideWaitDlg();
			changeHintState(idx);
		} else {
			showWaitDlg("正在加载数据...");
			PtDownloadRes.httpGet(this, url, isUseCache, new INotifyEvent(){

				@Override
				public void exec(Object sender) {
					String s = (String) sender;
					// Assumes page idx has a listview; the row count is read before parsing so the
					// number of new rows can be measured.
					YxdListView listview = listviews.get(idx); 
					int oldRows = listview.getCount();
					if ((s == null) || !initItemFromJson(idx, s)) {
						listview.setPullLoadEnable(false);
					} else {
						YxdCache.put(url, s);
						// A gain of 20 or more rows means a full page arrived and more may follow;
						// 20 new rows enable load-more, 13 disable it. Rows with empty titles are
						// dropped, so a full server page containing one can still disable it.
						if (listview.getCount() - oldRows >= 20) {
							listview.setPullLoadEnable(true);
						} else {
							listview.setPullLoadEnable(false);
						}
					}			
					hideWaitDlg();
					changeHintState(idx);
				}
				
			});
		}
	}
	
	/**
	 * Each object with a non-empty Name adds a page whose description holds its ID. addOK runs
	 * once, after all pages are added, even when no entry had a name. An empty array or any
	 * exception returns false, and the exception is swallowed.
	 */
	protected boolean initHeaderFromJson(String s) {
		boolean isOk = false;
		try {
			JSONArray ja = JSONArray.parseArray(s);
			if (ja.size() != 0) {
				for (int i=0; i< ja.size(); i++) {
		              JSONObject item = ja.getJSONObject(i);
		              String name = item.getString("Name");
		              String id = item.getString("ID");
		              if (name != null && name.length() > 0) {
		            	  addPage(name, ui_svr_listviewex).setDescription(id);
		              }
				}
				addOK();
				isOk = true;
			}
		} 
		catch (Exception e) {}
		return isOk;
	}

	/**
	 * Expects an array whose first object holds a "List" array and appends entries with a
	 * non-empty NewsTitle. curPageIndex advances and the list redraws only when "List" is
	 * non-empty. Any exception returns false.
	 */
	protected boolean initItemFromJson(int idx, String s) {
		boolean isOk = false;
		try {
			JSONArray ja = JSONArray.parseArray(s);
			ja = ja.getJSONObject(0).getJSONArray("List");
			if (ja.size() != 0) {
				ListViewAdapter adapter = listAdapter.get(idx);
				ArrayList<ListItem> list = adapter.list;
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
				adapter.curPageIndex++;
				adapter.notifyDataSetChanged();
				isOk = true;
			}
		} catch (Exception e) {}
	    return isOk;
	}

	/**
	 * Row data; title may hold HTML, which the adapter renders with Html.fromHtml, while time is
	 * shown as plain text.
	 */
	public static class ListItem {
		public String id;
		public String title;
		public String time;
		
		public ListItem() {
			
		}
		
		public ListItem(String id, String title, String time) {
			this.id = id;
			this.title = title;
			this.time = time;		
		}	
	}
	
	/**
	 * Per-page list state: curPageIndex counts the responses that added rows, with 0 meaning
	 * nothing loaded. Layout and view ids are resolved once in the constructor.
	 */
	protected class ListViewAdapter extends BaseAdapter {
		public int curPageIndex = 0;
		public ArrayList<ListItem> list = new ArrayList<ListItem>();	
		public View moreView;
		protected LayoutInflater mInflater;
		private int tvcontext;
		private int tvtime;
		private int ui_svr_lst_item;
		
		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			
			ui_svr_lst_item = MRes.layout(context, "ui_svr_lst_item"); 
			tvcontext = MRes.id(context, "tvcontext");
			tvtime = MRes.id(context, "tvtime");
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

		/**
		 * Reuses recycled rows through a ViewHolder tag; null fields set empty text so a recycled
		 * row never keeps the previous row's text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(ui_svr_lst_item, null);
				viewHolder.context = (TextView) convertView.findViewById(tvcontext);
				viewHolder.time = (TextView) convertView.findViewById(tvtime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ListItem item = list.get(position);
			if (item != null && item.title != null) {
				viewHolder.context.setText(Html.fromHtml(item.title));
			} else {
				viewHolder.context.setText("");
			}
			if (item != null && item.time != null) {
				viewHolder.time.setText(item.time);
			} else {
				viewHolder.time.setText("");
			}
			return convertView;
		}				
		
		private class ViewHolder {
			public TextView context;
			public TextView time;			
		}
	}
}
