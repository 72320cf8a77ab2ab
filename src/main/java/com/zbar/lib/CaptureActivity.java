/*
 * Runs a camera preview and scans each frame for a QR login code. The camera opens once the
 * surface exists, and again on each resume while the surface still exists (tracked by
 * m_hasSurface); onPause releases it. Each NV21 frame's luminance is decoded in the preview
 * callback. The first frame whose JSON holds all four KEYS is returned with result code 1 and ends
 * the activity.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

import aldaza.com.R;

// 二维码扫描界面：扫到登录二维码后，把组名，用户名，密钥和签发时间传回主界面
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * A key missing from the scanned JSON makes getString throw, so that frame is skipped and
	 * scanning goes on.
	 */
	private static final String[] KEYS = {"group", "user", "password", "time"};
	private Camera m_camera = null;
	private Camera.Size m_previewSize = null;
	private SurfaceHolder m_holder = null;
	private boolean m_hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
		setContentView(R.layout.activity_qr_scan);
		m_holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		m_holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_hasSurface) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		//离开界面时释放相机
		if (m_camera != null) {
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
		super.onPause();
	}

	private void startCamera() {
		try {
			m_camera = Camera.open();
			// This size is read only once, and every preview buffer is described with it, so the
			// frames must match it.
			m_previewSize = m_camera.getParameters().getPreviewSize();
			m_camera.setPreviewDisplay(m_holder);
			m_camera.setPreviewCallback(this);
			m_camera.startPreview();
		} catch (Exception e) {
			// If open fails, m_camera stays null and no frames come. If a later step fails, the
			// opened camera is still released in onPause.
			Log.i("CaptureActivity", "camera: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!m_hasSurface) {
			m_hasSurface = true;
			startCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_hasSurface = false;
	}

	// 每一帧预览 (NV21)：没有二维码，或者不是登录二维码时继续扫描
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = m_previewSize;
		try {
			// Only the first width*height bytes are read, which is the luminance plane, with no
			// cropping and no mirroring.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			JSONObject code = new JSONObject(text);
			Intent intent = new Intent();
			for (String key : KEYS) {
				intent.putExtra(key, code.getString(key));
			}
			setResult(1, intent);
			finish();
		} catch (Exception e) {
			Log.i("CaptureActivity", "no login code: " + e);
		}
	}
}
