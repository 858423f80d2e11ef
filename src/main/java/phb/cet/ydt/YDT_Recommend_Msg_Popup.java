/*
 * Shows a dialog that pages through a copied list of recommended SearchItems one at a time. For
 * each item it shows a route title, the content with its time, and a contact number fetched in the
 * background. The shared index picks the item for getTitle, updateContent and getTel. The paging
 * buttons move it and then refresh both body and title. A late network reply is dropped unless its
 * id matches the item shown now. show must run before the other methods, because it creates the
 * view and dialog they use.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskManage;

import java.util.ArrayList;
import java.util.List;

import phb.cet.ydt.data.LastData;
import phb.cet.ydt.message.SearchItem;
import phb.cet.ydt.utils.MpcService;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MRes;
import nortador.ui.YxdAlertDialog;

public class YDT_Recommend_Msg_Popup
{
	private Context context;
	private View laybubble;
	private View.OnClickListener clickListener;
	private YxdAlertDialog dialog;
	/**
	 * Position of the shown item in itemList; the paging buttons keep it between 0 and size-1.
	 */
	private int index = 0;
	private List<SearchItem> itemList;
	/**
	 * Set only after the current item's contact info loads, and cleared on every page change, so
	 * dialing uses the shown item's number.
	 */
	private MpcTask.MpcMsgItem item;

	public YDT_Recommend_Msg_Popup(Context context, List<SearchItem> it) {
		this.context = context;
		// A copy: the caller's list is changed in place before updateList is called.
		this.itemList = new ArrayList<SearchItem>(it);
	}

	public void setClickListener(View.OnClickListener l) {
		clickListener = l;
	}

	public void show() {
		laybubble = MRes.inflate(context, R.layout.ui_ydt_msg_popview, null);
		if(laybubble != null)
		{
			YxdAlertDialog.Builder pop = new YxdAlertDialog.Builder(context)
			.setView(laybubble)
			.setTitle(getTitle())
			.setClickButtonDismiss(false)
			.setPositiveButton("下一条", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// At the last item the press is ignored rather than wrapping around.
					if(index != itemList.size()-1)
					{
						index++;
						updateContent();
						YDT_Recommend_Msg_Popup.this.dialog.updateTitle(getTitle());
					}
				}
			})
			.setNeutralButton("不再显示", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saves the opt-out before closing, so the popup is marked off for later.
					LastData.savePopupRecommend(false);
					dialog.dismiss();
				}
			})
			.setNegativeButton("上一条", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(index!=0)
					{
						index--;
						updateContent();
						YDT_Recommend_Msg_Popup.this.dialog.updateTitle(getTitle());
					}
				}
			});
			dialog = pop.show();
			// Fills the body for the first item only after the dialog exists, since the detail
			// link's listener hides it.
			updateContent();
		}
	}
	
	private void updateContent()
	{
		SearchItem it = itemList.get(index);
		TextView tvMsg = (TextView)laybubble.findViewById(R.id.tvMsg);
		TextView tvTel = (TextView)laybubble.findViewById(R.id.tvTel);
		tvMsg.setText(Html.fromHtml(String.format("%s <font color='#c0c0c0'>[%s]</font>", it.content, it.getTimeView())));
		tvTel.setText(Html.fromHtml("正在获取联系方式 ..."));
		// Cleared so a tap during the fetch cannot dial the previous item's number.
		item = null;
		tvTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowTelList();
			}
		});
		TextView goMoneyView = (TextView)laybubble.findViewById(R.id.tvGoMoney);
		goMoneyView.setText("查看详情 >");
		goMoneyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(clickListener!=null) {
					// The tag carries the current index so the outside listener knows which item
					// was opened.
					v.setTag(index);
					clickListener.onClick(v);
				}
				dialog.hide();
			}
		});
		getTel();
	}

	private String getTitle()
	{
		SearchItem it = itemList.get(index);
		StringBuilder title = new StringBuilder();
		// Category 1 gets one prefix; any other value gets the other.
		if(it.cat==1)
			title.append("推荐车源: ");
		else
			title.append("推荐货源: ");
		// Route cases: both ends set give "A -> B", only start gives "A ->", only end gives "->
		// B", and neither leaves just the prefix.
		if(it.from > 0)
		{
			if(it.to > 0)
				title.append(String.format("%s -> %s", MpcService.locIdToName4(it.from), MpcService.locIdToName4(it.to)));
			else
				title.append(String.format("%s ->", MpcService.locIdToName4(it.from)));
		}
		else
		{
			if(it.to > 0)
				title.append(String.format("-> %s", MpcService.locIdToName4(it.to)));
		}
		return title.toString();
	}

	private void getTel() {
		SearchItem it = itemList.get(index);
		MpcTask.MsgGetExInfo(it.toMpcMsgItem(), new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if(sender!=null) {
					MpcTaskManage.MsgGetExInfoExecObj exobj = (MpcTaskManage.MsgGetExInfoExecObj)sender;
					SearchItem it = itemList.get(index);
					// Compares ids because the user may have paged on before this reply arrived; a
					// stale reply leaves the view alone.
					if(exobj.item.id == it.id) {
						TextView tvTel = (TextView)laybubble.findViewById(R.id.tvTel);
						if(exobj.isOK()) {
							exobj.item.loadFromJson(exobj.result, true);
							item = exobj.item;
							tvTel.setText(Html.fromHtml(exobj.item.tel));
						}
						else
							tvTel.setText(Html.fromHtml("<font color='#ff0000'>获取联系方式失败</font>"));
					}
				}
			}
		});
	}

    private void ShowTelList() {
    	// Does nothing until the contact info for the shown item has loaded.
    	if(item!=null)
    		Common.DoDial(context, null, item.tel);
	}

	public boolean isShowing() {
		// Needs show to have created the dialog first.
		return dialog.isShowing();
	}
	
	public void dismiss() {
		if(dialog.isShowing())
			dialog.dismiss();
	}

	public void updateList(List<SearchItem> newItemList) {
		int size = itemList.size();
		int count = newItemList.size();
		// Moves index by the change in list size; for example, growing from 5 to 8 items moves
		// index 2 to 5.
		index += count - size;
		itemList = new ArrayList<SearchItem>(newItemList);
	}
}
