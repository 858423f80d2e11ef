/*
 * Reuses the vehicle licence result screen, with its adapter_ok, adapter_wait and btnRefresh, for
 * driver's licence records. refresh reloads one list, doShowInfo fetches one record and opens
 * ui_Check_JSZ_Result_Info with its fields as extras, and deleteItem removes a pending entry.
 * Every callback checks isCancelWait first and drops replies to a cancelled wait.
 */
package nortador.idq;

import android.content.DialogInterface;
import android.content.Intent;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.ui.YxdAlertDialog;

public class ui_Check_JSZ_Result extends ui_Check_XSZ_Result
{

	@Override
	protected String getViewTitle() {
		return "驾驶证核查结果";
	}

	@Override
	protected void refresh(int index) {
		// btnRefresh is re-enabled whenever this wait dialog closes, whatever the reply.
		showWaitDlg("正在刷新，请稍等...", new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				btnRefresh.setEnabled(true);
			}
		});
		// The index is only forwarded; which adapter gets filled is decided by the reply's flag.
		ui_IdqMain.RefreshCheckJSZResult(index,new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				if (!isCancelWait())
				{
					hideWaitDlg();
					if (sender!=null && sender.getClass()==PtIdqManager.PtCheckRefreshJSZ.class)
					{
						PtIdqManager.PtCheckRefreshJSZ obj=(PtIdqManager.PtCheckRefreshJSZ) sender;
						if (obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
						{
							YxdAlertDialog.MsgBox(ui_Check_JSZ_Result.this, getViewTitle(), 
									obj.ErrorMessage);
						}else
						{
							if (obj.getIsOK())
							{
								MCommon.Hint(obj.context, "刷新成功");
								// summary row appended at the end of the list
								PtIdqManager.ListItem item=new PtIdqManager.ListItem();
								// The count is taken before the row is appended, so 12 records
								// give "共12条数据." and the summary row does not count itself.
								item.carno=String.format("共%d条数据.",obj.list.size());
								item.more=false;
								obj.list.add(item);
								// Flag 0 fills adapter_ok and any other value fills adapter_wait;
								// the whole list is replaced, not merged.
								if (obj.flag==0)
								{
									adapter_ok.list=obj.list;
									adapter_ok.notifyDataSetChanged();
								}else
								{
									adapter_wait.list=obj.list;
									adapter_wait.notifyDataSetChanged();
								}
							}else
							{
								MCommon.Hint(obj.context, "刷新失败");
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void doShowInfo(final PtIdqManager.ListItem item) {
		if (item!=null)
		{
			showWaitDlg("正在获取数据，请稍等...",null);
			// Both the item id and its carno are sent; the reply's id and name come back as the
			// "id" and "chepai" extras.
			ui_IdqMain.GetCheckJSZResultInfo(item.id, item.carno, new INotifyEvent() {
				
				@Override
				public void exec(Object sender) {
					if (!isCancelWait())
					{
						hideWaitDlg();
						if (sender!=null && sender.getClass()==PtIdqManager.PtCheckGetJSZInfo.class)
						{
							PtIdqManager.PtCheckGetJSZInfo obj=(PtIdqManager.PtCheckGetJSZInfo) sender;
							if (obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
							{
								YxdAlertDialog.MsgBox(ui_Check_JSZ_Result.this, getViewTitle(), 
										obj.ErrorMessage);
							}else
							{
								// Opening the detail screen needs both getIsOK and a non-null rec;
								// either missing gives the failure hint.
								if (obj.getIsOK() && obj.rec!=null)
								{
									Intent intent=new Intent(ui_Check_JSZ_Result.this,ui_Check_JSZ_Result_Info.class);
									// The record keys below must match the names
									// ui_Check_JSZ_Result_Info.initList reads back.
									intent.putExtra("id", obj.id);
									intent.putExtra("chepai",obj.name);
									intent.putExtra("cdate", obj.rec.cdate);
									intent.putExtra("dano", obj.rec.dano);
									intent.putExtra("diqu", obj.rec.diqu);
									intent.putExtra("fzjg", obj.rec.fzjg);
									intent.putExtra("icon", obj.rec.icon);
									intent.putExtra("idate", obj.rec.idate);
									intent.putExtra("idcard", obj.rec.idcard);
									intent.putExtra("name", obj.rec.name);
									intent.putExtra("state", obj.rec.state);
									intent.putExtra("yxq", obj.rec.yxq);
									intent.putExtra("zjcx", obj.rec.zjcx);
									startActivity(intent);
								}else
								{
									MCommon.Hint(obj.context, "获取数据失败");
								}
							}
						}
					}
				}
			});
		}
	}

	@Override
	protected void deleteItem(final PtIdqManager.ListItem item) {
		showWaitDlg("正在删除，请稍等...",null);
		// Only the pending list is changed on success; adapter_ok is left as it is.
		ui_IdqMain.DeleteWaitCheckJSZ(item.id, new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				if (!isCancelWait())
				{
					hideWaitDlg();
					if (sender!=null && sender.getClass()==PtIdqManager.PtDeleteWaitCheckJSZ.class)
					{
						PtIdqManager.PtDeleteWaitCheckJSZ obj=(PtIdqManager.PtDeleteWaitCheckJSZ) sender;
						if (obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
						{
							YxdAlertDialog.MsgBox(ui_Check_JSZ_Result.this, getViewTitle(), 
									obj.ErrorMessage);
						}else
						{
							if (obj.getIsOK())
							{
								// The guard covers a list that was never loaded; remove drops the
								// same item object that was tapped.
								if (adapter_wait!=null && adapter_wait.list!=null)
								{
									adapter_wait.list.remove(item);
									adapter_wait.notifyDataSetChanged();
								}
							}else
							{
								MCommon.Hint(obj.context, "删除失败");
							}
						}
					}
				}
			}
		});
	}

}
