// Stand-in for the IFSC lookup server that BankDetailsActivity calls (that server cannot be reached here).
// A small HTTP server on 127.0.0.1: GET /{IFSC} answers {"BANK": ..., "BRANCH": ..., "IFSC": ...} from a
// tab-separated table file (stubs/ifsc/ifsc.tsv), and 404 for a code the table does not hold.
// Point the app at it with the system property ifsc.url=http://127.0.0.1:{port}/
// Run alone: java -cp target/classes ifsc.IfscServer [port] [table]
package ifsc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class IfscServer {

    private final HttpServer server;

    public IfscServer(int port, Path table) throws IOException {
        Map<String, String[]> rows = new HashMap<>();
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            if (cols.length == 3 && !line.startsWith("#")) rows.put(cols[0].trim().toUpperCase(), cols);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String code = exchange.getRequestURI().getPath().substring(1).toUpperCase();
            String[] row = "GET".equals(exchange.getRequestMethod()) ? rows.get(code) : null;
            byte[] body = (row == null ? "\"Not Found\""
                    : "{\"BANK\":\"" + json(row[1]) + "\",\"BRANCH\":\"" + json(row[2]) + "\",\"IFSC\":\"" + code + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(row == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String json(String s) {
        return s.trim().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        IfscServer s = new IfscServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/ifsc/ifsc.tsv"));
        System.out.println("IFSC stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }
}
