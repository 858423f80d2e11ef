/*
 * A drop-down popup for choosing up to eight origin or destination regions. It browses a region
 * tree fetched from MpcService one level at a time: the lower grid lists the children of
 * currentId, headed by a synthetic "all of" entry. Picking the "all of" entry or a county adds it
 * to selectedList, while picking any other region moves down into it. A back link moves up through
 * LocationUtils.getParentLoc. A history grid holds recent picks, loaded from and saved to LastData
 * for the direction set by setLocation, which should be called before showing the window. A new
 * pick is blocked if a chosen region already covers it, and a pick removes chosen regions it
 * covers.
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
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import phb.cet.ydt.data.LastData;
import phb.cet.ydt.data.LocationItem;
import phb.cet.ydt.utils.LocationUtils;
import phb.cet.ydt.utils.MpUtil;
import phb.cet.ydt.utils.MpcService;
import phb.cet.ydt.utils.ViewUtils;

/**
 * 选择地点窗口。
 */
public class SelectLocationWindow extends PopupWindow implements View.OnClickListener{
	/** 位置----出发地 */
	public static final int LOCATION_FROM = 1;
	/** 位置----目的地 */
	public static final int LOCATION_TO = 2;
	
	/** 位置类型 */
	private int location;
	/** 已选择位置 */
	private List<Integer> selectedList=new ArrayList<Integer>();
	/** 选择历史 */
	private List<Integer> historyList=new ArrayList<Integer>();
	/** 可选择位置 */
	private List<LocationItem> canSelectList = new ArrayList<LocationItem>();
	/** 当前位置 */
	private int currentId=0;
	/** 选择完成监听器 */
	private OnSelectedFinishListener onSelectedFinishListener;
	
	/**
	 * Kept for inflating views, showing toasts and reading screen size and dimensions in show.
	 */
	private Context context;
	
	private TextView selectedTipView;
	private TextView canSelectTipView;
	private TextView canSelectBackView;
	private ScrollGridView selectedView;
	private SelectedLocationAdapter selectedAdapter;
	private TextView clearView;
	private ScrollGridView historyView;
	private HistoryLocationAdapter historyAdapter;
	private GridView canSelectView;
	private CanSelectLocationAdapter canSelectAdapter;
	
