/*
 * Search screen that builds up site keywords in two lists: a grid of sites and a list of history
 * entries. historyModeToggle decides which list new entries go into. Keywords arrive through
 * onKeywordSubmit, which expands a keyword into its child locations, or directly through
 * onSearchSubmit. The two lists together hold at most 50 entries, and no keyword may appear in
 * either list twice. Buttons, keypad keys and grid clicks are each handled by a listener object
 * that is given this activity.
 */
package gxt.ydt;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.cyderia.cet.FmpClientC;

import java.util.ArrayList;

public final class SearchActivity extends CustomSearch
{
	/**
	 * Backing lists of siteAdapter and historyAdapter; changes to them show on screen only after
	 * notifyDataSetChanged is called on the matching adapter.
	 */
	ArrayList siteList;
	ArrayList historyList;
	ArrayAdapter siteAdapter;
	ArrayAdapter historyAdapter;

	ToggleButton historyToggle;
	Button siteButton;
	ToggleButton siteToggle;

	EditText keywordEdit;
	ToggleButton historyModeToggle;
	CheckBox ignoreCheck;

	public final void setSiteName(String siteName)
	{
		siteButton.setText(siteName);
		historyToggle.setChecked(false);
	}

	@Override
	public final int getContentView()
	{
		return 2130903150;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Bundle extras = this.getIntent().getExtras();
		
		historyToggle = (ToggleButton) findViewById(R.id.historyToggle);
		historyToggle.setOnClickListener(new ToggleClickListener(this, (byte) 0));
		
		siteButton = (Button) findViewById(R.id.siteButton);

		siteToggle = (ToggleButton) findViewById(R.id.siteToggle);
		

		keywordEdit = (EditText) findViewById(R.id.keywordEdit);
		ignoreCheck = (CheckBox) findViewById(R.id.ignoreCheck);

		siteList = new ArrayList();
		siteAdapter = new ArrayAdapter(this, 2130903142, siteList);
		historyList = new ArrayList();
		
		historyAdapter = new ArrayAdapter(this, 2130903143, historyList);
		
		// The intent must carry extras; "site" gives the id whose name siteButton shows first.
		int site = extras.getInt("site");
		siteButton.setText(FmpClientC.MsgSiteIdToName(site));
		siteButton.setOnClickListener(new SiteSearchClickListener(this));

		GridView siteGrid = (GridView) findViewById(R.id.siteGrid);
		siteGrid.setAdapter(siteAdapter);
		siteGrid.setOnItemClickListener(new GridItemClickListener(this, (byte) 0));
		ListView historyGrid = (ListView) findViewById(R.id.historyGrid);
		historyGrid.setAdapter(historyAdapter);
		historyGrid.setOnItemClickListener(new ListItemClickListener(this, (byte) 0));
		historyModeToggle = (ToggleButton) findViewById(R.id.historyModeToggle);
		
		Button clear = (Button) findViewById(R.id.clear);
		clear.setOnClickListener(new ClearClickListener(this, (byte) 0));

		KeypadClickListener keypadClick = new KeypadClickListener(this);
		keypadButton1 = (Button) findViewById(2131427720);
		keypadButton1.setOnClickListener(keypadClick);
		keypadButton2 = (Button) findViewById(2131427721);
		keypadButton2.setOnClickListener(keypadClick);
		keypadButton3 = (Button) findViewById(2131427722);
		keypadButton3.setOnClickListener(keypadClick);
		
		findViewById(R.id.change0).setOnClickListener(new ChangeClickListener(this));
		findViewById(R.id.change1).setOnClickListener(new ChangeClickListener(this));
		findViewById(R.id.change2).setOnClickListener(new ChangeClickListener(this));
		findViewById(R.id.change3).setOnClickListener(new ChangeClickListener(this));
       
		findViewById(R.id.goods_button).setOnClickListener(new UnitClickListener(this, "cargo", 2131165218, 3));
		findViewById(R.id.car_button).setOnClickListener(new UnitClickListener(this, "car", 2131165219, 2));
		
		// reset
		Button reset = (Button) findViewById(R.id.reset);
		reset.setOnClickListener(new SearchResetClickListener(this, (byte) 0));
		
		// submit
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new SubmitListener(this));
	}

	@Override
	protected final void onKeywordSubmit(String keyword)
	{
		if (keyword.length() > 0)
		{
			// Each child location goes to onSearchSubmit with autoClear false, so no single add
			// refreshes the view. The adapter for the current mode is refreshed once after the
			// loop. Children refused as duplicates or over the limit are skipped silently.
			String[] items = FmpClientC.LocGetChildren(keyword);
		    
			for (String i : items)
				onSearchSubmit(i, false);
			if (historyModeToggle.isChecked())
				historyAdapter.notifyDataSetChanged();
			else
				siteAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected final boolean onSearchSubmit(String keyword, boolean autoClear)
	{
		boolean success = false;
		
		// Accepts a keyword only if it is non-empty, both lists together hold fewer than 50
		// entries, and it is in neither list. For example, with 49 sites and 0 history entries one
		// more is accepted and the next is refused. autoClear only decides whether the adapter is
		// refreshed at once.
		if (keyword.length() > 0
				&& siteList.size() + historyList.size() < 50
				&& siteList.indexOf(keyword) < 0
				&& historyList.indexOf(keyword) < 0 )
		{
			if (historyModeToggle.isChecked())
			{
				historyList.add(keyword);
				if(autoClear) {
					historyAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				siteList.add(keyword);
				if(autoClear) {
					siteAdapter.notifyDataSetChanged();
				}
			}
			success = true;
		}
		
		return success;
	}

	
	@Override
	protected final void onPause()
	{
		super.onPause();
	}
}
