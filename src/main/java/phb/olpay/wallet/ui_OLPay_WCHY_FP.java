/*
 * Collects invoice details for the trip number placed in the static gnumber: express company,
 * tracking number and an invoice photo. The photo comes from the camera or the album. Every photo
 * is downscaled to at most 1920 px, re-saved as a JPEG under a generated name, and accepted only
 * if both sides are at least 128 px. submit() sends the trip number, the company's 1-based index,
 * the tracking number and the photo file through the shared ui_OLPay_Main.Pay, and closes the
 * screen on success.
 */
package phb.olpay.wallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.io.File;
import java.io.IOException;

import phb.data.GetPathFromUri4kitkat;
import phb.data.PtUser;

import nortador.common.BitmapCache;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.im.PtChatData;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

/**
 * 发票填写页面----通过行程号传值过来
 */
public class ui_OLPay_WCHY_FP extends YxdActivity implements View.OnClickListener {

	/**
	 * Set by the caller before this screen starts; onCreate closes the screen when it is null or
	 * empty.
	 */
	public static String gnumber;
	private TextView tvGnumber; // 物流单号

	private TextView edtKDCompany; // 物流公司
	private EditText edtKDnumber; // 发票物流快递单号

	private ImageView imgFP;

	private static final String[] COMPANY_OPTION = new String[] { "顺丰", "圆通",
			"申通", "中通", "韵达", "EMS" };
	private static final int PHOTO_PICKED_WITH_DATA = 3021;// 相册
	private static final int CAMERA_WITH_DATA = 3023;// 相机
	/**
	 * Generated just before the camera starts so onActivityResult can find the photo the camera
	 * wrote there.
	 */
	private String picPath = null;//拍照图片的名称

	/**
	 * Set only by doSetImage once a photo passes the size check; submit refuses to post without
	 * it.
	 */
	private String fpPicturePath;//发票图片路径
	
