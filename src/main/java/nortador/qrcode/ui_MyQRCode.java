/*
 * Displays a QR code built from the "username" extra and lets the user scan another code, then
 * sorts the scanned text into one of three outcomes. The btnStart button launches ui_QRCodeCapture
 * for a result, and onActivityResult reads that result's "result" extra into the value field.
 * Short text without a URL goes to the static onScanUserOK callback. Text holding a URL goes to
 * the openUrl confirmation dialog, and anything else gets an invalid-value hint. Because
 * onScanUserOK is static, whatever registers it receives scans from every instance of this screen.
 */
package nortador.qrcode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

import zxing.encoding.EncodingHandler;

public class ui_MyQRCode extends YxdActivity {
	
	public interface IQrcodeScanNotifyEvent
	{
		void onScaned(Context context,String value);
	}
	
	/**
	 * Set this before scanning; while it is null, user-code scans are dropped without any
	 * feedback.
	 */
	public static IQrcodeScanNotifyEvent onScanUserOK = null;
	
	
	private ImageView img_qrcode;
	private Bitmap qrcode;
	
	private String value = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		img_qrcode = (ImageView)findViewById(MRes.getIdByName(this, "id", "img_qrcode"));
		
		try
		{
			final String username = getIntent().getStringExtra("username");
			
			// Without a username no code is shown, but the btnStart listener below is still set up.
			if(!TextUtils.isEmpty(username))
			{
				qrcode = EncodingHandler.createQRCode(username, 460);
				img_qrcode.setImageBitmap(qrcode);
				img_qrcode.setVisibility(View.VISIBLE);
				
				TextView tvHint = (TextView)this.findViewById(MRes.getIdByName(this, "id", "tvHint"));
				if(tvHint!=null)
					tvHint.setText(username);
			}
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
			// If encoding fails, the image is hidden so no empty or partial view remains.
			img_qrcode.setVisibility(View.GONE);
		}
		
		findViewById(MRes.id(this, "btnStart")).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				start();
			}});
		
	}
	
    private void start()
    {
		Intent openCameraIntent = new Intent(ui_MyQRCode.this,ui_QRCodeCapture.class);

		startActivityForResult(openCameraIntent, 0); // setresult for requestcode 与 onActivityResult 前面的request统一、回调执行
    }
	
	@Override
	public int getContentView() {
		 return MRes.getIdByName(this, "layout", "ui_qrcode_me");
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {// requestCode 对应startActivityForResult 第二个参数
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is not checked, so any OK result arriving here is treated as a scan.
		if (resultCode == RESULT_OK) {
			
			value = data.getExtras().getString("result");
			
			if(TextUtils.isEmpty(value))
			{
				MCommon.Hint(this, "扫描失败");
				return;
			}
			
			String url = MCommon.pickUrl(value);
			
			// Example: "12345" yields no URL and has length 5, so it is treated as a user code. A
			// 60-character or one-character text with no URL falls through to the invalid hint
			// instead.
			if(TextUtils.isEmpty(url) && value.length()<50 && value.length()>1) //非网址且长度合适，按照用户编号解析
			{
				gotoUserInfo();
			}
			else if(url!=null && url.length()>0)
			{
				openUrl(this,value,url);
			}
			else
			{
				MCommon.Hint(this, "“"+value+"”无效");
			}
		}
	}
	
	private void gotoUserInfo()
	{
		if(onScanUserOK!=null)
			onScanUserOK.onScaned(this, value);

	}

	
	/**
	 * Static so other screens can reuse it with any Context. Cancel just closes the dialog. The
	 * neutral button copies only the extracted URL, not the full scanned text, to the clipboard.
	 * The positive button sends an ACTION_VIEW intent, and errors from either button are shown as
	 * a hint carrying the exception message.
	 */
	public static void openUrl(final Context context,final String value , final String url)
	{
		Dialog dialog = new YxdAlertDialog.Builder(context)
		.setTitle("打开URL")
		.setMessage("【扫描到的信息】\n" + value +"\n\n【网址】\n"+url+"\n\n免责声明: 打开未知的网站或下载未知的APP存在风险，如果您选择打开，请自行承担所有责任。")
		.setNegativeButton("取消", null)
		.setNeutralButton("复制", new DialogInterface.OnClickListener(){
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(url);
					
					MCommon.Hint(context, "复制成功");
				}
				catch(Exception excp)
				{
					MCommon.Hint(context, excp.getMessage());
				}
			}})
		.setPositiveButton("打开", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try
					{
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						
						context.startActivity(it);
					}
					catch(Exception excp)
					{
						MCommon.Hint(context, excp.getMessage());
					}
				}}).create();
		dialog.show();
	}
}
