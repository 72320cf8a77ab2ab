/*
 * Reads the accounts file once, keeping accounts under GROUP/USER keys and each group's route
 * entries joined by ';' with their fields joined by ','. A daemon thread accepts connections and
 * gives each one its own daemon thread in serve. serve checks the first frame, registers the
 * Session under its key and relays 'D' frames through relay until the client leaves. It then
 * removes only its own Session, so a newer one under the same key stays. close stops accepting,
 * waits for the acceptor to exit, then closes every session socket.
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's VPN server, which can't be had here (see README); libgnstun's
 * stand-in, gnstun.c, talks to it. Runs by hand as {@code java stubs/VpnServer.java PORT ACCOUNTS}
 * and in-process in the tests, on this machine's loopback.
 *
 * The accounts file has a line an account, {@code account GROUP USER PASSWORD ADDRESS MASK}, and a
 * line a route entry of a group's table, {@code route GROUP ADDRESS MASK ADDRESS PROPERTY LIST},
 * as ToyVpnService.ParseRouterTabel reads them. A login of an unknown group, user or password is
 * refused with a reason; a good one gets its address, mask and the group's route table, and drops
 * an older session of the same account as logged in elsewhere. Each IPv4 packet goes to the
 * session of the same group whose address is its destination; the rest are dropped.
 *
 * Wire: frames of a type byte, a 2-byte length and the payload: 'L' login (group, user, password,
 * local addresses and device id, one a line), 'O' accepted (address, mask, route table, one a
 * line), 'R' refused (the reason), 'K' logged in elsewhere, 'D' one packet.
 */
public class VpnServer implements Closeable {
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String> routeTables = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ServerSocket listener;
    private final Thread acceptor;

    public VpnServer(int port, Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account") && f.length == 6) {
                accounts.put(f[1] + "/" + f[2], new String[] {f[3], f[4], f[5]});
            } else if (f[0].equals("route") && f.length == 7) {
                String entry = String.join(",", f[2], f[3], f[4], f[5], f[6]);
                routeTables.merge(f[1], entry, (a, b) -> a + ";" + b);
            }
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "VpnServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        new VpnServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("VpnServer on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    /** Whether GROUP's USER has a session. */
    public boolean online(String group, String user) {
        return sessions.containsKey(group + "/" + user);
    }

    @Override
    public void close() throws IOException {
        listener.close();
        try {
            acceptor.join();  // the port is free once the thread blocked in accept has left it
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Session s : sessions.values()) {
            s.socket.close();
        }
    }

    public static void writeFrame(DataOutputStream out, char type, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeShort(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /** Reads a frame: its type is element 0 of the result, its payload the rest. */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        byte type = in.readByte();
        byte[] frame = new byte[1 + in.readUnsignedShort()];
        frame[0] = type;
        in.readFully(frame, 1, frame.length - 1);
        return frame;
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = listener.accept();
                Thread t = new Thread(() -> serve(socket), "VpnServer session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private static final class Session {
        final Socket socket;
        final DataOutputStream out;
        final String group;
        final String address;

        Session(Socket socket, DataOutputStream out, String group, String address) {
            this.socket = socket;
            this.out = out;
            this.group = group;
            this.address = address;
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        String key = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            byte[] login = readFrame(in);
            String[] f = new String(login, 1, login.length - 1, StandardCharsets.UTF_8).split("\n", -1);
            if (login[0] != 'L' || f.length < 3) {
                return;
            }
            key = f[0] + "/" + f[1];
            String[] account = accounts.get(key);
            if (accounts.keySet().stream().noneMatch(k -> k.startsWith(f[0] + "/"))) {
                writeFrame(out, 'R', "组名不存在".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (account == null || !account[0].equals(f[2])) {
                writeFrame(out, 'R', "用户名或密码错误".getBytes(StandardCharsets.UTF_8));
                return;
            }
            session = new Session(s, out, f[0], account[1]);
            Session older = sessions.put(key, session);
            if (older != null) {
                writeFrame(older.out, 'K', new byte[0]);
                older.socket.close();
            }
            String table = routeTables.getOrDefault(f[0], "");
            writeFrame(out, 'O', (account[1] + "\n" + account[2] + "\n" + table).getBytes(StandardCharsets.UTF_8));
            while (true) {
                byte[] frame = readFrame(in);
                if (frame[0] == 'D') {
                    relay(session, frame);
                }
            }
        } catch (EOFException | java.net.SocketException gone) {
            // the client left
        } catch (IOException e) {
            System.err.println("VpnServer: " + e);
        } finally {
            if (session != null) {
                sessions.remove(key, session);
            }
        }
    }

    private void relay(Session from, byte[] frame) {
        // frame[0] is the type: the IPv4 header starts at 1, its destination at 1 + 16
        if (frame.length < 21 || (frame[1] >> 4 & 0xf) != 4) {
            return;
        }
        String destination = (frame[17] & 0xff) + "." + (frame[18] & 0xff) + "." + (frame[19] & 0xff) + "." + (frame[20] & 0xff);
        for (Session to : sessions.values()) {
            if (to != from && to.group.equals(from.group) && to.address.equals(destination)) {
                try {
                    writeFrame(to.out, 'D', java.util.Arrays.copyOfRange(frame, 1, frame.length));
                } catch (IOException e) {
                    // that session is going away
                }
                return;
            }
        }
    }
}
