/*
 * Collects an ID card number and a name, checks them locally, and sends them through
 * ui_IdqMain.CheckIDCard. A wait dialog and a disabled button cover the request, and the callback
 * undoes both before it reads the result. On success the returned record goes into the static
 * curIDCard, then ui_IDCardInfo opens and this screen closes.
 */
package nortador.idq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_Check_IDCard extends YxdActivity
{
	/**
	 * Set only in gotoIDCardInfo, just before ui_IDCardInfo is started; being static, it outlives
	 * this activity.
	 */
	public static ui_IdqMain.IDCardRec curIDCard=null;
	
	private EditText edtIDCard;
	private EditText edtName;
	private Button btnCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        edtIDCard=(EditText)MRes.findViewById(this, "edtIDCard");
        edtName=(EditText)MRes.findViewById(this, "edtName");
        btnCheck=(Button)MRes.findViewById(this, "btnCheck");
        btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCheck();
			}
		});
        }
	
	private void doCheck()
	{
		int i;
		
		// Only lengths 15 and 18 pass (e.g. 17 characters is rejected); the characters themselves
		// are not checked.
		i=edtIDCard.getText().length();
		if (i!=15 && i!=18)
		{
			MCommon.Hint(this, "身份证号码不正确");
		}else if (edtName.getText().length()==0)
		{
			MCommon.Hint(this, "姓名为空");
		}else
		{
			showWaitDlg("正在处理中，请稍等...");
			// The button stays disabled until the callback runs, so repeated taps cannot start
			// overlapping requests.
			btnCheck.setEnabled(false);
			ui_IdqMain.CheckIDCard(edtIDCard.getText().toString(), 
					edtName.getText().toString(), new INotifyEvent() {
						
						@Override
						public void exec(Object sender) {
							hideWaitDlg();
							btnCheck.setEnabled(true);
							// The result is used only when sender's class is exactly
							// PtCheckIDCard; any other sender just clears the wait state and shows
							// nothing.
							if (sender!=null && sender.getClass()==PtIdqManager.PtCheckIDCard.class)
							{
								PtIdqManager.PtCheckIDCard obj=(PtIdqManager.PtCheckIDCard) sender;
								// A non-empty ErrorMessage wins over getIsOK and shows a dialog
								// instead of a hint.
								if (obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
								{
									YxdAlertDialog.MsgBox(ui_Check_IDCard.this, "身份证核查", 
											"身份证验证失败，以下是错误内容：\r\n" +
											obj.ErrorMessage);
								}else
								{
									if (obj.getIsOK())
									{
										MCommon.Hint(obj.context, obj.ResultContent);
										gotoIDCardInfo(obj.rec);
									}else
									{
										MCommon.Hint(obj.context, "验证失败");
									}
								}
							}
						}
					});
		}
	}
	
	private void gotoIDCardInfo(ui_IdqMain.IDCardRec rec)
	{
		// A null record leaves the user on this screen with only the success hint.
		if (rec!=null)
		{
			curIDCard=rec;
			Intent intent=new Intent(this,ui_IDCardInfo.class);
			startActivity(intent);
			// Finishing removes the check form from the back stack, so leaving the info screen
			// does not return here.
			finish();
		}
	}

	@Override
	public int getContentView() {
		return MRes.layout(this,"ui_idp_check_idcard");
	}

}
