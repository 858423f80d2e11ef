/*
 * Runs paged, refreshable searches through MpcTask and reports the outcomes to one SearchCallback.
 * search starts a query stamped with the current time, and refresh and more requests reuse that
 * stamp plus the session id from the latest accepted reply. Each request carries a NotifyEvent
 * holding its kind and stamp, and replies whose stamp no longer matches are dropped. As a result,
 * only the newest search and its follow-ups reach the callback. An optional daemon timer repeats
 * the refresh periodically.
 */
package phb.cet.ydt.message;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskBase;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import nortador.frame.base.INotifyEvent;

public class SearchServer
{
	public static final int SEARCH_NORMAL = 1;
	public static final int SEARCH_REFRESH = 2;
	public static final int SEARCH_MORE = 3;
	private final static String SESSION = "session";
	private final static String ITEMS = "items";
	private final static String PUSH = "push";
	/**
	 * Both the delay before the first automatic refresh and the period between refreshes, in
	 * milliseconds.
	 */
	private static final long AUTO_REFRESH_TIME_SPACE = 8 * 1000;
	
	private Context context;
	/**
	 * Set by each accepted successful reply. It stays null until the first one, and until then
	 * refresh and more do nothing.
	 */
	private String session;
	/**
	 * Stamp of the latest search call, shared by its follow-up requests and compared in
	 * NotifyEvent.exec.
	 */
	private long time;
	private SearchCallback callback;
	private int lastSearch;
	private SearchCondition condition;
	private SearchCondition lastCondition;
	private AtomicBoolean isAutoLoad = new AtomicBoolean(false);
	private Timer timer;
	private TimerTask timerTask;
	
	public SearchServer(Context context)
	{
		this.context = context;
	}
	
	public void search(SearchCondition condition)
	{
		search(condition, false);
	}
	