	public SelectLocationWindow(Context context) {
		this.context=context;
		setWidth(LayoutParams.MATCH_PARENT);
		
		View view = LayoutInflater.from(context).inflate(R.layout.layout_select_location, null);
		
		//显示已选择
		selectedTipView = (TextView)view.findViewById(R.id.selected_tip_view);
		//请选择...
		canSelectTipView = (TextView)view.findViewById(R.id.can_select_tip_view);
		//返回
		canSelectBackView = (TextView)view.findViewById(R.id.can_select_back_view);
		// The back link is shown only below the top level; updateLocation toggles it.
		canSelectBackView.setOnClickListener(this);
		
		//已选择位置
		selectedView = (ScrollGridView)view.findViewById(R.id.selected_view);
		selectedAdapter = new SelectedLocationAdapter(context, selectedList);
		selectedView.setAdapter(selectedAdapter);
		selectedView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//删除
			    selectedList.remove(position);
			    selectedAdapter.notifyDataSetChanged();
			    
			    clearView.setVisibility(selectedList.size()==0?View.GONE:View.VISIBLE);
			}
		}); 
		
		//清空已选择
		clearView = (TextView)view.findViewById(R.id.clear_view);
		clearView.setOnClickListener(this);
		
		//历史选择
		historyView = (ScrollGridView)view.findViewById(R.id.selected_history_view);
		historyAdapter = new HistoryLocationAdapter(context, historyList);
		historyView.setAdapter(historyAdapter);
		historyView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The eight-entry cap also applies to picks from history.
				if(selectedList.size()>=8){
					toast("最多选择8个");
					return;
				}
				// Moves the tapped entry to the front of history and saves it before the checks
				// below run, so a tap that is later rejected still counts as recent use.
				int selectId = historyList.remove(position);
				historyList.add(0, selectId);
				historyAdapter.notifyDataSetChanged();
				
				if(location == LOCATION_FROM){
					LastData.saveSelectedFromLocation(selectId);
				}else{
					LastData.saveSelectedToLocation(selectId);
				}
				
				//全国
				if(selectId == 0){
					selectedList.clear();
					
					selectedAdapter.notifyDataSetChanged();
					
					clearView.setVisibility(selectedList.size()==0?View.GONE:View.VISIBLE);
					return;
				}
				
				//判断已存在
				Iterator<Integer> iterator = selectedList.iterator();
				while(iterator.hasNext()){
					int temp = iterator.next();
					if(selectId == temp){
						toast(MpcService.locIdToName2(selectId)+"已经存在");
						return;
					}
					if(isContains(temp, selectId)){
						toast("【"+MpcService.locIdToName2(temp)+"】已经包括【"+MpcService.locIdToName2(selectId)+"】");
						return;
					}
					//移除被新位置包括的已选位置
					if(isContains(selectId, temp)){
						iterator.remove();
					}
				}
				
				// Newest pick goes first.
				selectedList.add(0, selectId);
				selectedAdapter.notifyDataSetChanged();
				
				clearView.setVisibility(selectedList.size()==0?View.GONE:View.VISIBLE);
			}
		});
		
		//可选择位置
		canSelectView = (GridView)view.findViewById(R.id.can_select_view);
		canSelectAdapter = new CanSelectLocationAdapter(context, canSelectList);
		canSelectView.setAdapter(canSelectAdapter);
		canSelectView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(selectedList.size()>=8){
					toast("最多选择8个");
					return;
				}
				// Position 0 is always the synthetic "all of current region" entry built in
				// updateLocation; its id is currentId.
				int itemId = canSelectList.get(position).id;
				//位置 0 显示【全XXX】，处理方案为选择
				if(position == 0 || LocationUtils.isCounty(itemId)){
					//全国
					if(itemId == 0){
						selectedList.clear();
						
						selectedAdapter.notifyDataSetChanged();
						
						clearView.setVisibility(selectedList.size()==0?View.GONE:View.VISIBLE);
						return;
					}
					
					//判断已存在
					Iterator<Integer> iterator = selectedList.iterator();
					while(iterator.hasNext()){
						int temp = iterator.next();
						if(itemId == temp){
							toast(MpcService.locIdToName2(itemId)+"已经存在");
							return;
						}
						if(isContains(temp, itemId)){
							toast("【"+MpcService.locIdToName2(temp)+"】已经包括【"+MpcService.locIdToName2(itemId)+"】");
							return;
						}
						//移除被新位置包括的已选位置
						if(isContains(itemId, temp)){
							iterator.remove();
						}
					}
					
					selectedList.add(0, itemId);
					selectedAdapter.notifyDataSetChanged();
					
					clearView.setVisibility(selectedList.size()==0?View.GONE:View.VISIBLE);
					
					// History is saved only after the pick passes the checks above.
					if(location == LOCATION_FROM){
						LastData.saveSelectedFromLocation(itemId);
					}else{
						LastData.saveSelectedToLocation(itemId);
					}
					
					// History is not checked for duplicates. If the list has reached eight after
					// the insert, the last (oldest) entry is dropped.
					historyList.add(0, itemId);
					if(historyList.size()>=8){
						historyList.remove(historyList.size()-1);
					}
					historyAdapter.notifyDataSetChanged();
				}else{
					// Moves one level down and reloads the grid with that region's children.
					currentId = itemId;
					updateLocation();
				}
			}
		});
		
		//完成
		Button okView = (Button)view.findViewById(R.id.ok_view);
		okView.setOnClickListener(this);
		
		setContentView(view);
	}
	
	/**
	 * Copies the caller's list and resets browsing to the top level, so the window reopens at the
	 * country list.
	 */
	public void setSelectedList(List<Integer> list){
		this.selectedList.clear();
		this.selectedList.addAll(list);
		
		selectedAdapter.notifyDataSetChanged();
		
		currentId=0;
		updateLocation();
		
		clearView.setVisibility(list.size()==0?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Returns the list this window edits, so it reflects every change made since.
	 */
	public List<Integer> getSelectedList(){
		return selectedList;
	}
	
	/**
	 * Sets the labels and loads history for the given direction. Any value other than
	 * LOCATION_FROM is treated as destination.
	 */
	public void setLocation(int location){
		this.location = location;
		
		if(location == LOCATION_FROM){
			selectedTipView.setText("已选出发地");
			canSelectTipView.setText("请选出发地");
		}else{
			selectedTipView.setText("已选目的地");
			canSelectTipView.setText("请选目的地");
		}
		
		String historyStr=null;
		if(location == LOCATION_FROM){
			historyStr = LastData.getSelectedFromLocation();
		}else{
			historyStr = LastData.getSelectedToLocation();
		}
		// History is stored as space-separated ids. Tokens that do not parse are skipped, so "3 15
		// x" yields 3 and 15. Entries are appended to what historyList already holds.
		String[] temp = historyStr.split(" ");
		for(String str:temp){
			try{
				historyList.add(Integer.parseInt(str));
			}catch (Exception e) {
			}
		}
		historyAdapter.notifyDataSetChanged();
	}
	
	public void show(View view){
		// Sets the height only on the first call, to the screen height minus the anchor's y
		// position minus one line width. The grid is filled lazily if it is still empty.
		if(getHeight()==0){
			int[] location = new int[2];
			view.getLocationInWindow(location);
			final int[] sizes = ViewUtils.getScreenSize(context);
			setHeight(sizes[1] - 
					location[1] - 
					context.getResources().getDimensionPixelSize(R.dimen.line_width));
		}
		
		if(canSelectList.size()==0){
			updateLocation();
		}
		
		showAsDropDown(view);
	}
	
	/**
	 * 加载当前位置下的可选择位置
	 */
	private void updateLocation(){
		// The grid is cleared first, so if the service returns no items it stays empty and the
		// method returns early.
		canSelectList.clear();
		canSelectAdapter.notifyDataSetChanged();
		
		String resultStr = MpcService.getLoc(currentId);
		String itemsStr = MpUtil.getStringFromJson(resultStr, "items");
		
		if(itemsStr==null || "".equals(itemsStr)){
			return;
		}
		
		List<LocationItem> locList = JSON.parseArray(itemsStr,LocationItem.class);
		
		//加入【全XXX】项
		LocationItem item = new LocationItem();
		item.id = currentId;
		item.name = currentId==0?"全国":"全"+MpcService.locIdToName2(currentId);
		canSelectList.add(item);
		canSelectList.addAll(locList);
		
		canSelectAdapter.notifyDataSetChanged();
		
		// At the top level the back link is hidden and disabled, since there is no parent to go
		// back to.
		canSelectBackView.setVisibility(currentId==0?View.GONE:View.VISIBLE);
		canSelectBackView.setEnabled(currentId==0?false:true);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.clear_view){
			selectedList.clear();
			selectedAdapter.notifyDataSetChanged();
			clearView.setVisibility(View.GONE);
		}else if(v.getId() == R.id.can_select_back_view){
			// Goes up one level; the check keeps the top level from asking for a parent of 0.
			if(currentId!=0){
				currentId = LocationUtils.getParentLoc(currentId);
				updateLocation();
			}
		}else if(v.getId() == R.id.ok_view){
			if(onSelectedFinishListener!=null){
				onSelectedFinishListener.onSelectedFinish();
			}
			dismiss();
		}
	}
	
	/**
	 * 判断parent包括 child。
	 * @param parent
	 * @param child
	 * @return
	 */
	private boolean isContains(int parent,int child){
		int parent2 = LocationUtils.getParentLoc(child);
		if(parent2 == parent){
			return true;
		}
		
		parent2 = LocationUtils.getParentLoc(parent2);
		if(parent2 == parent){
			return true;
		}
		
		return false;
	}
	
	private void toast(String msg){
		Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
	}
	
	public int getLocation(){
		return location;
	}

	public void setOnSelectedFinishListener(OnSelectedFinishListener onSelectedFinishListener) {
		this.onSelectedFinishListener = onSelectedFinishListener;
	}
	
	/**
	 * Shows chosen region ids by name, as white text on a grey cell with the delete marker
	 * visible.
	 */
	public class SelectedLocationAdapter extends UIAdapter<Integer>{
		public SelectedLocationAdapter(Context context, List<Integer> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getLayout() {
			return R.layout.item_select;
		}

		@Override
		protected void initView(ViewHolder holder, int position, Integer data) {
			holder.getConvertView().setBackgroundColor(Color.parseColor("#9c9c9c"));
			
			TextView contentView = (TextView)holder.getView(R.id.item_select_content);
			contentView.setText(MpcService.locIdToName2(data));
			contentView.setTextColor(Color.WHITE);
			holder.getView(R.id.item_select_delete).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows each child region by the name from the service, or the synthetic "all of" name.
	 */
	public class CanSelectLocationAdapter extends UIAdapter<LocationItem>{
		
		public CanSelectLocationAdapter(Context context, List<LocationItem> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getLayout() {
			return R.layout.item_select;
		}

		@Override
		protected void initView(ViewHolder holder, int position, LocationItem data) {
			holder.getConvertView().setBackgroundResource(R.drawable.message_can_selected_item_background);
			
			TextView contentView = (TextView)holder.getView(R.id.item_select_content);
			contentView.setText(data.name);
		}
		
	}
	
	/**
	 * Shows history ids by name as white text on a coloured label, so history cells look different
	 * from the browse grid.
	 */
	public class HistoryLocationAdapter extends UIAdapter<Integer>{

		public HistoryLocationAdapter(Context context, List<Integer> dataList) {
			super(context, dataList);
		}

		@Override
		protected int getLayout() {
			return R.layout.item_select;
		}

		@Override
		protected void initView(ViewHolder holder, int position, Integer data) {
			holder.getConvertView().setBackgroundResource(R.drawable.message_can_selected_item_background);
			
			TextView contentView = (TextView)holder.getView(R.id.item_select_content);
			contentView.setBackgroundColor(Color.parseColor("#00829a"));
			contentView.setTextColor(Color.WHITE);
			contentView.setText(MpcService.locIdToName2(data));
		}
	}
}
