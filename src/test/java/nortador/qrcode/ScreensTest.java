/*
 * Checks the two QR code screens under Robolectric. ui_MyQRCode must draw the account name as a
 * code that ZXing's QRCodeReader reads back. ui_QRCodeCapture, reached through the personal
 * centre, must turn one made-up camera preview frame holding another user's code into that user's
 * card. Each test starts from a new AppHost logged in as driver01. The capture test draws its
 * frame with the app's own EncodingHandler, hands it to the shadow camera's preview callback, and
 * then waits for ui_ChatUserInfo.
 */
package nortador.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import nortador.im.PtFirendList;
import nortador.im.ui_ChatUserInfo;
import testsupport.AppHost;
import zxing.encoding.EncodingHandler;

/** The QR code screens open as the app opens them, and show what their onCreate fills in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Created anew in logIn for every test, so each test drives its own host.
	 */
	private AppHost host;

	@Before
	public void logIn() throws Exception {
		host = new AppHost();
		host.loginAs("driver01", "123456");
	}

	/** Opens ui_MyQRCode as ui_SelfInfo does: a scanned user id shows that user. */
	private Activity openMyQRCode() {
		// The scan hook is a static on ui_MyQRCode, so it has to be set before the screen starts,
		// and it stays set after the test; here a scanned name goes straight to
		// PtFirendList.showUserData.
		ui_MyQRCode.onScanUserOK = new ui_MyQRCode.IQrcodeScanNotifyEvent() {
			@Override
			public void onScaned(Context context, String userName) {
				PtFirendList.showUserData(context, userName);
			}
		};
		return host.start(ui_MyQRCode.class, new Intent().putExtra("username", "driver01"));
	}

	/**
	 * Copies the bitmap into one int per pixel, row after row with a stride equal to its width.
	 * RGBLuminanceSource and the frame loop below both index that layout as y * width + x.
	 */
	private static int[] pixels(Bitmap bmp) {
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return px;
	}

	@Test
	public void myQRCodeShowsTheUserNameAsACode() throws Exception {
		Activity a = openMyQRCode();
		ImageView img = (ImageView) a.findViewById(R.id.img_qrcode);
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals("driver01", ((TextView) a.findViewById(R.id.tvHint)).getText().toString());
		Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
		RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels(bmp));
		// Decoding the shown bitmap, rather than comparing pixels, accepts any drawing that still
		// reads back as the account name.
		assertEquals("driver01", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	@Test
	public void captureInThePersonalCentreFindsTheScannedUser() throws Exception {
		// Registers a back-facing camera at id 0 before the capture screen opens, so the shadow
		// camera has one to hand out.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		host.tap(R.id.lay_User, phb.cet.ui_SelfInfo.class);
		host.tap(R.id.imgQrcode, ui_MyQRCode.class);
		Activity capture = host.tap(R.id.btnStart, ui_QRCodeCapture.class);

		// one preview frame (NV21) with shipper01's code in it, drawn by the app's encoder
		Field f = ui_QRCodeCapture.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is drawn at three quarters of the shorter preview side and centred. For a
		// 640x480 preview, side is 360, left is 140 and top is 60.
		int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
		int[] code = pixels(EncodingHandler.createQRCode("shipper01", side));
		// An NV21 frame is w * h luma bytes followed by w * h / 2 interleaved chroma bytes, so
		// 640x480 needs 460800 bytes. The two fills set the whole luma plane and then the whole
		// chroma plane.
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, 0, w * h, (byte) 0xEB);
		java.util.Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
		int left = (w - side) / 2, top = (h - side) / 2;
		// Each code pixel whose low byte is under 128 gets the lower luma value at the matching
		// place inside the centred square. The indexing assumes that the encoder returns a bitmap
		// exactly side pixels wide and high.
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if ((code[y * side + x] & 0xFF) < 128)
					frame[(top + y) * w + left + x] = 0x10;
		shadowOf(camera).invokePreviewCallback(frame);

		// the code goes back to ui_MyQRCode, which looks the user up on the server and shows him
		Activity user = host.run(5000, ui_ChatUserInfo.class);
		assertTrue(user instanceof ui_ChatUserInfo);
		assertTrue(capture.isDestroyed());
		assertEquals("李明", ((TextView) user.findViewById(R.id.tvUserNick)).getText().toString());
		assertEquals("北京顺达物流有限公司", ((TextView) user.findViewById(R.id.tvCorpName)).getText().toString());
	}
}