	public void search(SearchCondition condition, boolean isSaveLastCondition)
	{
		// Without the flag the previous condition is forgotten, so getLastCondition returns null
		// after a plain search.
		lastCondition = isSaveLastCondition ? this.condition : null;
		this.condition = condition;
		// Null lists become empty arrays. The conditions are joined with single spaces, so
		// ["a","b"] becomes "a b", and a null or empty list gives "".
		int[] from = new int[0];
		if(condition.getFromList() != null)
		{
			from = new int[condition.getFromList().size()];
			for(int i = 0; i < condition.getFromList().size(); i++)
			{
				from[i] = condition.getFromList().get(i);
			}
		}
		int[] to = new int[0];
		if(condition.getToList() != null)
		{
			to = new int[condition.getToList().size()];
			for(int i = 0; i < condition.getToList().size(); i++)
			{
				to[i] = condition.getToList().get(i);
			}
		}
		StringBuilder builder = new StringBuilder();
		if(condition.getConditionList() != null
				&& condition.getConditionList().size() > 0)
		{
			for(String key : condition.getConditionList())
			{
				builder.append(key).append(" ");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		// A new stamp turns every reply still pending for earlier requests stale.
		this.time = System.currentTimeMillis();
		this.lastSearch = SEARCH_NORMAL;
		MpcTask.MsgFilteEx(context, condition.getCat(),
				from, to, 
				builder.toString(), false, new NotifyEvent(SEARCH_NORMAL, this.time));
	}
	
	public void searchRefresh()
	{
		if(session != null)
		{
			this.lastSearch = SEARCH_REFRESH;
			MpcTask.MsgFilteExRefresh(context, session, new NotifyEvent(SEARCH_REFRESH, this.time));
		}
	}
	
	public void searchMore()
	{
		if(session != null)
		{
			this.lastSearch = SEARCH_MORE;
			MpcTask.MsgFilteExMore(session, new NotifyEvent(SEARCH_MORE, this.time));
		}
	}
	
	/**
	 * Repeats whichever kind of request was made last; before any request lastSearch is 0 and
	 * nothing runs.
	 */
	public void reSearch()
	{
		switch(lastSearch)
		{
			case SEARCH_NORMAL:
				search(this.condition);
				break;
			case SEARCH_REFRESH:
				searchRefresh();
				break;
			case SEARCH_MORE:
				searchMore();
				break;
		}
	}
	
	public void setCallback(SearchCallback callback)
	{
		this.callback = callback;
	}
	
	public SearchCondition getLastCondition()
	{
		return lastCondition;
	}
	
	public SearchCondition getCondition()
	{
		return condition;
	}
	
	private void callFail(int errorCode, String errorMsg)
	{
		if(callback != null)
		{
			callback.onSearchFail(errorCode, errorMsg);
		}
	}
	
	private void callSuccess(List<SearchItem> searchList, int search)
	{
		if(callback != null)
		{
			callback.onSearchSuccess(searchList, search);
		}
	}
	
	private void callRecommend(List<SearchItem> searchList, int search)
	{
		if(callback != null)
		{
			callback.onRecommend(searchList, search);
		}
	}
	
	private class NotifyEvent implements INotifyEvent
	{
		private int search;
		private long time;
		
		public NotifyEvent(int search, long time)
		{
			this.search = search;
			this.time = time;
		}
		
		@Override
		public void exec(Object sender)
		{
			// A null sender is reported as a failure even for a stale request, because this check
			// comes before the stamp comparison.
			if(sender == null)
			{
				callFail(0, "sender为空");
			}
			else
			{
				// results of an outdated search are ignored
				if(SearchServer.this.time == this.time)
				{
					MpcTaskBase.MpcExecObj obj = (MpcTaskBase.MpcExecObj) sender;
					if(obj.isOK())
					{
						// The session is stored before the items are parsed. A null items list
						// reports a failure, yet push recommendations are still parsed and
						// delivered.
						JSONObject result = obj.result;
						session = result.getString(SESSION);
						String items = result.getString(ITEMS);
						List<SearchItem> searchList = JSON.parseArray(items, SearchItem.class);
						if(searchList != null)
						{
							callSuccess(searchList, search);
						}
						else
						{
							callFail(0, "解析错误");
						}
						String push = result.getString(PUSH);
						List<SearchItem> recommendList = JSON.parseArray(push, SearchItem.class);
						if(recommendList != null)
						{
							callRecommend(recommendList, search);
						}
					}
					else
					{
						callFail(obj.getErrorCode(), obj.getErrorMsg());
					}
				}
			}
		}
	}
	
	/**
	 * The int passed back is SEARCH_NORMAL, SEARCH_REFRESH or SEARCH_MORE, naming the request kind
	 * that produced the result.
	 */
	public static interface SearchCallback
	{
		public void onSearchSuccess(List<SearchItem> searchList, int search);
		public void onSearchFail(int errorCode, String errorMsg);
		public void onRecommend(List<SearchItem> searchList, int search);
	}

	public int getLastSearch() 
	{
		return lastSearch;
	}
	
	public void startAutoLoad()
	{
		// getAndSet lets only the call that switches the flag on create a timer, so repeated calls
		// never stack timers.
		if(!isAutoLoad.getAndSet(true))
		{
			timer = new Timer(true);
			timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// Re-checked because a run that is already due can start after stopAutoLoad
					// has cleared the flag.
					if(isAutoLoad.get())
					{
						searchRefresh();
					}
				}
			};
			timer.schedule(timerTask, AUTO_REFRESH_TIME_SPACE, AUTO_REFRESH_TIME_SPACE);
		}
	}
	
	public void stopAutoLoad()
	{
		// Only the call that turns the flag off cancels anything. A cancelled Timer cannot be
		// reused, so the next startAutoLoad builds a fresh one.
		if(isAutoLoad.getAndSet(false))
		{
			if(timer != null)
			{
				timer.cancel();
				timer = null;
			}
			if(timerTask != null)
			{
				timerTask.cancel();
				timerTask = null;
			}
		}
	}
}
