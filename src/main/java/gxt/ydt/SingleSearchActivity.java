/*
 * Single-list version of the site search. Keywords are collected into one grid of at most 50
 * unique entries, and tapping an entry removes it. onKeywordSubmit expands a keyword into child
 * locations through onSearchSubmit and then refreshes the grid once. The menu key opens a
 * drop-down list anchored to a view, and a help overlay is shown on creation unless
 * Settings.config.helpShown is set.
 */
package gxt.ydt;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.cyderia.cet.FmpClientC;

import java.util.ArrayList;

import phb.app.Settings;
import nortador.ui.YxdHelpView;
import nortador.ui.ex.YxdDownListDialog;

public final class SingleSearchActivity extends CustomSearch implements AdapterView.OnItemClickListener
{
	
	/**
	 * Shows the help overlay only while Settings.config.helpShown is false. The overlay points at
	 * the same view id that anchors the drop-down list and receives help clicks.
	 */
	public static void showHelp(Activity activity)
	{
		if(!Settings.config.helpShown)
		{
			YxdHelpView.Builder builder = new YxdHelpView.Builder(activity);
			builder.addItem(activity.findViewById(2131427336), 0, 0, 1, 4, -25, -25, 2130837652);
			builder.setOnClick(new HelpDismissListener()).create().show();
		}
	}
    
	 int siteId;
	 ArrayList siteList;
	 ArrayAdapter siteAdapter;
	 EditText keywordEdit;
	 CheckBox ignoreCheck;
	
	/**
	 * A menu key press is consumed to open the drop-down list and is not passed on. The menu
	 * key-up and every other key go to the normal dispatch.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_DOWN )
		{
			showDownList();
			handled = true;
		}
		if (!handled)
			handled = super.dispatchKeyEvent(event);
		return handled;
	}
	
	final void showDownList()
	{
		// The list is anchored to the view that also receives help clicks; item choices go to
		// DownListListener.
		YxdDownListDialog dialog = new YxdDownListDialog(this);
		DownListListener listener = new DownListListener(this);
		dialog.showList
		(
			findViewById(2131427336),
			2130903059, 2130903058,
			listener,null
		);
	}
    
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        siteList.remove(position);
        siteAdapter.notifyDataSetChanged();
    }

	@Override
	protected final void onKeywordSubmit(String keyword)
	{
		if (keyword.length() > 0)
		{
			// There is only one list, so the adapter is refreshed after the children are added.
			// Children that onSearchSubmit refuses are skipped.
			String[] items = FmpClientC.LocGetChildren(keyword);
		    
			for (String i : items)
				onSearchSubmit(i, false);
			siteAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected final boolean onSearchSubmit(String keyword, boolean autoClear)
	{
		boolean success = false;
		
		// Refuses empty keywords, duplicates, and any entry once the list holds 50. autoClear only
		// decides whether the grid refreshes at once.
		if (keyword.length() > 0
				&& siteList.size() < 50
				&& siteList.indexOf(keyword) < 0 )
		{
				siteList.add(keyword);
				if(autoClear) {
					siteAdapter.notifyDataSetChanged();
				}
				success = true;
		}
		
		return success;
	}

	@Override
	public final int getContentView()
	{
		return 2130903151;
	}
    
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		
		// Taken from the "site" extra; the intent must carry extras.
		siteId = extras.getInt("site");
		
		siteList = new ArrayList();
		siteAdapter = new ArrayAdapter(this, 2130903142, siteList);
		
		keywordEdit = (EditText) findViewById(R.id.keywordEdit);
		ignoreCheck = (CheckBox) findViewById(R.id.ignoreCheck);


		GridView siteGrid = (GridView) findViewById(R.id.siteGrid);
		siteGrid.setAdapter(siteAdapter);
		siteGrid.setOnItemClickListener(this);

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

		Button clear = (Button) findViewById(R.id.clear);
		clear.setOnClickListener(new ClearListener(this, (byte) 0));
		
		// reset
		Button reset = (Button) findViewById(R.id.reset);
		reset.setOnClickListener(new ResetListener(this, (byte) 0));
		
		// submit
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new SubmitListener(this));
		
		findViewById(2131427336).setOnClickListener(new HelpClickListener(this));
		
		// Called last, after the layout and its views exist, because the help overlay looks up its
		// target view.
		showHelp(this);

	}

	@Override
	protected final void onPause()
	{
		super.onPause();
	}

}
