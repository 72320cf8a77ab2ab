/*
 * Tests the client's start, login form, QR result and register result, and holds the static
 * helpers that ConnectTest reuses. launch builds the activity as the launcher would, and screen
 * reads the view set as content. waitFor pumps the main looper until a condition holds. scan,
 * preview, qrFrame, loginCode and returnResult fake the camera and the activity-result round trip
 * that Android performs between the client and the screens it starts.
 */
package aldaza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ToyVpnClientTest {

    /**
     * Each call builds a new activity, and setup takes it through create, start and resume until
     * it is visible.
     */
    static ToyVpnClient launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ToyVpnClient.class, main).setup().get();
    }

    static View screen(ToyVpnClient client) {
        // Child 0 of the content frame is whatever the client last set as its content view, such
        // as LeadView, LoginView or StateView.
        return ((ViewGroup) client.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, as the phone would while threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 20 s limit fails the test with "timed out" instead of hanging it when the condition
        // never holds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Work posted to the main thread, such as results handed back from worker threads,
            // runs only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives worker threads time between polls.
            Thread.sleep(20);
        }
    }

    /**
     * Fills all three fields as typed, with the values left untrimmed.
     */
    static void type(ToyVpnClient client, String group, String user, String password) {
        ((EditText) client.findViewById(R.id.et_group)).setText(group);
        ((EditText) client.findViewById(R.id.et_user)).setText(user);
        ((EditText) client.findViewById(R.id.et_password)).setText(password);
    }

    @Test
    public void startShowsSplashThenLoginFilledWithSavedCredentials() throws Exception {
        ToyVpnClient first = launch();
        // The preferences are written through a first activity and committed, so the second launch
        // reads them at start.
        first.getSharedPreferences("userinfo", 0).edit().putString("groupname", "lab")
                .putString("username", "alice").putString("password", "pw").commit();
        ToyVpnClient client = launch();
        // Right after launch the splash is shown; the login screen replaces it later, on the main
        // looper.
        assertTrue(screen(client) instanceof LeadView);
        waitFor(() -> screen(client) instanceof LoginView);
        assertEquals("lab", ((EditText) client.findViewById(R.id.et_group)).getText().toString());
        assertEquals("alice", ((EditText) client.findViewById(R.id.et_user)).getText().toString());
        assertEquals("pw", ((EditText) client.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void emptyFieldShowsToastAndStartsNoLogin() throws Exception {
        ToyVpnClient client = launch();
        waitFor(() -> screen(client) instanceof LoginView);
        // A user name of blanks must count as empty, so the client trims before checking.
        type(client, "lab", "  ", "pw");
        // Threads alive before the click; a new thread named loginThread afterwards would mean a
        // login started.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        client.findViewById(R.id.bt_loign).performClick();
        assertEquals("参数不能空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, client.findViewById(R.id.bt_loign).getVisibility());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue(before.contains(t) || !t.getName().equals("loginThread"));
        }
    }

    @Test
    public void backKeyGoesHome() {
        ToyVpnClient client = launch();
        // Back does not finish the client; it starts the home screen instead.
        client.onBackPressed();
        Intent home = shadowOf(client).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** Opens the scan screen from the QR button and gives it its surface, as the phone does. */
    static CaptureActivity scan(ToyVpnClient client) {
        client.findViewById(R.id.bt_qr).performClick();
        Intent started = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a fresh CaptureActivity, since Robolectric only
        // records it.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
        // The fake holder never creates a surface itself; calling each callback's surfaceCreated
        // is what makes CaptureActivity open the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return capture;
    }

    /** The camera hands the scan screen a preview frame. */
    static void preview(CaptureActivity capture, byte[] frame) {
        // m_camera is private, so it is fetched by reflection. The shadow camera hands the frame
        // straight to the callback, so the scan's result is already set when preview returns.
        Camera camera = ReflectionHelpers.getField(capture, "m_camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** A 640x480 NV21 preview frame showing a QR code of the text. */
    static byte[] qrFrame(String text) throws Exception {
        // A 480x480 code fills the frame's height and sits centred, with 80 white columns on each
        // side: 80 + 480 + 80 = 640.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        // NV21 size is 640*480 luminance bytes plus half as many chroma bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, and the luminance plane is overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark modules become luminance 0 and all else 255; for example, x = 80 reads
                // module column 0 of the code.
                frame[y * 640 + x] = x >= 80 && x < 560 && code.get(x - 80, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    static String loginCode(String secret, long time) {
        // Holds all four keys CaptureActivity requires, with time in seconds since the epoch
        // written as a quoted string.
        return "{\"group\":\"lab\",\"user\":\"alice\",\"password\":\"" + secret + "\",\"time\":\"" + time + "\"}";
    }

    /** The finished screen's result goes back to the client, as Android hands it on. */
    static void returnResult(ToyVpnClient client, android.app.Activity finished) {
        // receiveResult matches the request by the intent the finished activity was started with,
        // then hands over its result code and data.
        shadowOf(client).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void expiredQrCodeShowsDialogAndStartsNoLogin() throws Exception {
        ToyVpnClient client = launch();
        waitFor(() -> screen(client) instanceof LoginView);
        CaptureActivity capture = scan(client);
        // Issued two hours ago, which the client must treat as expired.
        preview(capture, qrFrame(loginCode("YQ==", System.currentTimeMillis() / 1000 - 7200)));
        returnResult(client, capture);
        assertEquals("二维码已过期,请重新获取", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, client.findViewById(R.id.bt_loign).getVisibility());
        // An expired code fills in no field.
        assertEquals("", ((EditText) client.findViewById(R.id.et_user)).getText().toString());
    }

    @Test
    public void registerPageFastLoginFillsGroupAndLogsIn() throws Exception {
        ToyVpnClient client = launch();
        waitFor(() -> screen(client) instanceof LoginView);
        client.findViewById(R.id.bt_register).performClick();
        Intent started = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), started.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        WebView page = register.findViewById(R.id.webView);
        // The register page opens on AboutActivity's register URL.
        assertEquals(AboutActivity.URL_REGISTER, shadowOf(page).getLastLoadedUrl());
        // the page plays its part: its source to local_obj, then its links
        ((RegisterActivity.InJavaScriptLocalObj) shadowOf(page).getJavascriptInterface("local_obj"))
                .showSource("<p>注册成功</p>\n<p>组名：<b>newgroup</b></p>");
        // Ordinary links are loaded in the same WebView.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.vendor.example/next");
        assertEquals("http://www.vendor.example/next", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "objc://fast_login:newgroup");
        assertTrue(register.isFinishing());
        returnResult(client, register);
        assertEquals("newgroup", ((EditText) client.findViewById(R.id.et_group)).getText().toString());
        // Fast login also starts a login: the wait dialog shows and the login button hides.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, client.findViewById(R.id.bt_loign).getVisibility());

        client.findViewById(R.id.bt_register).performClick();
        started = shadowOf(client).getNextStartedActivityForResult().intent;
        register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        // Back from the register page returns 13 and leaves the group field as it was.
        register.findViewById(R.id.bt_back).performClick();
        assertEquals(13, shadowOf(register).getResultCode());
        returnResult(client, register);
        assertEquals("newgroup", ((EditText) client.findViewById(R.id.et_group)).getText().toString());
    }
}
