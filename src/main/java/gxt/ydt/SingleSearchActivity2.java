/*
 * Runs a one-off search form: the user picks a start city, up to eight destination cities, an
 * information type and optional comma-separated keywords, and the chosen search is handed back to
 * the calling activity as a result. Pressing search validates the form, saves the keywords to the
 * shared SearchConfig.current, builds a SearchRecord, stores it in SearchHistory2 and then calls
 * returnResult, which finishes the activity. The history button reloads the stored records and
 * lists them; tapping one returns that record directly, and the manage dialog lets entries be
 * deleted. SearchConfig.current also seeds every field in onCreate.
 */
package gxt.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyderia.cet.FmpClientC;

import java.util.Iterator;

import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdCityMultipleSelect;
import nortador.ui.ex.YxdDownListDialog;

/** 单次搜索 */
@SuppressWarnings("deprecation")
public class SingleSearchActivity2 extends CustomActivity 
	implements
		DialogInterface.OnClickListener,
		View.OnClickListener
{
	public static String replaceLineBreaks(String s, String replacement)
	{
		// A null input yields an empty string rather than null.
		return s == null ? "" : s.replaceAll("\r\n", replacement);
	}
	Context context;
	
	EditText searchInput;
	TextView startPoint;
	TextView endPoint;
	TextView typeLabel;
	
    private int siteId;
	int selectedType;
	
	String[] typeNames = new String[] {"车源信息", "货源信息", "混合信息"};
	String[] typeShortNames = new String[] {"车源", "货源", "混合"};

    
	/**
	 * Joins parts with CRLF, with no separator before the first part: {"A","B"} gives "A\r\nB". A
	 * null or empty array gives "".
	 */
	private static String joinLines(String[] cargos)
	{
		if (cargos == null || cargos.length == 0)
			return "";
		StringBuilder sb = new StringBuilder(256);
		boolean first = false;
		for(String s : cargos)
		{
			if (first)
				sb.append("\r\n");
			else
				first = true;
			sb.append(s);
		}
		return sb.toString();
	}

	static void showHistoryManageDialog(SingleSearchActivity2 activity, SearchHistory2 history)
	{
		String[] labels = history.getLabels();
		// The same checked array is passed both to the dialog and to HistoryDeleteListener, which
		// receives the selection state through it.
		boolean[] checked = new boolean[labels.length];
		new YxdAlertDialog.Builder(activity.context)
		.setTitle("历史")
		.setMultiChoiceItems(labels, checked, null)
		.setNegativeButton("取消", null)
		.setNeutralButton("删除", new HistoryDeleteListener(activity, checked, history))
		.setItemSingleLine(false)
		.show();
	}

	private void returnResult(SearchRecord rec)
	{
		// Invalid records are ignored without any message, so the activity simply stays open.
		if (rec==null||rec.start == 0 || TextUtils.isEmpty(rec.end)) {
			return;
		}
		Bundle b=new Bundle();
		b.putInt("start",rec.start);
		b.putString("end",rec.end);
		b.putInt("type",rec.type);
		b.putString("andkeys",rec.andKeys);
		// The launching intent is reused, so any extras it already carried (such as "site") go
		// back with the result; -1 is Activity.RESULT_OK.
		Intent intent=getIntent();
		intent.putExtras(b);
		setResult(-1,intent);
		finish();
	}
	
	final void showTypeDownList()
	{
		new YxdDownListDialog(this).showList(findViewById(R.id.mainsearch_btntypedn),
			R.layout.v2_win_downlist, 
			R.layout.v2_win_downlist_item, 
			new DropDownItemListener(this), 
			null);
	}
	
	final void moveCursorToEnd()
	{
		if (searchInput != null && searchInput.getText().length() > 0)
			searchInput.setSelection(searchInput.getText().length());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so a single press of the menu key opens the list once
		// rather than on both down and up.
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
			showTypeDownList();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public int getContentView() {
		return R.layout.v2_window_search;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// which is used as an index into history.records, so the labels shown must be in the same
		// order as the records loaded for this dialog.
		returnResult((SearchRecord)history.records.get(which));
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()) 
		{
			case R.id.mainsearch_btnstart: {
				TextView tv = startPoint;
				CitySelectDialog d = new CitySelectDialog(this, tv.getText().toString(),
					false,
					new TextFieldUpdateListener(this, tv));
				d.show();
				
				break;
			}
			case R.id.mainsearch_btnend: {
				TextView tv = endPoint;
				YxdCityMultipleSelect d = new YxdCityMultipleSelect(this,
						tv.getText().toString(),
						new CitySelectListener(this));
				// 限制到达地最多8个
				d.setMaxSelected(8);
				d.show();
				break;
			}
			case R.id.mainsearch_btntype: {
				showSelDialog("信息类型", typeNames, new SearchTypeListener(this));
				break;
			}
			case R.id.mainsearch_btnhistory: {
				// The history is reloaded from storage each time, so the list reflects saves made
				// by earlier searches.
				history.load(this);
				if (history.records.size() == 0)
					showHint("还没有历史记录");
				else
				{	
					new YxdAlertDialog.Builder(this)
					.setTitle("历史")
					.setItems(history.getLabels(), this)
					.setNegativeButton("取消", null)
					.setNeutralButton("管理", new HistoryManageListener(this))
					.setItemSingleLine(false)
					.show();
				}
				break;
			}
			case R.id.mainsearch_btnsearch: {
				if (startPoint.getText().length() == 0) {
					showHint("请选择起点");
					break;
				}
				if (endPoint.getText().length() == 0) {
					showHint("请选择到达地点");
					break;
				}
				String[] andKeyParts = null;
				if (searchInput.getText().length() > 0)
				{
					// Parts are not trimmed: "a, b" yields "a" and " b".
					String[] an = searchInput.getText().toString().split(",");
					andKeyParts = an; 
				}
				// The raw keyword text is saved before the end point is checked, even though the
				// record may still be rejected by returnResult.
				phb.config.SearchConfig.current.andKeys = searchInput.getText().toString();
				phb.config.SearchConfig.current.save();
				
				String andKeys = joinLines(andKeyParts);
				String end = joinLines(endPoint.getText().toString().split(","));
				
				SearchRecord rec = new SearchRecord(this);
				rec.start = FmpClientC.MsgSiteNameToId(startPoint.getText().toString());
				rec.end = end;
				rec.type = selectedType;
				rec.andKeys = andKeys;
				// The history is reloaded just before the duplicate check so the check and the
				// insert act on the current stored list.
				history.load(this);
				// 新记录插到最前，已存在的不重复添加，最多保留20条
				boolean exists = false;
				Iterator iterator = history.records.iterator();
				while (iterator.hasNext())
				{
					if (((SearchRecord) iterator.next()).equals(rec))
					{
						exists = true;
						break;
					}
				}
				if (!exists)
				{
					history.records.add(0, rec);
					// Removing index 20 until at most 20 remain keeps the newest 20 entries,
					// because new records go in at index 0.
					while (history.records.size() > 20)
						history.records.remove(20);
				}
				history.save(this);
				// An identical existing record is not moved to the front, but the search is still
				// returned.
				returnResult(rec);
				break;
			}
			default:
				break;
		}		
	}
	
	/**
	 * The history object is created when the activity is constructed, before onCreate runs.
	 */
	SearchHistory2 history = new SearchHistory2(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// The launching intent must carry extras, or this call throws.
		siteId = (int) this.getIntent().getExtras().getInt("site");
		
		searchInput = (EditText) findViewById(R.id.mainsearch_etxtandkey);
		
		startPoint = (TextView) findViewById(R.id.mainsearch_btnstart);
		endPoint = (TextView) findViewById(R.id.mainsearch_btnend);
		typeLabel = (TextView) findViewById(R.id.mainsearch_btntype);
		
		startPoint.setOnClickListener(this);
		endPoint.setOnClickListener(this);
		typeLabel.setOnClickListener(this);
		findViewById(R.id.mainsearch_btnsearch).setOnClickListener(this);
		findViewById(R.id.mainsearch_btnhistory).setOnClickListener(this);
		findViewById(R.id.cargo_searchgoods).setOnClickListener(new ModeClickListener(
				this,
				this,
				"cargo",
				2131165218,
				3
		));
		findViewById(R.id.cargo_searchcars).setOnClickListener(new ModeClickListener(
				this,
				this,
				"car",
				2131165219,
				2
		));
		
		// The start point falls back to the name for the passed site id when no start city has
		// been saved.
		if (TextUtils.isEmpty(phb.config.SearchConfig.current.startCity))
			startPoint.setText(FmpClientC.MsgSiteIdToName(siteId));
		else
			startPoint.setText(phb.config.SearchConfig.current.startCity);
		if (!TextUtils.isEmpty(phb.config.SearchConfig.current.endCity))
			endPoint.setText(phb.config.SearchConfig.current.endCity);
		selectedType = phb.config.SearchConfig.current.searchType;
		// searchType must be 0, 1 or 2, or indexing typeNames throws.
		typeLabel.setText(typeNames[selectedType]);
		searchInput.setText(phb.config.SearchConfig.current.andKeys);
		
		// Places the cursor after the restored keywords so typing appends to them.
		moveCursorToEnd();
		
		findViewById(R.id.mainsearch_btntypedn).setOnClickListener(new HistoryButtonListener(this));
		
		SingleSearchActivity.showHelp(this);
	}
}
