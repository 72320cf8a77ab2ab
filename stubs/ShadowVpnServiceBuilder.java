/*
 * Records the addresses and routes the app adds, and on establish swaps a socket pair in for the
 * tun device.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's tun device: a Robolectric shadow of VpnService.Builder (registered in
 * robolectric.properties, see README). The JVM lacks InetAddress.parseNumericAddress, so the
 * String forms of addAddress and addRoute hand on to the InetAddress forms; establish() gives the
 * app one end of a packet socket pair (tunpair.c) and the other end to the tests, which play the
 * phone's apps. What the last established interface got stays readable here.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    static {
        System.loadLibrary("tunpair");
    }

    /** The last interface established. */
    public static volatile ShadowVpnServiceBuilder last;
    /** The phone's end of the last interface: what the app writes comes out here. */
    public static volatile FileDescriptor phoneEnd;

    public final List<String> addresses = new CopyOnWriteArrayList<>();
    public final List<String> routes = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    /**
     * This establish always gives a descriptor, unlike Android's, which returns null for an app
     * that is not prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        FileDescriptor app = new FileDescriptor();
        FileDescriptor phone = new FileDescriptor();
        pair(app, phone);
        phoneEnd = phone;
        last = this;
        return new ParcelFileDescriptor(app);
    }

    private static native void pair(FileDescriptor app, FileDescriptor phone);
}
