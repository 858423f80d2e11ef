/*
 * Shows the image file named by the "fname" extra in a zoomable YxdImageControl. A negative
 * "flags" value means view only. Otherwise the send button returns fname and flags with result
 * code -1 (RESULT_OK). The image is decoded and sized to the screen height minus the status bar
 * each time window focus changes. Touches go to the control, and a short tap below the title bar
 * toggles the title bar.
 */
package nortador.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;
import nortador.ui.YxdImageControl;

public class ui_ViewPicture extends YxdActivity {
	private String fname = null;
	/**
	 * Negative means view only, 0 also deletes the file on back, and the value is returned
	 * unchanged on send.
	 */
	private int flags = 0;
	private YxdImageControl imgControl;
	private RelativeLayout llTitle;
	private Button btnSend;
	/**
	 * Where and when the last touch began, used to tell a tap from a drag or pinch.
	 */
	private float lastX;
	private float lastY;
	private long lastTime = 0;

	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_chat_viewpicture");
	}
	
	@Override
	public void onBackPressed(){
		// Only flags exactly 0 deletes the file; a positive value keeps it.
		if (flags==0) MCommon.DeleteFile(fname);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		fname = intent.getStringExtra("fname");
		flags = intent.getIntExtra("flags", 0);
		findView();
		if (flags < 0) {
			this.btnSend.setVisibility(View.INVISIBLE);
		} else {
			this.btnSend.setVisibility(View.VISIBLE);
			this.btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent resultIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("fname", fname);
					bundle.putInt("flags", flags);
					resultIntent.putExtras(bundle);
					ui_ViewPicture.this.setResult(-1, resultIntent);
					ui_ViewPicture.this.finish();
				}
			});
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// init runs on both focus gain and focus loss, so the image is decoded again each time.
		if (!this.isFinishing()) {
			init();
		}
	}

	private void findView() {
		this.imgControl = (YxdImageControl) MRes.findViewById(this, "common_Image");
		this.llTitle = (RelativeLayout) MRes.findViewById(this, "common_Title");
		this.btnSend = (Button) MRes.findViewById(this, "btnSend");
	}

	private void init() {
		if (flags < 0) {
			setTitle("图像查看");
		} else {
			setTitle("发送图像");
		}

		if (fname != null) {
			try {
				// Clearing first means that if decodeFile returns null, the old bitmap is not left
				// shown.
				this.imgControl.setImageBitmap(null);
				Bitmap bm = BitmapFactory.decodeFile(fname);
				this.imgControl.setImageBitmap(bm);
			} catch (Exception ex) {
				MCommon.Hint(this, ex.getMessage());
			}
		}
		Bitmap bmp;
		if (this.imgControl.getDrawingCache() != null)
			bmp = Bitmap.createBitmap(this.imgControl.getDrawingCache());
		else
			bmp = ((BitmapDrawable) this.imgControl.getDrawable()).getBitmap();

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame's top is the status bar height. For example, on a 1920-high display
		// with a 72 px bar, screenH is 1848.
		int statusBarHeight = frame.top;
		int screenW = getWindowManager().getDefaultDisplay().getWidth();
		// 减去状态栏高度
		int screenH = getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;

		if (bmp != null) {
			this.imgControl.imageInit(bmp, screenW, screenH, statusBarHeight, new YxdImageControl.ICustomMethod() {
				@Override
				public void customMethod(Boolean currentStatus) {
					// The title is shown when the control reports false and hidden when it reports
					// true.
					setTitleVisible(!currentStatus);
				}
			});
		} else {
			MCommon.Hint(this, "图片加载失败，请稍候再试！");
		}
	}

	private void setTitleVisible(boolean v) {
		if (v)
			llTitle.setVisibility(View.VISIBLE);
		else
			llTitle.setVisibility(View.GONE);
	}

	private boolean getTitleVisible() {
		return llTitle.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			this.imgControl.mouseDown(event);
			this.lastX = event.getRawX();
			this.lastY = event.getRawY();
			this.lastTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			this.imgControl.mousePointDown(event);
			// Zeroing the start point makes the distance at release large. For example, releasing
			// at raw x 500 gives 500 ≥ 100, so a pinch never toggles the title.
			this.lastX = 0;
			this.lastY = 0;
			this.lastTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			this.imgControl.mouseMove(event);
			break;
		case MotionEvent.ACTION_UP:
			this.imgControl.mouseUp();
			// The title toggles only for a release below the title bar, more than 120 ms after the
			// last down, moved under 100 px on both axes. Down at (300,800) and up at (340,830)
			// after 200 ms gives 40 and 30, so it toggles.
			if (event.getRawY() > llTitle.getBottom() && System.currentTimeMillis() - this.lastTime > 120) {
				float x = Math.abs(this.lastX - event.getRawX());
				float y = Math.abs(this.lastY - event.getRawY());
				MLog.i(getClass().getName(), String.format("x: %.2f, y: %.2f", x, y));
				if (x < 100 && y < 100)
					setTitleVisible(!getTitleVisible());
			}
			break;
		default:
			break;
		}
		// Every event still reaches the superclass after the control handles it.
		return super.onTouchEvent(event);
	}

}
