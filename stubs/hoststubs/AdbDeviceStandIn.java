/*
 * Serves both loopback sockets from daemon threads, one per connection. Pairing parses the host's
 * key into pairedKeys, and adbd accepts a host only once its token is signed by one of those keys,
 * so pairing must come first on the same instance. Each shell runs on its own thread, and every
 * writer shares the socket's output through the synchronized write.
 */
package hoststubs;

import com.topjohnwu.superuser.CallbackList;
import com.topjohnwu.superuser.Shell;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a device's adbd with wireless debugging on, and its pairing service, on loopback.
 * adbd speaks the ADB protocol: it challenges the host with a token and accepts only a signature
 * made by a key that was paired; its "shell,v2" service runs the command through the shell
 * stand-in and streams its output. Pairing (SPAKE2 on a device, served by no package) is a plain
 * exchange here: the host sends the code that this device shows and its adb public key, one line
 * each; with the right code the key is trusted and "OK" comes back, else the connection closes.
 */
public final class AdbDeviceStandIn implements AutoCloseable {
    private static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f,
            A_OKAY = 0x59414b4f, A_CLSE = 0x45534c43, A_WRTE = 0x45545257;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2;

    private final ServerSocket adbd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final ServerSocket pairing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final List<BigInteger[]> pairedKeys = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** The code the device shows in its pairing dialog. */
    public final String pairingCode = String.format("%06d", random.nextInt(1_000_000));

    public AdbDeviceStandIn() throws IOException {
        accept(adbd, this::serveAdb);
        accept(pairing, this::servePairing);
    }

    public int adbPort() {
        return adbd.getLocalPort();
    }

    public int pairingPort() {
        return pairing.getLocalPort();
    }

    private interface Handler {
        void serve(Socket socket) throws IOException;
    }

    private static void accept(ServerSocket server, Handler handler) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> {
                        try (socket) {
                            handler.serve(socket);
                        } catch (IOException ignored) {
                            // the host hung up
                        }
                    });
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void servePairing(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String code = in.readLine();
        String publicKey = in.readLine();
        if (pairingCode.equals(code) && publicKey != null) {
            pairedKeys.add(rsaKey(publicKey));
            socket.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Modulus and exponent of an adb public key: base64 of {len, n0inv, n[len], rr[len], e}, little endian, then " user@host". */
    private static BigInteger[] rsaKey(String adbPublicKey) {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(adbPublicKey.trim().split("\\s+")[0])).order(ByteOrder.LITTLE_ENDIAN);
        byte[] n = new byte[b.getInt() * 4];
        b.position(8);
        b.get(n);
        for (int i = 0; i < n.length / 2; i++) {
            byte x = n[i];
            n[i] = n[n.length - 1 - i];
            n[n.length - 1 - i] = x;
        }
        b.position(8 + 2 * n.length);
        return new BigInteger[]{new BigInteger(1, n), BigInteger.valueOf(b.getInt())};
    }

    private boolean signedByPairedKey(byte[] signature, byte[] token) {
        for (BigInteger[] key : pairedKeys) {
            // Checks only that the signature raised to the key's exponent ends with the 20 token
            // bytes, unlike adbd, which verifies the full PKCS#1 SHA-1 padding around them.
            byte[] plain = new BigInteger(1, signature).modPow(key[1], key[0]).toByteArray();
            if (plain.length >= token.length
                    && Arrays.equals(Arrays.copyOfRange(plain, plain.length - token.length, plain.length), token)) {
                return true;
            }
        }
        return false;
    }

    private void serveAdb(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        if (read(in).command != A_CNXN) return;
        byte[] token = new byte[20];
        random.nextBytes(token);
        write(out, A_AUTH, AUTH_TOKEN, 0, token);
        while (true) {
            Message m = read(in);
            if (m.command != A_AUTH) return;
            if (m.arg0 != AUTH_SIGNATURE) return; // an unpaired public key: wireless debugging refuses it
            if (signedByPairedKey(m.payload, token)) break;
            write(out, A_AUTH, AUTH_TOKEN, 0, token);
        }
        write(out, A_CNXN, 0x01000001, 1024 * 1024,
                "device::ro.product.name=standin;ro.product.model=standin;ro.product.device=standin;features=shell_v2,cmd\0"
                        .getBytes(StandardCharsets.UTF_8));
        AtomicInteger ids = new AtomicInteger();
        while (true) {
            Message m = read(in);
            if (m.command == A_OPEN) {
                String service = new String(m.payload, StandardCharsets.UTF_8).replace("\0", "");
                int local = ids.incrementAndGet();
                int remote = m.arg0;
                if (!service.startsWith("shell,v2,raw:")) {
                    write(out, A_CLSE, 0, remote, new byte[0]);
                    continue;
                }
                write(out, A_OKAY, local, remote, new byte[0]);
                String command = service.substring("shell,v2,raw:".length());
                Thread shell = new Thread(() -> runShell(out, local, remote, command));
                shell.setDaemon(true);
                shell.start();
            } else if (m.command == A_WRTE) {
                // Acknowledges writes but drops their data, unlike adbd, which passes it to the
                // shell's input.
                write(out, A_OKAY, m.arg1, m.arg0, new byte[0]);
            }
        }
    }

    private void runShell(OutputStream out, int local, int remote, String command) {
        try {
            int code = Shell.cmd(command).to(new CallbackList<String>() {
                @Override
                public void onAddElement(String line) {
                    try {
                        write(out, A_WRTE, local, remote, shellPacket(1, (line + "\n").getBytes(StandardCharsets.UTF_8)));
                    } catch (IOException ignored) {
                        // the host closed the stream
                    }
                }
            }).exec().getCode();
            write(out, A_WRTE, local, remote, shellPacket(3, new byte[]{(byte) code}));
            write(out, A_CLSE, local, remote, new byte[0]);
        } catch (IOException ignored) {
            // the host hung up
        }
    }

    /** A shell protocol v2 packet: id (1 stdout, 2 stderr, 3 exit), length, data. */
    private static byte[] shellPacket(int id, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) id).putInt(data.length).put(data).array();
    }

    private static final class Message {
        int command, arg0, arg1;
        byte[] payload;
    }

    /**
     * The magic is not checked here, unlike adbd, which drops a message whose magic is not the
     * complement of its command.
     */
    private static Message read(DataInputStream in) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message();
        m.command = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        m.payload = new byte[b.getInt()];
        in.readFully(m.payload);
        return m;
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int sum = 0;
        for (byte x : payload) sum += x & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).put(payload);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        adbd.close();
        pairing.close();
    }
}
