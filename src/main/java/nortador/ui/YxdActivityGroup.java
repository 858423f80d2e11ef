package nortador.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

/**
 * Activity with paged content: a row of tabs (tabHeader, in layPageTabs) with a cursor under the
 * current tab (tab2_bg), a ViewPager with one view per page (viewPager) and a hint shown when the
 * current page has no data (tvNoData).
 * Subclasses add their pages with addPage() and call addOK() once all are added. Page 0 is shown
 * first; doPageSelected() runs when the user changes to another page by tab or by swiping.
 */
public abstract class YxdActivityGroup extends YxdActivity {

	/**
	 * One page: the tab title, a free description (callers keep a request id in it) and the
	 * page's view.
	 */
	public static class YxdPageTabItem {
		public String title;
		public String description;
		private View view;
		private TextView tab;

		public void setDescription(String value) {
			description = value;
		}
	}

	protected LayoutInflater inflater;
	// Index of the page shown.
	protected int currentIndex = 0;

	private ArrayList<YxdPageTabItem> pages = new ArrayList<YxdPageTabItem>();
	private View layPageTabs;
	private LinearLayout tabHeader;
	private View cursor;
	private ViewPager viewPager;
	private View tvNoData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();

		layPageTabs = MRes.findViewById(this, "layPageTabs");
		tabHeader = (LinearLayout) MRes.findViewById(this, "tabHeader");
		cursor = MRes.findViewById(this, "tab2_bg");
		tvNoData = MRes.findViewById(this, "tvNoData");
		viewPager = (ViewPager) MRes.findViewById(this, "viewPager");
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				doPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Called when a tab is tapped. Returning true keeps the current page.
	 */
	public abstract boolean onClickTab(YxdPageTabItem item, int index);

	public YxdPageTabItem addPage(String title, int layoutId) {
		return addPage(title, inflater.inflate(layoutId, null));
	}

	public YxdPageTabItem addPage(String title, View view) {
		YxdPageTabItem item = new YxdPageTabItem();
		item.title = title;
		item.view = view;
		pages.add(item);
		return item;
	}

	/**
	 * Builds the tabs and the pager from the pages added and shows page 0, without calling
	 * doPageSelected for it.
	 */
	public void addOK() {
		tabHeader.removeAllViews();
		for (int i = 0; i < pages.size(); i++) {
			final int index = i;
			final YxdPageTabItem item = pages.get(i);
			item.tab = new TextView(this);
			item.tab.setText(item.title);
			item.tab.setGravity(Gravity.CENTER);
			item.tab.setSingleLine(true);
			item.tab.setTextSize(getPageHeadFontSize());
			item.tab.setClickable(true);
			item.tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!onClickTab(item, index))
						viewPager.setCurrentItem(index);
				}
			});
			tabHeader.addView(item.tab, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}

		// All pages stay alive, so a page keeps its list and scroll position when left.
		viewPager.setOffscreenPageLimit(Math.max(1, pages.size()));
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = pages.get(position).view;
				container.addView(v);
				return v;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		currentIndex = 0;
		initImageView();
		// Once laid out, the cursor is sized again from the real width of the tab row.
		tabHeader.post(new Runnable() {
			@Override
			public void run() {
				initImageView();
			}
		});
	}

	/**
	 * Sizes the cursor to one tab and puts it, and the tab highlight, on the current page.
	 */
	protected void initImageView() {
		int count = pages.size();
		if (count == 0)
			return;
		int width = tabHeader.getWidth();
		if (width <= 0)
			width = getResources().getDisplayMetrics().widthPixels;
		int tabWidth = width / count;
		ViewGroup.LayoutParams lp = cursor.getLayoutParams();
		lp.width = tabWidth;
		cursor.setLayoutParams(lp);
		cursor.setTranslationX(currentIndex * tabWidth);
		for (int i = 0; i < count; i++)
			pages.get(i).tab.setSelected(i == currentIndex);
	}

	public int getPageCount() {
		return pages.size();
	}

	public View getView(int index) {
		return pages.get(index).view;
	}

	public YxdPageTabItem getPageTab(int index) {
		return pages.get(index);
	}

	/**
	 * Runs after the user changed to page index (currentIndex is already set). Subclasses call
	 * super, which moves the tab cursor and then calls doPageSelectedFinished.
	 */
	protected void doPageSelected(int index) {
		int count = pages.size();
		if (count > 0) {
			int tabWidth = cursor.getLayoutParams().width;
			cursor.animate().translationX(index * tabWidth).setDuration(300);
			for (int i = 0; i < count; i++)
				pages.get(i).tab.setSelected(i == index);
		}
		doPageSelectedFinished(index);
	}

	protected void doPageSelectedFinished(int pageIndex) {
	}

	/**
	 * Tab text size in sp.
	 */
	protected int getPageHeadFontSize() {
		int id = MRes.dimen(this, "PageItemTextSize");
		if (id == 0)
			return 18;
		return getResourcesValue(id);
	}

	/**
	 * A dimension resource converted to sp, for setTextSize.
	 */
	protected int getResourcesValue(int id) {
		float f = getResources().getDimension(id);
		return (int) MCommon.PxToSp(this, f);
	}

	public void setNoDataHintVisible(boolean visible) {
		tvNoData.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setPageTabsVisible(boolean visible) {
		layPageTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The tab width follows the screen width, e.g. after a rotation.
		tabHeader.post(new Runnable() {
			@Override
			public void run() {
				initImageView();
			}
		});
	}
}
