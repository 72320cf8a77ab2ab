/*
 * Drives the client end to end against an in-process VpnServer on PORT. Before each test, a real
 * ToyVpnService is built, its binder is registered so the client's bind reaches it, and VPN
 * consent is pre-granted. After each test, the service is destroyed and the server closed. Tests
 * log in through the UI helpers of ToyVpnClientTest and play other devices over raw sockets with
 * session. They inject and read tun packets through ShadowVpnServiceBuilder.phoneEnd.
 */
package aldaza.com;

import static aldaza.com.ToyVpnClientTest.launch;
import static aldaza.com.ToyVpnClientTest.screen;
import static aldaza.com.ToyVpnClientTest.type;
import static aldaza.com.ToyVpnClientTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.ShadowVpnServiceBuilder;
import stubs.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Every test binds this same port, so stop must close the server before the next test's
     * constructor listens again.
     */
    static final int PORT = 17555;  // surefire points GNSTUN_SERVER here
    VpnServer server;
    ToyVpnService service;

    @Before
    public void bindServiceAsTheOsDoes() throws Exception {
        server = new VpnServer(PORT, Paths.get("stubs/accounts"));
        service = Robolectric.buildService(ToyVpnService.class).create().get();
        // Robolectric does not start services on bindService. Mapping the component to this
        // instance's binder makes the client's bind reach the same service the tests later inspect
        // and destroy.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ToyVpnService.class),
                service.onBind(new Intent("ToyVpnService")));
        ShadowVpnService.setPrepareResult(null);  // the user has given the VPN consent
    }

    @After
    public void stop() throws Exception {
        service.onDestroy();
        server.close();
    }

    /**
     * Waits past the splash for the login screen, since the fields exist only there. Returns right
     * after the click, without waiting for any result.
     */
    ToyVpnClient login(String group, String user, String password) throws Exception {
        ToyVpnClient client = launch();
        waitFor(() -> screen(client) instanceof LoginView);
        type(client, group, user, password);
        client.findViewById(R.id.bt_loign).performClick();
        return client;
    }

    @Test
    public void goodLoginShowsStateScreen() throws Exception {
        ToyVpnClient client = login("lab", "alice", "alice-pw");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WaitDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> screen(client) instanceof StateView);
        assertEquals(1, ((ViewGroup) screen(client)).getChildCount());  // one copy of its layout
        // A plain string comparison works because the timer text is fixed-width HH:MM:SS. The wait
        // ends once it reads 00:00:02 or later, e.g. 00:00:03.
        waitFor(() -> "00:00:02".compareTo(((TextView) client.findViewById(R.id.viewRunTime)).getText().toString()) <= 0);
        assertEquals("lab", ((TextView) client.findViewById(R.id.viewGroup)).getText().toString());
        assertEquals("alice", ((TextView) client.findViewById(R.id.viewUser)).getText().toString());
        assertEquals("10.8.0.2", ((TextView) client.findViewById(R.id.viewAddress)).getText().toString());
        // The last builder holds what the service asked for: the server's address, with its mask
        // given as a prefix length.
        assertEquals("[10.8.0.2/24]", ShadowVpnServiceBuilder.last.addresses.toString());
        assertTrue(server.online("lab", "alice"));
        // A second launch while connected must go straight to the state screen, and the saved user
        // name shows that the login was stored.
        ToyVpnClient again = launch();
        waitFor(() -> screen(again) instanceof StateView);
        assertEquals("alice", again.getSharedPreferences("userinfo", 0).getString("username", ""));
    }

    /**
     * Relies on the USER-pw password convention of the accounts file.
     */
    ToyVpnClient connect(String user) throws Exception {
        ToyVpnClient client = login("lab", user, user + "-pw");
        waitFor(() -> screen(client) instanceof StateView);
        return client;
    }

    /** Another device's session on the server, speaking the wire protocol. */
    static Socket session(String user, DataOutputStream[] out) throws Exception {
        Socket socket = new Socket("127.0.0.1", PORT);
        // The 10 s read timeout makes a server that never answers fail the test instead of hanging
        // it.
        socket.setSoTimeout(10000);
        out[0] = new DataOutputStream(socket.getOutputStream());
        // The trailing blank lines leave both the local addresses and the device id empty, so the
        // payload splits into five fields.
        VpnServer.writeFrame(out[0], 'L', ("lab\n" + user + "\n" + user + "-pw\n\n").getBytes(StandardCharsets.UTF_8));
        // Element 0 is the frame type; anything but 'O' means this login was refused.
        assertEquals('O', VpnServer.readFrame(new DataInputStream(socket.getInputStream()))[0]);
        return socket;
    }

    static byte[] ipv4(String destination, String text) {
        byte[] packet = new byte[20 + text.length()];
        packet[0] = 0x45;
        String[] d = destination.split("\\.");
        for (int i = 0; i < 4; i++) {
            packet[16 + i] = (byte) Integer.parseInt(d[i]);
        }
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, packet, 20, text.length());
        return packet;
    }

    @Test
    public void refusedOrUnreachableLoginToastsReason() throws Exception {
        ToyVpnClient client = login("lab", "alice", "wrong");
        waitFor(() -> client.findViewById(R.id.bt_loign).getVisibility() == View.VISIBLE);
        // The toast shows code 3 before the reason. The 'R' frame carries only the reason, so the
        // code is added on the client side.
        assertEquals("登录失败: 3 用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(client) instanceof LoginView);
        // With the server closed, the same click cannot connect, and the toast gives code -1 and
        // the address tried.
        server.close();
        client.findViewById(R.id.bt_loign).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("登录失败: -1 127.0.0.1:" + PORT));
        // The login button comes back after either failure, so the user can try again.
        assertEquals(View.VISIBLE, client.findViewById(R.id.bt_loign).getVisibility());
    }

    @Test
    public void loginToSilentServerCarriesGatewayIdAndEndsByCancelOrAfter30Seconds() throws Exception {
        // the phone is on WiFi, behind an access point
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The BSSID is given in upper-case hex with colons; the login's device id must come out
        // lower-case with the colons removed.
        shadowOf(wifi).setBSSID("0A:1B:2C:3D:4E:5F");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The real server gives way to a bare listener that accepts but never answers, so the
        // login stays pending.
        server.close();
        try (ServerSocket silent = new ServerSocket(PORT)) {
            // accept gives up after 10 s instead of hanging if the client never connects.
            silent.setSoTimeout(10000);
            ToyVpnClient client = login("lab", "alice", "alice-pw");
            // the login is under way and gets no answer; its device id is the access point's MAC
            byte[] login = VpnServer.readFrame(new DataInputStream(silent.accept().getInputStream()));
            // The device id is the last line of the login payload.
            assertTrue(new String(login, StandardCharsets.UTF_8).endsWith("\n0a1b2c3d4e5f"));
            WaitDialog wait = (WaitDialog) ShadowDialog.getLatestDialog();
            // Cancel must close the dialog and bring back the login screen while the connection
            // still waits unanswered.
            wait.findViewById(R.id.bt_cancel).performClick();
            waitFor(() -> client.findViewById(R.id.bt_loign).getVisibility() == View.VISIBLE);
            assertTrue(!wait.isShowing());
            assertTrue(screen(client) instanceof LoginView);
            // left alone, the login fails after its 30 s, and the service does not go on as if connected
            client.findViewById(R.id.bt_loign).performClick();
            // The second connection is accepted but never read, so the client waits on its own
            // timeout.
            silent.accept();
            // Sleeping the full 30 s lets the client's timeout fire, which makes this test take at
            // least that long.
            Thread.sleep(30000);
            waitFor(() -> client.findViewById(R.id.bt_loign).getVisibility() == View.VISIBLE);
            assertEquals("登录失败: 1", ShadowToast.getTextOfLatestToast());
            // Zero means no foreground notification was ever posted, so neither login made the
            // service act as connected.
            assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
        }
    }

    @Test
    public void turnButtonDisconnects() throws Exception {
        ToyVpnClient client = connect("alice");
        TextView runTime = client.findViewById(R.id.viewRunTime);
        // Waits for exactly 00:00:02, so the run time shown before the reset is known.
        waitFor(() -> "00:00:02".equals(runTime.getText().toString()));
        client.findViewById(R.id.bt_turn).performClick();
        // The switch back to login happens within the click; the server notices the disconnect
        // only later.
        assertTrue(screen(client) instanceof LoginView);
        waitFor(() -> !server.online("lab", "alice"));
        // the next session's run time starts again from zero
        client.findViewById(R.id.bt_loign).performClick();
        // This waits on the TextView taken before the disconnect, so the new session must update
        // that same view.
        waitFor(() -> "00:00:01".equals(runTime.getText().toString()));
        waitFor(() -> screen(client) instanceof StateView);
    }

    @Test
    public void packetsFlowBetweenTunAndServerAndRoutesFollowTable() throws Exception {
        connect("alice");
        DataOutputStream[] bob = new DataOutputStream[1];
        try (Socket socket = session("bob", bob)) {
            byte[] out = ipv4("10.8.0.3", "to bob");
            // Writing to the phone end plays an app sending through the tun: the client must read
            // the packet and forward it as one 'D' frame.
            new FileOutputStream(ShadowVpnServiceBuilder.phoneEnd).write(out);
            byte[] frame = VpnServer.readFrame(new DataInputStream(socket.getInputStream()));
            assertEquals('D', frame[0]);
            // Past its type byte, the frame must equal the packet byte for byte.
            assertTrue(Arrays.equals(out, Arrays.copyOfRange(frame, 1, frame.length)));

            byte[] in = ipv4("10.8.0.2", "to alice");
            // bob sends to alice's address. The server relays it to alice's session, and the
            // client must write it into the tun.
            VpnServer.writeFrame(bob[0], 'D', in);
            byte[] buffer = new byte[100];
            // The read runs on another thread so the 10 s limit on get bounds it; on the test
            // thread, a read with nothing to read would block the test forever.
            int n = Executors.newSingleThreadExecutor().submit(
                    () -> new FileInputStream(ShadowVpnServiceBuilder.phoneEnd).read(buffer)).get(10, TimeUnit.SECONDS);
            assertTrue(Arrays.equals(in, Arrays.copyOf(buffer, n)));
        }
        // the OS ends the service while the phone's apps keep sending: its thread stops with it
        Thread apps = new Thread(() -> {
            try {
                FileOutputStream tun = new FileOutputStream(ShadowVpnServiceBuilder.phoneEnd);
                while (true) {
                    tun.write(ipv4("10.8.0.9", "more"));
                }
            } catch (java.io.IOException closed) {
                // the app's end is closed
            }
        });
        // Daemon, so the writer never keeps the JVM alive whatever state it is left in.
        apps.setDaemon(true);
        apps.start();
        // Gives the writer time to start flooding the tun, so onDestroy runs while packets are
        // still arriving.
        Thread.sleep(200);
        service.onDestroy();
        // The check runs right after onDestroy, so ToyVpnThread must be gone before onDestroy
        // returns.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue(!t.getName().equals("ToyVpnThread"));
        }
        // base route, then the table: a property under 10 unless our address is listed; 10 and
        // more for a listed address of ours, unless we are the entry's own address
        assertEquals("[10.8.0.0/24, 10.9.0.0/16, 10.11.0.0/16]", ShadowVpnServiceBuilder.last.routes.toString());
    }

    @Test
    public void loginElsewhereReturnsToLogin() throws Exception {
        ToyVpnClient client = connect("alice");
        // A second session for alice makes the server send the client 'K'. The try closes that
        // socket once the client is back at login.
        try (Socket elsewhere = session("alice", new DataOutputStream[1])) {
            waitFor(() -> screen(client) instanceof LoginView);
            assertEquals("你的账号在其他地方登陆", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void notificationOpensClient() throws Exception {
        connect("alice");
        // The service must have gone to the foreground, and its notification's content intent must
        // target the client activity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ToyVpnClient.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionLinksAndReturns12() throws Exception {
        ToyVpnClient client = connect("alice");
        client.findViewById(R.id.aboutLinear).performClick();
        // About is started for a result; its intent is replayed into a fresh Robolectric activity
        // so the screen can be inspected.
        Intent started = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("V1.1", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        // Each row must open an ACTION_VIEW with an http link; the hosts are not checked.
        for (int row : new int[] {R.id.homeLinear, R.id.feedbackLinear, R.id.companyappLinear}) {
            about.findViewById(row).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getData().toString().startsWith("http://"));
        }
        about.findViewById(R.id.bt_back).performClick();
        assertEquals(12, shadowOf(about).getResultCode());
        assertTrue(about.isFinishing());
    }

    @Test
    public void interfaceThatNeverComesUpEndsWaitOnLogin() throws Exception {
        server.close();
        Path accounts = Files.createTempFile("accounts", "");
        Files.write(accounts, "account lab carol carol-pw 0.0.0.0 255.255.255.0\n".getBytes(StandardCharsets.UTF_8));
        server = new VpnServer(PORT, accounts);
        List<Throwable> died = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any background thread are collected instead of printed, so a crash
        // during the failed setup fails the assert below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            ToyVpnClient client = login("lab", "carol", "carol-pw");
            waitFor(() -> client.findViewById(R.id.bt_loign).getVisibility() == View.VISIBLE);
            // The extra half second gives a late crash time to reach the handler before the check.
            Thread.sleep(500);
            assertTrue(screen(client) instanceof LoginView);
            assertEquals("[]", died.toString());
        } finally {
            // The previous handler is restored even on failure, so later tests report crashes as
            // usual.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void qrCodeFillsFieldsAndConnects() throws Exception {
        ToyVpnClient client = launch();
        waitFor(() -> screen(client) instanceof LoginView);
        CaptureActivity capture = ToyVpnClientTest.scan(client);
        // An all-zero NV21 frame, 640x480 luminance plus half as much chroma, holds no code, so
        // scanning must go on.
        ToyVpnClientTest.preview(capture, new byte[640 * 480 * 3 / 2]);
        assertTrue(!capture.isFinishing());
        // The code's password field carries the password in Base64, without line breaks.
        String secret = Base64.encodeToString("alice-pw".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The issue time is the current time in seconds, so the code is fresh.
        ToyVpnClientTest.preview(capture, ToyVpnClientTest.qrFrame(ToyVpnClientTest.loginCode(secret, System.currentTimeMillis() / 1000)));
        assertTrue(capture.isFinishing());
        ToyVpnClientTest.returnResult(client, capture);
        // The user field is filled from the code, and the login then starts without a click.
        assertEquals("alice", ((EditText) client.findViewById(R.id.et_user)).getText().toString());
        waitFor(() -> screen(client) instanceof StateView);
        assertTrue(server.online("lab", "alice"));
        // a code without its secret starts no login; the password typed after it is taken as typed
        client.findViewById(R.id.bt_turn).performClick();
        capture = ToyVpnClientTest.scan(client);
        ToyVpnClientTest.preview(capture, ToyVpnClientTest.qrFrame(ToyVpnClientTest.loginCode("", System.currentTimeMillis() / 1000)));
        ToyVpnClientTest.returnResult(client, capture);
        // An empty secret counts as an empty field and gets the same toast as an empty typed
        // field.
        assertEquals("参数不能空", ShadowToast.getTextOfLatestToast());
        ((EditText) client.findViewById(R.id.et_password)).setText("alice-pw");
        client.findViewById(R.id.bt_loign).performClick();
        waitFor(() -> screen(client) instanceof StateView);
    }
}