	@Override
	public int getContentView() {
		return R.layout.ui_olpay_wchy_fp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// User data is gone after the process was recreated, so the screen closes before touching
		// any view.
		if (PtUser.User == null) {// 内存重启
			MLog.d(TAG, "内存被释放");
			this.finish();
			return;
		}
		this.setTitle("发票");
		if(gnumber==null||"".equals(gnumber)){
			finish();
			return;
		}
		tvGnumber = (TextView) findViewById(R.id.tvGnumber);
		tvGnumber.setText(gnumber);
		
		edtKDCompany = (TextView) findViewById(R.id.edtKDCompany);
		edtKDCompany.setText(COMPANY_OPTION[0]);
		edtKDCompany.setOnClickListener(this);
		edtKDnumber = (EditText) findViewById(R.id.edtKDnumber);

		imgFP = (ImageView) findViewById(R.id.imgFP);
		imgFP.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edtKDCompany:
			showSelDialog("快递公司", COMPANY_OPTION, edtKDCompany);
			break;
		case R.id.imgFP:
			this.doImage("发票");
			break;
		}
	}

	/**
	 * Item 0 starts the camera and item 1 the album.
	 */
	private void doImage(String title) {
		new YxdAlertDialog.Builder(this)
				.setTitle(title)
				.setItems(new String[] { "拍照", "从相册选择" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									getImageFromCamera();
									break;
								case 1:
									getImageFromAlbum();
									break;
								}
							}
						}).show();
	}

	/**
	 * 提交发票
	 * 
	 * @param view
	 */
	public void submit(View view) {
		// The photo is checked again on disk, because the file may have been removed since it was
		// picked.
		String postGnumber = tvGnumber.getText().toString();
		if (postGnumber.length() == 0) {
			this.finish();
			return;
		}
		if(fpPicturePath == null){
			showHint("请选择发票的图片");
			return;
		}
		final File fpPicture = new File(fpPicturePath);
		if (!fpPicture.exists() || !fpPicture.isFile()) {
			showHint("请选择发票的图片");
			return;
		}
		showWaitDlg("正在提交，请稍等...");
		ui_OLPay_Main.Pay.postFP(postGnumber, formatCompany(edtKDCompany.getText().toString()),
				edtKDnumber.getText().toString(), fpPicture,
				new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						hideWaitDlg();
						if (sender != null) {
							OLPay.OLPayWCHYFPObj obj = (OLPay.OLPayWCHYFPObj) sender;
							if (obj.isOK()) {
								showHint("提交成功");
								finish();
							} else {// "提交失败，(ErrorCode) ErrorInfo"
								showHint("提交失败，"
										+ String.format("(%d) %s",
												obj.getErrorCode(),
												obj.getErrorMsg()));
							}
						}
					}
				});
	}

	/*
	 * 返回为公司的 序号
	 */
	private String formatCompany(String company) {
		// Returns the company's 1-based position as text, e.g. "圆通" gives "2"; a name not in the
		// list gives null.
		for (int i = 0; i < COMPANY_OPTION.length; i++) {
			if (COMPANY_OPTION[i].equals(company)) {
				return String.valueOf(i + 1);
			}
		}
		return null;
	}

	/**
	 * 启动相机拍照
	 */
	protected void getImageFromCamera() {
		try {
			// The camera writes the full-size image straight to picPath through EXTRA_OUTPUT, so
			// the result Intent's data is not used for this request.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
				picPath = PtChatData.getImageMsgFileName(0);
				Uri imageUri = Uri.fromFile(new File(picPath));
				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// 将图片质量设为高质量
				getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

				startActivityForResult(getImageByCamera, CAMERA_WITH_DATA);
		
			} else {
				MCommon.Hint(this, "请确认已经插入SD卡");
			}
		} catch (Exception e) {
			MCommon.Hint(this, "启动相机失败。" + e.getMessage());
		}
	}
	
	/**
	 * 启动相册
	 */
	protected void getImageFromAlbum() {
		try {
			// Tries the media-store picker first; the generic content chooser is used only when
			// starting the picker throws.
			if (!getImageFromAlbumEx()) {
				Intent intent = new Intent();
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			}
		} catch (Exception e) {
			MCommon.Hint(this, "启动相册失败。" + e.getMessage());
		}
	}
	/**
	 * 调用本地相册
	 */
	protected boolean getImageFromAlbumEx() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * 根据Uri查询图片的文件路径
	 * 
	 * @param uri
	 *            uri
	 * @return 文件路径
	 */
	@SuppressWarnings("deprecation")
	public String getPath(Uri uri) {
		// Reads the DATA column of the first row for the URI; the cursor is closed in finally even
		// if the column lookup throws.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = this.getContentResolver().query(uri, projection, null,
				null, null);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or picker is ignored, so the current photo stays.
		if (resultCode != RESULT_OK)
			return;
		
		String path = null;
		switch (requestCode) {
		case CAMERA_WITH_DATA:
			path = picPath;
			if (path == null) {
				MCommon.Hint(this, "获取照片数据失败！");
				return;
			}
			try {
				// The downscaled copy overwrites the camera file at the same path.
				Bitmap bmp = BitmapCache.revitionImageSize(path, 1920, 1920);
				MCommon.DeleteFile(path);
				MCommon.saveBitmapToJPEG(bmp, path);
				doSetImage(path);
			} catch (IOException e) {
				e.printStackTrace();
				MCommon.Hint(this, "获取照片数据失败！");
			}
			break;
		case PHOTO_PICKED_WITH_DATA:
			Uri uri = data.getData();
			// Without a URI, the picker's returned bitmap from the "data" extra is saved to a
			// fresh file; with one, the URI is resolved to a file path.
			if (uri == null) {
				Bitmap photo = (Bitmap) data.getParcelableExtra("data");
				if (photo==null) break;
				path = PtChatData.getImageMsgFileName(0);
				MCommon.saveBitmapToJPEG(photo, path);
			} else {
				//从相册取出为uri
				path = GetPathFromUri4kitkat.getPath(this, uri);
			}
			try {
				Bitmap bmp = BitmapCache.revitionImageSize(path, 1920, 1920);
				// The downscaled copy goes to a new file name, so deleting and writing here never
				// touch the album's original file.
				path = PtChatData.getImageMsgFileName(0);// 新的文件名
				MCommon.DeleteFile(path);
				MCommon.saveBitmapToJPEG(bmp, path);
				doSetImage(path);
			} catch (IOException e1) {
				e1.printStackTrace();
				MCommon.Hint(this, "获取照片数据失败！");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 设置图片
	 * 
	 * @param file
	 */
	private void doSetImage(String file) {
		// An empty path clears the photo. A decoded image below 128 px on either side is rejected,
		// e.g. 100x300, and the previous choice is cleared.
		if (TextUtils.isEmpty(file)){
			imgFP.setImageBitmap(null);
			fpPicturePath = null;
		}
		else {
			Bitmap bm = BitmapFactory.decodeFile(file);
			if (bm.getWidth() < 128 || bm.getHeight() < 128) {
				showHint("您选择的照片太小了");
				imgFP.setImageBitmap(null);
				fpPicturePath = null;
			} else{
				imgFP.setImageBitmap(bm);
				fpPicturePath = file;
			}
		}
	}
	
}
