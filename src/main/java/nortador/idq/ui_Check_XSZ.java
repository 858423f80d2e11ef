/*
 * Vehicle licence check form. The plate comes from a YxdCarNumberInput dialog and the vehicle type
 * from the "cartypes" string array; the last four frame-number characters and the engine number
 * are typed in. Fields are checked in screen order, and the first failure shows a hint and stops.
 * All four texts then go to ui_IdqMain.CheckXSZ, and the wait dialog's dismiss listener re-enables
 * the button. This callback does not check isCancelWait, so a reply arriving after a cancel is
 * still shown.
 */
package nortador.idq;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.ex.YxdCarNumberInput;

public class ui_Check_XSZ extends YxdActivity
{
	private Button btnCheck;
	private TextView edtCarNo;
	private TextView edtCarType;
	private EditText edtCJY4B;
	private EditText edtFDJY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        edtCarNo=(TextView)MRes.findViewById(this, "edtCarNo");
        edtCarNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog starts from the current plate text, and its callback writes the
				// edited number back.
				YxdCarNumberInput dlg=new YxdCarNumberInput(ui_Check_XSZ.this,edtCarNo.getText().toString(),
						new INotifyEvent() {
							
							@Override
							public void exec(Object sender) {
								edtCarNo.setText(((YxdCarNumberInput)sender).getCarNumber());
							}
						});
				dlg.show();
			}
		});
        
        edtCarType=(TextView)MRes.findViewById(this, "edtCarType");
        edtCarType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the province picker, only the chosen text is kept; the vehicle type is
				// sent as text, not as an index.
				final String[] cartypes=MRes.getStringArray(ui_Check_XSZ.this, "cartypes");
				
				Dialog dialog = new YxdAlertDialog.Builder(ui_Check_XSZ.this)
			    .setTitle("选择车型")
			    .setItems(cartypes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) 
			        {
                        edtCarType.setText(cartypes[which]); 
			        }
			    })
			    .create(); 
				dialog.show();
			}
		});
        
        edtCJY4B=(EditText)MRes.findViewById(this, "edtCJY4B");
        edtFDJY=(EditText)MRes.findViewById(this, "edtFDJY");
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
		// Fewer than six characters counts as no plate; e.g. five characters brings up the prompt.
		if (edtCarNo.getText().length()<6)
		{
			MCommon.Hint(this, "请输入车牌号码");
		}else if (edtCarType.getText().length()==0)
		{
			MCommon.Hint(this, "请选择车辆类型");
		}else if (edtCJY4B.getText().length()==0)
		{
			MCommon.Hint(this, "请输入车架号后四位");
		}else if (edtFDJY.getText().length()==0)
		{
			MCommon.Hint(this, "请输入发动机号");
		}else
		{
			showWaitDlg("正在处理中，请稍等...", new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					btnCheck.setEnabled(true);
				}
			});
			btnCheck.setEnabled(false);
			
			ui_IdqMain.CheckXSZ(edtCarNo.getText().toString(), edtCarType.getText().toString(), 
					edtCJY4B.getText().toString(), edtFDJY.getText().toString(), new INotifyEvent() {
						
						@Override
						public void exec(Object sender) {
							
							// The dialog is hidden even when the user already cancelled it, and
							// the result handling below still runs.
							hideWaitDlg();
							if (sender!=null && sender.getClass()==PtIdqManager.PtCheckXSZ.class)
							{
								PtIdqManager.PtCheckXSZ obj=(PtIdqManager.PtCheckXSZ) sender;
								if (obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
								{
									YxdAlertDialog.MsgBox(ui_Check_XSZ.this, "行驶证核查", 
											"行驶证验证失败，以下是错误内容：\r\n" +
											obj.ErrorMessage);
								}else
								{
									// As on the other forms, success shows ResultContent and
									// failure a generic hint; the form stays open.
									if (obj.getIsOK())
									{
										MCommon.Hint(obj.context, obj.ResultContent);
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
	@Override
	public int getContentView() {
		return MRes.layout(this,"ui_idq_check_xsz");
	}

}
