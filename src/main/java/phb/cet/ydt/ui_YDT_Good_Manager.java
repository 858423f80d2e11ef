/*
 * Activity for editing the goods list, with two grids whose entries move between selected and
 * unselected when tapped. Removal is refused once selected has 11 or fewer entries, and adding is
 * refused at 43 or more. An AsyncTask builds both lists off the UI thread, then copies them into
 * the fields the adapters were given and refreshes both grids. saveGood writes the selection to
 * LastData as one comma-joined string and finishes with RESULT_OK.
 */
package phb.cet.ydt;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.List;

import phb.cet.ydt.data.LastData;
import phb.cet.ydt.data.OptionData;
import phb.cet.ydt.message.GoodsManagerAdapter;
import phb.cet.ydt.window.ScrollGridView;

import nortador.ui.YxdActivity;

public class ui_YDT_Good_Manager extends YxdActivity {
	// 已选择的货物
	private List<String> selectedDataList = new ArrayList<String>();
	// 未选择的货物
	private List<String> unselectedDataList = new ArrayList<String>();
	/**
	 * Built over the selected list; every change to that list is followed by notifyDataSetChanged.
	 */
	private GoodsManagerAdapter selectedAdapter;
	private GoodsManagerAdapter unselectedAdapter;
	private ScrollGridView selectedView;
	private ScrollGridView unselectedView;
	private ScrollView layoutView;
	private EditText defineView;
	/**
	 * The load started by loadData; each call replaces it.
	 */
	private AsyncTask<Void, Void, GoodsData> task;

	@Override
	public int getContentView() {
		return R.layout.ui_ydt_good_manager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selectedView = (ScrollGridView) findViewById(R.id.goods_manager_selected);
		unselectedView = (ScrollGridView) findViewById(R.id.goods_manager_unselected);
		layoutView = (ScrollView) findViewById(R.id.goods_manager_layout);
		defineView = (EditText) findViewById(R.id.goods_manager_define);

		selectedAdapter = new GoodsManagerAdapter(this, selectedDataList, true);
		selectedView.setAdapter(selectedAdapter);
		selectedView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Refused at 11 or fewer, so a list of 12 can shrink to 11 but no further.
				if (selectedDataList.size() <= 11) {
					showHint("删除货物失败,至少保留11个货物");
				} else {
					String data = selectedDataList.get(position);
					selectedDataList.remove(position);
					unselectedDataList.add(data);
					selectedAdapter.notifyDataSetChanged();
					unselectedAdapter.notifyDataSetChanged();
				}
			}
		});

		unselectedAdapter = new GoodsManagerAdapter(this, unselectedDataList, false);
		unselectedAdapter.setOnViewCreatedListener(new GoodsManagerAdapter.OnViewCreatedListener() {
			@Override
			public void onViewCreated() {
				// Also hides the wait dialog once the unselected grid starts creating views.
				hideWaitDlg();
			}
		});
		unselectedView.setAdapter(unselectedAdapter);
		unselectedView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Upper bound, shared with addDefine.
				if (selectedDataList.size() >= 43) {
					showHint("增加货物失败,选择已达到上限");
				} else {
					String data = unselectedDataList.get(position);
					unselectedDataList.remove(position);
					selectedDataList.add(data);
					selectedAdapter.notifyDataSetChanged();
					unselectedAdapter.notifyDataSetChanged();
				}
			}
		});

		// Scrolls to the top shortly after creation.
		layoutView.postDelayed(new Runnable() {
			@Override
			public void run() {
				layoutView.fullScroll(ScrollView.FOCUS_UP);
			}
		}, 50);
		this.selectedView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The wait dialog is hidden in onPostExecute, or earlier when the unselected grid
				// creates views.
				showWaitDlg("加载中");
				loadData(false);
			}
		}, 10);
	}

	public void saveGood(View view) {
		StringBuilder selectedGoodBuilder = new StringBuilder();
		for (String data : selectedDataList) {
			selectedGoodBuilder.append(data).append(",");
		}
		// Drops the trailing comma, so ["a","b"] becomes "a,b"; an empty selection saves "".
		if (selectedGoodBuilder.length() > 0) {
			selectedGoodBuilder.deleteCharAt(selectedGoodBuilder.length() - 1);
		}
		LastData.saveSelectedGoods(selectedGoodBuilder.toString());
		setResult(RESULT_OK);
		finish();
	}

	public void addDefine(View view) {
		String define = defineView.getText().toString();
		if (define.length() == 0) {
			showHint("请输入自定义货物");
		} else if (selectedDataList.contains(define)) {
			showHint("该货物已选择");
		} else if (selectedDataList.size() >= 43) {
			showHint("增加货物失败,选择已达到上限");
		} else {
			// A custom entry goes to the front. It is also removed from the unselected list, so it
			// never shows in both grids.
			selectedDataList.add(0, define);
			int index = unselectedDataList.indexOf(define);
			if (index != -1) {
				unselectedDataList.remove(index);
			}

			selectedAdapter.notifyDataSetChanged();
			unselectedAdapter.notifyDataSetChanged();

			defineView.setText("");
		}
	}

	public void loadData(final boolean isReset) {
		task = new AsyncTask<Void, Void, GoodsData>() {
			@Override
			protected GoodsData doInBackground(Void... params) {
				GoodsData goodsData = new GoodsData();
				// Local lists shadow the fields, so the background thread never touches the lists
				// the adapters show.
				List<String> selectedDataList = new ArrayList<String>();
				List<String> unselectedDataList = new ArrayList<String>();

				// Reset starts from the built-in OptionData.GOODS defaults; otherwise it starts
				// from OptionData.getGoods().
				if (isReset) {
					for (String data : OptionData.GOODS) {
						selectedDataList.add(data);
					}
				} else {
					for (String data : OptionData.getGoods()) {
						selectedDataList.add(data);
					}
				}
				// Drops the final entry of the source list from the selection.
				selectedDataList.remove(selectedDataList.size() - 1);

				// Unselected holds every FILTER_GOODS entry not already selected, in FILTER_GOODS
				// order.
				for (String data : OptionData.FILTER_GOODS) {
					if (!selectedDataList.contains(data))
						unselectedDataList.add(data);
				}

				goodsData.selectedDataList = selectedDataList;
				goodsData.unselectedDataList = unselectedDataList;

				return goodsData;
			}

			@Override
			protected void onPostExecute(GoodsData result) {
				if (result != null) {
					// Cleared and refilled in place rather than reassigned, keeping the same list
					// objects passed to the adapters.
					selectedDataList.clear();
					unselectedDataList.clear();
					selectedDataList.addAll(result.selectedDataList);
					unselectedDataList.addAll(result.unselectedDataList);
					selectedAdapter.notifyDataSetChanged();
					unselectedAdapter.notifyDataSetChanged();
				}
				// Runs even when result is null, so the wait dialog is always closed.
				hideWaitDlg();
			}
		};
		task.execute();
	}

	/**
	 * Carries both lists from the background thread to onPostExecute.
	 */
	private class GoodsData {
		private List<String> selectedDataList;
		private List<String> unselectedDataList;
	}

}
