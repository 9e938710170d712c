package hoststubs;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host half of wireless debugging pairing (SPAKE2 over TLS on a device, which no
 * package serves): the plain exchange that {@link AdbDeviceStandIn}'s pairing service takes. It
 * sends the pairing code and the host's adb public key; a device that refuses the code closes the
 * connection, which ends here as an EOFException, as a failed handshake would.
 */
public final class AdbPairingClient {
    private AdbPairingClient() {
    }

    public static void pair(String host, int port, String code, String adbPublicKey) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            out.write((code.trim() + "\n" + adbPublicKey.trim() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!"OK".equals(answer)) {
                throw new EOFException("pairing refused");
            }
        }
    }
}
