/*
 * Base for search screens. It returns the chosen search parameters to the calling activity through
 * the launching intent and records them in a persisted history capped at ten entries. It also
 * shows that history in a multi-choice dialog for deletion. Keywords are carried as CRLF-joined
 * text in orKeys and andKeys, which joinLines builds and which MainActivity later splits back into
 * terms. Subclasses supply what happens when a keyword or a search is submitted.
 */
package gxt.ydt;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.util.ArrayList;

import nortador.ui.YxdAlertDialog;

public abstract class CustomSearch extends CustomActivity
{
	protected String orKeys = "";
	protected String andKeys = "";
	protected Button searchButton;
	protected Button historyButton;
	protected Button clearButton;

	/**
	 * MainActivity.onActivityResult reads back the keys written here, such as orkeys and andkeys.
	 * The extras go onto the intent that started this screen, and RESULT_OK tells the caller to
	 * use them.
	 */
	protected final void finishWithResult(int mode, int site, int cat,
			boolean matchFrom, String orKeys, String andKeys)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		bundle.putInt("site", site);
		bundle.putInt("cat", cat);
		bundle.putBoolean("matchfrom", matchFrom);
		bundle.putString("orkeys", orKeys);
		bundle.putString("andkeys", andKeys);
		Intent intent = getIntent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	protected final void addHistory(int mode, int site, int cat,
			boolean matchFrom, String orKeys, String andKeys)
	{
		SearchHistory history = new SearchHistory();
		history.setContext(this);
		
		HistoryEntry item = new HistoryEntry(history);
		item.mode = mode;
		item.site = site;
		item.cat = cat;
		item.matchFrom = matchFrom;
		item.orKeys = orKeys;
		item.andKeys = andKeys;
		
		// Newest entry goes first. With 10 saved entries the insert makes 11, and the loop removes
		// index 10, the oldest, before saving.
		history.entries.add(0, item);
		while (history.entries.size() > 10)
		{
			history.entries.remove(10);
		}
		history.save(this);
	}
	
	/**
	 * 显示历史记录，可勾选后删除
	 */
	static void showHistoryDialog(CustomSearch search, SearchHistory history)
	{
		String[] items = history.getItems();
		// All boxes start unchecked, and the same array object is given to both the dialog and
		// HistoryDeleteListener.
		boolean[] checked = new boolean[items.length];
		new YxdAlertDialog.Builder(search).setTitle("历史").setMultiChoiceItems(items, checked, null)
				.setNegativeButton("取消", null).setNeutralButton("删除", new HistoryDeleteListener(search, checked, history))
				.setItemSingleLine(false).show();
	}
	
	/**
	 * ArrayList list, T is String, 
	 * return String {"aa\r\nbb\r\n..."}
	 */
	protected static String joinLines(ArrayList list)
	{
		boolean first = true;
		StringBuilder sb = new StringBuilder(256);
		// Unchecked cast: a non-String element throws ClassCastException here. An empty list
		// yields an empty string.
		for (String i : (ArrayList<String>)list)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append("\r\n");
			}
			sb.append(i);
		}
		return sb.toString();
	}
	
	/**
	 * String[] items, 
	 * return String {"aa\r\nbb\r\n..."}
	 */
	protected static String joinLines(String[] items)
	{
		boolean first = true;
		StringBuilder sb = new StringBuilder(256);
		for (String i : items)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append("\r\n");
			}
			sb.append(i);
		}
		return sb.toString();
	}
	
	protected abstract void onKeywordSubmit(String keyword);
	
	protected abstract boolean onSearchSubmit(String cat, boolean matchFrom);
}
