package nortador.qrcode;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.YxdActivity;

/**
 * Scans a QR code with the camera. Started with startActivityForResult; on success it finishes
 * with RESULT_OK and the decoded text in the String extra "result". Back, the cancel button or a
 * missing camera finish with RESULT_CANCELED.
 */
public class ui_QRCodeCapture extends YxdActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	private static final long AUTO_FOCUS_INTERVAL = 2000L;
	
	private SurfaceView previewView;
	private boolean hasSurface = false;
	
	private Camera camera = null;
	private int previewWidth;
	private int previewHeight;
	private boolean useAutoFocus = false;
	
	/** Set on the main thread while a frame is being decoded; frames that come meanwhile are dropped. */
	private boolean decoding = false;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/** Used only on the decode thread. */
	private final QRCodeReader reader = new QRCodeReader();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		previewView = (SurfaceView)findViewById(MRes.id(this, "preview_view"));
		previewView.getHolder().addCallback(this);
		
		// The frame to aim the code into.
		GradientDrawable frame = new GradientDrawable();
		frame.setColor(Color.TRANSPARENT);
		frame.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), 0xff00ff00);
		setBackground(findViewById(MRes.id(this, "viewfinder_view")), frame);
		
		findViewById(MRes.id(this, "btn_cancel_scan")).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// No result was set, so the caller gets RESULT_CANCELED.
				finish();
			}});
		
		decodeThread = new HandlerThread("qrcode-decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}
	
	@Override
	public int getContentView() {
		return MRes.getIdByName(this, "layout", "ui_qrcode_capture");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!openCamera())
		{
			MCommon.Hint(this, "未找到可用的摄像头，无法扫描");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if(hasSurface)
			startPreview(previewView.getHolder());
	}
	
	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(decodeThread != null)
			decodeThread.quit();
		super.onDestroy();
	}
	
	/**
	 * Opens the first back-facing camera (else the first one). Returns false when there is none or
	 * it can't be opened.
	 */
	private boolean openCamera()
	{
		if(camera != null)
			return true;
		try
		{
			int count = Camera.getNumberOfCameras();
			if(count <= 0)
				return false;
			
			int cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for(int i=0; i<count; i++)
			{
				Camera.getCameraInfo(i, info);
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					cameraId = i;
					break;
				}
			}
			
			camera = Camera.open(cameraId);
			if(camera == null)
				return false;
			
			Camera.getCameraInfo(cameraId, info);
			int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
			else
				camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
			
			Camera.Parameters params = camera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();
			useAutoFocus = false;
			if(focusModes != null)
			{
				if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				{
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					useAutoFocus = true;
				}
				camera.setParameters(params);
			}
			
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			
			camera.setPreviewCallback(this);
			return true;
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
			closeCamera();
			return false;
		}
	}
	
	private void closeCamera()
	{
		handler.removeCallbacks(autoFocusTask);
		if(camera == null)
			return;
		try
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
		catch(Exception excp)
		{
			excp.printStackTrace();
		}
		camera.release();
		camera = null;
	}
	
	private void startPreview(SurfaceHolder holder)
	{
		if(camera == null)
			return;
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			if(useAutoFocus)
				autoFocusTask.run();
		}
		catch(IOException excp)
		{
			excp.printStackTrace();
		}
	}
	
	private final Runnable autoFocusTask = new Runnable() {
		@Override
		public void run() {
			if(camera == null)
				return;
			try
			{
				camera.autoFocus(new Camera.AutoFocusCallback(){
					@Override
					public void onAutoFocus(boolean success, Camera c) {
						handler.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL);
					}});
			}
			catch(RuntimeException excp)
			{
				excp.printStackTrace();
			}
		}
	};
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(!hasSurface)
		{
			hasSurface = true;
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
	
	/**
	 * Called on the main thread with each preview frame (NV21). One frame at a time goes to the
	 * decode thread; the answer comes back here.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera c) {
		if(decoding || data == null || isFinishing())
			return;
		
		decoding = true;
		final int width = previewWidth;
		final int height = previewHeight;
		decodeHandler.post(new Runnable(){
			@Override
			public void run() {
				final String text = decode(data, width, height);
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(text == null)
							decoding = false;
						else
							onDecoded(text);
					}});
			}});
	}
	
	/**
	 * Returns the text of the QR code in the frame, or null when none is found.
	 */
	private String decode(byte[] data, int width, int height)
	{
		try
		{
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		}
		catch(ReaderException excp)
		{
			return null;
		}
		catch(IllegalArgumentException excp)
		{
			// The frame is smaller than the preview size says.
			return null;
		}
		finally
		{
			reader.reset();
		}
	}
	
	private void onDecoded(String text)
	{
		if(isFinishing())
			return;
		closeCamera();
		
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", text);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}
}
