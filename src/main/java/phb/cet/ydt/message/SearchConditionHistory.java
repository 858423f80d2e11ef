/*
 * Keeps a most-recent-first history of search conditions, persisted as one JSON array string in
 * private shared preferences. load reads storage lazily, and save and loadToArray call it first.
 * getCondition reads the in-memory list directly, so it relies on an earlier load, save or
 * loadToArray.
 */
package phb.cet.ydt.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class SearchConditionHistory
{
	private final String sHistory = "condition_history";
	private Context context;
	private List<SearchCondition> searchConditionList;
	
	public SearchConditionHistory(Context context)
	{
		this.context = context;
	}

	public void load()
	{
		// Only the first call reads storage; later calls reuse the cached list.
		if(searchConditionList == null)
		{
			searchConditionList = new ArrayList<SearchCondition>();
			String data = context.getSharedPreferences("ssearch.ex", 
					Context.MODE_PRIVATE).getString(sHistory, "");
			if(data != null && data.length() > 0)
			{
				List<SearchCondition> historyList = JSON.parseArray(data, SearchCondition.class);
				searchConditionList.addAll(historyList);
			}
		}
	}

	public void save(SearchCondition condition)
	{
		load();
		// New entries go to the front, and past 500 entries the oldest one is dropped from the
		// end. Any exception while trimming or writing is swallowed, so the in-memory list keeps
		// the entry even if the commit fails.
		searchConditionList.add(0, condition);
		try
		{
			if(searchConditionList.size() > 500)
			{
				searchConditionList.remove(searchConditionList.size() - 1);
			}
			SharedPreferences cfg = context.getSharedPreferences("ssearch.ex", 
					Context.MODE_PRIVATE);
			cfg.edit().putString(sHistory, JSON.toJSONString(searchConditionList)).commit();
		}
		catch(Exception ex)
		{
		}
	}
	
	public String[] loadToArray()
	{
		load();
		String[] array = new String[searchConditionList.size()];
		for(int i = 0; i < searchConditionList.size(); i++)
		{
			// Array indexes match the positions getCondition expects.
			array[i] = searchConditionList.get(i).toString();
		}
		return array;
	}
	
	public SearchCondition getCondition(int location)
	{
		return searchConditionList.get(location);
	}
}
