/*
 * Driver's licence check form: a province picked from a list, an ID card number and a name are
 * checked in that order, then sent to ui_IdqMain.CheckJSZ. The province is passed as its list
 * index, kept in edtCode's tag. Unlike the ID card form, the button is re-enabled by the wait
 * dialog's dismiss listener. The callback drops the result entirely once isCancelWait reports that
 * the wait was cancelled.
 */
package nortador.idq;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nortador.citydata.CityManage;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_Check_JSZ extends YxdActivity
{
	private TextView edtCode;
	private EditText edtIDCard;
	private EditText edtName;
	private Button btnCheck;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        edtCode=(TextView)MRes.findViewById(this, "edtCode");
        // the tag holds the selected province index, -1 while none is chosen
        edtCode.setTag(-1);
        edtCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The array is rebuilt on each click, so the chosen index always refers to the
				// list just shown.
				final String[] cartypes=CityManage.getProvincesAsStringArray();
				
				Dialog dialog = new YxdAlertDialog.Builder(ui_Check_JSZ.this)
			    .setTitle("选择地区")
			    .setItems(cartypes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) 
			        {
                        edtCode.setText(cartypes[which]); 
                        // The index, not the text, is what doCheck sends, so the tag must stay in
                        // step with the shown name.
                        edtCode.setTag(which); 
			        }
			    })
			    .create(); 
				dialog.show();
			}
		});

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
		int i,code;
		
		// The tag is always set to an Integer (in onCreate or on selection), so this cast and
		// unboxing hold.
		code=(Integer) edtCode.getTag();
		if (code<0)
		{
			MCommon.Hint(this, "请选择地区");
		}else
		{
			i=edtIDCard.getText().length();
			if (i!=15 && i!=18)
			{
				MCommon.Hint(this, "身份证号码不正确");
			}else if (edtName.getText().length()==0)
			{
				MCommon.Hint(this, "姓名为空");
			}else
			{
				// The button comes back when the wait dialog is dismissed, so the callback below
				// does not re-enable it itself.
				showWaitDlg("正在处理中，请稍等...", new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						btnCheck.setEnabled(true);
					}
				});
				btnCheck.setEnabled(false);
				
				ui_IdqMain.CheckJSZ(code, edtIDCard.getText().toString(), 
						edtName.getText().toString(), new INotifyEvent() {
							
							@Override
							public void exec(Object sender) {
								
								// After a cancelled wait, a late reply is ignored completely,
								// error messages included.
								if (!isCancelWait())
								{
									
									hideWaitDlg();
									if (sender!=null && sender.getClass()==PtIdqManager.PtCheckJSZ.class)
									{
										PtIdqManager.PtCheckJSZ obj=(PtIdqManager.PtCheckJSZ) sender;
										if (obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
										{
											YxdAlertDialog.MsgBox(ui_Check_JSZ.this, "驾驶证核查", 
													"驾驶证验证失败，以下是错误内容：\r\n" +
													obj.ErrorMessage);
										}else
										{
											if (obj.getIsOK())
											{
												// Success only shows ResultContent; there is no
												// navigation from this form.
												MCommon.Hint(obj.context, obj.ResultContent);
											}else
											{
												MCommon.Hint(obj.context, "验证失败");
											}
										}
									}
								}
							}
						});
			}
		}
	}

	@Override
	public int getContentView() {
		return MRes.layout(this,"ui_idq_check_jsz");
	}

}
