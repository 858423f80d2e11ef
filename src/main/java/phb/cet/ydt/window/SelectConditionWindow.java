/*
 * A drop-down popup for choosing up to eight filter conditions from three tabs: goods, vehicle
 * type and vehicle length. Tapping a tab loads that tab's options into the lower grid through
 * loadCondition, and tapping an option adds it to the front of selectedList, shown in the upper
 * grid. Tapping a chosen entry removes it, and the clear link empties the list. The clear link is
 * shown only while the list is non-empty. On the goods tab the last option is a custom entry,
 * which calls onSelectedDefine instead of being added. The OK button calls onSelectedFinish, and
 * the caller reads the result through getSelectedList.
 */
package phb.cet.ydt.window;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phb.cet.ydt.data.OptionData;
import phb.cet.ydt.utils.ViewUtils;

/**
 * 选择条件窗口。
 */
public class SelectConditionWindow extends PopupWindow implements View.OnClickListener{
	/** 选择完成监听器 */
	private OnSelectedFinishListener onSelectedFinishListener;
	/** 已选择条件 */
	private List<String> selectedList=new ArrayList<String>();
	/** 备份列表 */
	private List<String> backupsList=new ArrayList<String>();
	/** 可选择条件 */
	private List<String> canSelectList = new ArrayList<String>();
	
	/**
	 * Kept for inflating views, showing toasts and reading screen size and dimensions in show.
	 */
	private Context context;
	
	private ScrollGridView selectedView;
	private SelectedConditionAdapter selectedAdapter;
	private TextView clearView;
	private GridView canSelectView;
	private CanSelectConditionAdapter canSelectAdapter;
	
	private TextView goodTitleView;
	private View goodLineView;
	
	private TextView carNameTitleView;
	private View carNameLineView;
	
	private TextView carlenTitleView;
	private View carlenLineView;
	
