// Stand-in for the SilverStream / DataView web server that the installer talks to through
// com.elsadex.ap.net.SilverStreamHTTP (LocalizationJarUtil, SilverStreamStyleSheet, SilverStreamCss,
// DBConnectionInfo.testSilverStreamConnection, restartSilverStream, ToolkitHTTP's Server header check).
// It is not SilverStream: it only stores what is PUT and serves it back, behind HTTP Basic authorization.
//
//   java -cp target/ProvisoPackInstaller.jar silverstream.SilverStreamServer <port> <user> <password> <folder>
//
// - Every request needs "Authorization: Basic base64(user:password)"; otherwise 401.
// - PUT <path> stores the body as <folder>/<path> (201 new, 204 replaced).
// - GET <path> returns <folder>/<path> (404 when absent); HEAD likewise without the body.
//   Nothing is made up: a fresh folder has no DVAppPackBundles.jar and no .css, so those GETs
//   answer 404 until something is PUT or copied there.
// - GET /SilverStream/SessionID answers 200 with a new session id.
// - POST /SilverStream/Administration?action=restart answers 200 and logs the restart.
// - Every answer carries "Server: SilverStream Server/100.0". One line per request goes to stdout.
package silverstream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;

public class SilverStreamServer implements HttpHandler {

    static final String SERVER_HEADER = "SilverStream Server/100.0";
    private static final String SESSION_PATH = "/SilverStream/SessionID";
    private static final String ADMIN_PATH = "/SilverStream/Administration";

    private final String expectedCredentials;
    private final Path root;
    private final SecureRandom random = new SecureRandom();

    public SilverStreamServer(String user, String password, File folder) throws IOException {
        this.expectedCredentials = user + ":" + password;
        this.root = folder.getCanonicalFile().toPath();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("Usage: java silverstream.SilverStreamServer <port> <user> <password> <folder>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[3]);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            System.err.println("Not a folder and cannot be created: " + folder);
            System.exit(2);
        }
        SilverStreamServer handler = new SilverStreamServer(args[1], args[2], folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", handler);
        server.start();
        System.out.println("SilverStream stand-in on port " + server.getAddress().getPort()
                + ", user " + args[1] + ", folder " + handler.root);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status;
        try {
            exchange.getResponseHeaders().set("Server", SERVER_HEADER);
            status = answer(exchange, method, path == null ? "/" : path, query);
        } catch (IOException e) {
            status = 500;
            log("error: " + e);
            try {
                send(exchange, 500, text("Internal error: " + e.getMessage()));
            } catch (IOException | IllegalStateException ignored) {
                // the answer was already under way; closing the exchange ends it
            }
        } finally {
            exchange.close();
        }
        log(method + " " + exchange.getRequestURI() + " " + status);
    }

    private int answer(HttpExchange exchange, String method, String path, String query) throws IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SilverStream\"");
            return send(exchange, 401, text("Unauthorized"));
        }
        if (method.equals("POST")) {
            if (path.equals(ADMIN_PATH)) {
                if (!"action=restart".equals(query)) {
                    return send(exchange, 400, text("Unsupported administration request: " + query));
                }
                log("restart requested: nothing to restart here, stored content is kept");
                return send(exchange, 200, text("Restarting"));
            }
            return send(exchange, 404, text("Not found: " + path));
        }
        if (method.equals("GET") && path.equals(SESSION_PATH)) {
            return send(exchange, 200, text(newSessionId()));
        }
        Path file = resolve(path);
        if (file == null) {
            return send(exchange, 400, text("Bad path: " + path));
        }
        if (method.equals("GET") || method.equals("HEAD")) {
            if (!Files.isRegularFile(file)) {
                return send(exchange, 404, text("Not found: " + path));
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            return send(exchange, 200, Files.readAllBytes(file));
        }
        if (method.equals("PUT")) {
            if (path.endsWith("/") || Files.isDirectory(file)) {
                return send(exchange, 400, text("Cannot store a folder: " + path));
            }
            boolean existed = Files.exists(file);
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                return send(exchange, 409, text("Cannot create the folder for " + path));
            }
            Path temp = Files.createTempFile(file.getParent(), ".put", ".tmp");
            try {
                Files.copy(exchange.getRequestBody(), temp, StandardCopyOption.REPLACE_EXISTING);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
            return send(exchange, existed ? 204 : 201, null);
        }
        exchange.getResponseHeaders().set("Allow", "GET, HEAD, PUT, POST");
        return send(exchange, 405, text("Method not allowed: " + method));
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(header.substring(6).trim());
            return expectedCredentials.equals(new String(decoded, StandardCharsets.ISO_8859_1));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The file for a URL path, or null when the path leaves the folder. */
    private Path resolve(String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        if (relative.length() == 0) {
            return null;
        }
        Path file = root.resolve(relative).normalize();
        return file.startsWith(root) && !file.equals(root) ? file : null;
    }

    private String newSessionId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            id.append(String.format("%02x", bytes[i] & 0xff));
        }
        return id.toString();
    }

    private static byte[] text(String message) {
        return (message + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static int send(HttpExchange exchange, int status, byte[] body) throws IOException {
        drain(exchange.getRequestBody());
        if (exchange.getRequestMethod().equals("HEAD")) {
            if (body != null && body.length > 0) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            exchange.sendResponseHeaders(status, -1);
        } else if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            }
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        return status;
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        while (in.read(buffer) != -1) {
            // discard
        }
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
