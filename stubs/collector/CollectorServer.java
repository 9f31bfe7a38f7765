// Stand-in for a Proviso (APS-based) collector's management port, the peer of
// com.elsadex.ap.net.ConfReload / Collector / ReloadMessage (confReload after an install).
// It is not a collector: it reloads nothing, it only answers the reload protocol and prints each reload.
//
//   java -cp target/ProvisoPackInstaller.jar collector.CollectorServer <port>
//
// Request (Collector.sendReloadMessage):  "BeginMGMT\nReload: <X>\nEnd.\n"
// Reply, read by Collector with readLine until close or a 2 s timeout and checked by processResponse:
//   line 0 ends ":Created", line 2 ends "MGMT Ack", line 3 ends ":Removed".
// A reload name outside ReloadMessage's four gets "MGMT Nack" on line 2; a malformed request gets one error line.
package collector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class CollectorServer {

    private static final List<String> RELOADS =
            Arrays.asList("PVMFormulas", "PVMMibs", "PVMRequests", "PVMResources");
    private static final int READ_TIMEOUT_MS = 10000;

    private int sessions;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java collector.CollectorServer <port>");
            System.exit(2);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Collector stand-in on port " + server.getLocalPort());
        new CollectorServer().serve(server);
    }

    void serve(ServerSocket server) throws IOException {
        while (true) {
            Socket socket = server.accept();
            try {
                answer(socket);
            } catch (IOException e) {
                System.out.println(socket.getRemoteSocketAddress() + ": " + e);
            } finally {
                socket.close();
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        socket.setSoTimeout(READ_TIMEOUT_MS);
        String from = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = socket.getOutputStream();

        String line = in.readLine();
        if (line == null || !line.trim().equals("BeginMGMT")) {
            reply(out, "MGMT Error: expected BeginMGMT, got " + line);
            System.out.println(from + ": bad request, first line " + line);
            return;
        }
        String reload = null;
        while ((line = in.readLine()) != null && !line.trim().equals("End.")) {
            if (line.startsWith("Reload:")) {
                reload = line.substring("Reload:".length()).trim();
            }
        }
        if (line == null || reload == null) {
            String error = line == null ? "no End. line" : "no Reload line";
            reply(out, "MGMT Error: " + error);
            System.out.println(from + ": bad request, " + error);
            return;
        }
        int session = ++sessions;
        boolean known = RELOADS.contains(reload);
        reply(out, "MGMT session " + session + ":Created",
                "Reload: " + reload,
                known ? "MGMT Ack" : "MGMT Nack: unknown reload " + reload,
                "MGMT session " + session + ":Removed");
        System.out.println(from + ": reload " + reload + (known ? "" : " (unknown, refused)"));
    }

    private static void reply(OutputStream out, String... lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String l : lines) {
            text.append(l).append('\n');
        }
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