	/**
	 * The item listeners below use clearView before it is assigned further down, which works
	 * because they only run on taps after construction has finished.
	 */
	public SelectConditionWindow(final Context context) {
		this.context=context;
		setWidth(LayoutParams.MATCH_PARENT);
		
		View view = LayoutInflater.from(context).inflate(R.layout.layout_select_condition, null);
		
		//已选择条件
		selectedView = (ScrollGridView)view.findViewById(R.id.selected_view);
		selectedAdapter = new SelectedConditionAdapter(context, selectedList);
		selectedView.setAdapter(selectedAdapter);
		selectedView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//删除
			    selectedList.remove(position);
			    selectedAdapter.notifyDataSetChanged();
			    
			    // The clear link is hidden once the last entry is removed.
			    clearView.setVisibility(selectedList.size()==0?View.GONE:View.VISIBLE);
			}
		}); 
		
		//清空已选择
		clearView = (TextView)view.findViewById(R.id.clear_view);
		clearView.setOnClickListener(this);
		
		//可选择项目
		canSelectView = (GridView)view.findViewById(R.id.can_select_view);
		canSelectAdapter = new CanSelectConditionAdapter(context, canSelectList);
		canSelectView.setAdapter(canSelectAdapter);
		canSelectView.scrollTo(0, 0);
		canSelectView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When the adapter allows a custom entry, the last option is that entry rather
				// than a real condition.
				if(canSelectAdapter.isCanDefine() && position == canSelectList.size()-1){
					//自定义
					if(onSelectedFinishListener!=null){
						onSelectedFinishListener.onSelectedDefine();
					}
					// The window closes so the listener can open its own custom-input screen.
					dismiss();
				}else{
					// At most eight conditions are allowed; a ninth tap only shows a toast.
					if(selectedList.size()>=8){
						toast("最多选8个条件");
						return;
					}
					//判断已存在
					String condition = canSelectList.get(position);
					// A condition already chosen is ignored without any message.
					for(String temp:selectedList){
						if(condition.equals(temp)){
							return;
						}
					}
					
					// New conditions go to index 0, so the most recent choice is shown first.
					selectedList.add(0, condition);
					selectedAdapter.notifyDataSetChanged();
					
					clearView.setVisibility(selectedList.size()==0?View.GONE:View.VISIBLE);
				}
			}
		});
		
		//物品
		goodTitleView = (TextView)view.findViewById(R.id.good_view);
		goodTitleView.setOnClickListener(this);
		
		goodLineView = view.findViewById(R.id.good_line_view);
		
		//车型
		carNameTitleView = (TextView)view.findViewById(R.id.carname_view);
		carNameTitleView.setOnClickListener(this);
		
		carNameLineView = view.findViewById(R.id.carname_line_view);
		
		//车长
		carlenTitleView = (TextView)view.findViewById(R.id.carlen_view);
		carlenTitleView.setOnClickListener(this);
		
		carlenLineView = view.findViewById(R.id.carlen_line_view);
		
		// Sets the goods tab as the starting tab, which fills the lower grid before the window is
		// first shown.
		selectTitle(goodTitleView);
		
		//完成
		Button okView = (Button)view.findViewById(R.id.ok_view);
		okView.setOnClickListener(this);
		
		setContentView(view);
	}

	/**
	 * Copies the caller's list into the window's own lists rather than keeping the caller's list,
	 * so later taps do not change the list that was passed in.
	 */
	public void setSelectedList(List<String> list){
		this.selectedList.clear();
		this.selectedList.addAll(list);
		
		backupsList.clear();
		backupsList.addAll(list);
		
		selectedAdapter.notifyDataSetChanged();
		
		clearView.setVisibility(list.size()==0?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Returns the list this window edits, so it reflects every add, remove and clear made since.
	 */
	public List<String> getSelectedList(){
		return selectedList;
	}
	
	/**
	 * Sets the height only on the first call, so the popup fills the space from the anchor's top
	 * down to the bottom of the screen, less one line width. For example, a screen height of 1920,
	 * an anchor at y 300 and a line width of 2 give a height of 1618.
	 */
	public void show(View view){
		if(getHeight()==0){
			int[] location = new int[2];
			view.getLocationInWindow(location);
			final int[] sizes = ViewUtils.getScreenSize(context);
			setHeight(sizes[1] - 
					location[1] - 
					context.getResources().getDimensionPixelSize(R.dimen.line_width));
		}
		
		showAsDropDown(view);
	}
	
	/**
	 * 切换顶部标题栏
	 */
	private void selectTitle(View view){
		// The active tab is marked selected and its divider view is hidden, while the other two
		// tabs show their dividers. Only the goods tab enables the trailing custom entry.
		if(view.getId() == R.id.good_view){
			goodLineView.setVisibility(View.GONE);
			carNameLineView.setVisibility(View.VISIBLE);
			carlenLineView.setVisibility(View.VISIBLE);
			
			goodTitleView.setSelected(true);
			carNameTitleView.setSelected(false);
			carlenTitleView.setSelected(false);
			
			loadCondition(OptionData.getGoods());
			canSelectAdapter.setCanDefine(true);
		}else if(view.getId() == R.id.carname_view){
			goodLineView.setVisibility(View.VISIBLE);
			carNameLineView.setVisibility(View.GONE);
			carlenLineView.setVisibility(View.VISIBLE);
			
			goodTitleView.setSelected(false);
			carNameTitleView.setSelected(true);
			carlenTitleView.setSelected(false);
			
			loadCondition(OptionData.getCarName());
			canSelectAdapter.setCanDefine(false);
		}else if(view.getId() == R.id.carlen_view){
			goodLineView.setVisibility(View.VISIBLE);
			carNameLineView.setVisibility(View.VISIBLE);
			carlenLineView.setVisibility(View.GONE);
			
			goodTitleView.setSelected(false);
			carNameTitleView.setSelected(false);
			carlenTitleView.setSelected(true);
			
			loadCondition(OptionData.getLen());
			canSelectAdapter.setCanDefine(false);
		}
	}
	
	/**
	 * 加载选项内容
	 * 
	 * @param array
	 */
	private void loadCondition(String[] array){
		// Replaces the grid's options in place, because the adapter was built with this same list
		// object.
		canSelectList.clear();
		canSelectList.addAll(Arrays.asList(array));
		canSelectAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 重新加载物品条件。
	 */
	public void reloadCondition(){
		// Puts the window back into the goods-tab state without needing a tab view, for example
		// after a custom condition has been added to the goods options.
		goodLineView.setVisibility(View.GONE);
		carNameLineView.setVisibility(View.VISIBLE);
		carlenLineView.setVisibility(View.VISIBLE);
		
		goodTitleView.setSelected(true);
		carNameTitleView.setSelected(false);
		carlenTitleView.setSelected(false);
		
		loadCondition(OptionData.getGoods());
		canSelectAdapter.setCanDefine(true);
	}
	
	public void setOnSelectedFinishListener(
			OnSelectedFinishListener onSelectedFinishListener) {
		this.onSelectedFinishListener = onSelectedFinishListener;
	}

	/**
	 * Handles the clear link, the OK button and the three tab titles, all registered in the
	 * constructor.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.clear_view){
			selectedList.clear();
			selectedAdapter.notifyDataSetChanged();
			clearView.setVisibility(View.GONE);
		}else if(v.getId() == R.id.ok_view){
			if(onSelectedFinishListener!=null){
				onSelectedFinishListener.onSelectedFinish();
			}
			// The listener runs before dismiss, while selectedList still holds the final choice.
			dismiss();
		}else if(v.getId() == R.id.good_view || v.getId() == R.id.carname_view || 
				v.getId() == R.id.carlen_view){
			selectTitle(v);
		}
	}
	
	private void toast(String msg){
		Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Draws chosen conditions as white text on a grey cell with the delete marker shown, so each
	 * cell reads as removable.
	 */
	public class SelectedConditionAdapter extends UIAdapter<String>{

		public SelectedConditionAdapter(Context context, List<String> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getLayout() {
			return R.layout.item_select;
		}

		@Override
		protected void initView(ViewHolder holder, int position, String data) {
			holder.getConvertView().setBackgroundColor(Color.parseColor("#9c9c9c"));
			
			TextView contentView = (TextView)holder.getView(R.id.item_select_content);
			contentView.setText(data);
			contentView.setTextColor(Color.WHITE);
			holder.getView(R.id.item_select_delete).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Draws selectable options. The canDefine flag, set per tab, colours the last cell differently
	 * so the custom entry stands out.
	 */
	public class CanSelectConditionAdapter extends UIAdapter<String>{
		private boolean canDefine;
		
		public CanSelectConditionAdapter(Context context, List<String> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getLayout() {
			return R.layout.item_select;
		}

		@Override
		protected void initView(ViewHolder holder, int position, String data) {
			holder.getConvertView().setBackgroundResource(R.drawable.message_can_selected_item_background);
			
			TextView contentView = (TextView)holder.getView(R.id.item_select_content);
			contentView.setText(data);
			
			// Reads the adapter's own data list, so the last position matches the custom entry
			// checked in the click handler.
			if(canDefine && position == dataList.size()-1){
				contentView.setTextColor(Color.parseColor("#1e82d2"));
			}else{
				contentView.setTextColor(Color.parseColor("#9c9c9c"));
			}
		}
		
		/**
		 * 设置是可以自定义。
		 * @param canDefine
		 */
		public void setCanDefine(boolean canDefine){
			// Must be kept in step with the loaded options; the click handler uses this flag to
			// decide whether the last cell is a custom entry.
			this.canDefine = canDefine;
		}
		
		public boolean isCanDefine(){
			return canDefine;
		}
	}
	
	/**
	 * 选择监听器。
	 */
	public interface OnSelectedConditionListener{
		
		public void onSelectedCondition(List<String> list);
		
		public void onGoDefine();
	}
}
