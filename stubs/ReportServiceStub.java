// Stand-in for the diagnostics report service (DiagnosticReportUploader.ENDPOINT), for tests and
// manual runs on 127.0.0.1 only. It takes POST /api/lite-diagnostics/v1/reports: the body must be
// a JSON object with schemaVersion 1 and a reportId equal to the Idempotency-Key header. It keeps
// each report and answers 201 {"reportId", "receivedAt"}; a repeat of a key gets the same receipt.
// Point the app at it with -Ddashcam.reportEndpoint=http://127.0.0.1:PORT/api/lite-diagnostics/v1/reports
// Standalone: java stubs/ReportServiceStub.java [PORT=8095]
// Tests: ReportServiceStub s = ReportServiceStub.start(0); ... s.port ...; s.stop();
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReportServiceStub {
    public static final String PATH = "/api/lite-diagnostics/v1/reports";
    static final int MAX_BYTES = 1024 * 1024;

    public final int port;
    private final HttpServer server;
    private final Map<String, byte[]> reports = new ConcurrentHashMap<>();
    private final Map<String, String> receipts = new ConcurrentHashMap<>();

    private ReportServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        server.createContext(PATH, x -> { try { handle(x); } catch (IOException | RuntimeException ignored) { } finally { x.close(); } });
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static ReportServiceStub start(int port) throws IOException { return new ReportServiceStub(port); }

    public void stop() { server.stop(0); }

    /** The body kept for a report id, or null. */
    public byte[] report(String id) { return reports.get(id); }

    private void handle(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod()) || !PATH.equals(x.getRequestURI().getPath())) { send(x, 404, "{}"); return; }
        byte[] body;
        try (InputStream in = x.getRequestBody()) { body = in.readNBytes(MAX_BYTES + 1); }
        if (body.length > MAX_BYTES) { send(x, 413, "{}"); return; }
        String key = x.getRequestHeaders().getFirst("Idempotency-Key");
        Object json;
        try { json = new Json(new String(body, StandardCharsets.UTF_8)).document(); } catch (IllegalArgumentException e) { json = null; }
        if (key == null || !(json instanceof Map)) { send(x, 400, "{}"); return; }
        Map<?, ?> report = (Map<?, ?>) json;
        if (!key.equals(report.get("reportId")) || !Double.valueOf(1).equals(report.get("schemaVersion"))) { send(x, 422, "{}"); return; }
        reports.putIfAbsent(key, body);
        String receipt = receipts.computeIfAbsent(key, id -> "{\"reportId\":\"" + id.replace("\\", "\\\\").replace("\"", "\\\"")
            + "\",\"receivedAt\":\"" + Instant.now() + "\"}");
        send(x, 201, receipt);
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
    }

    /** A strict JSON reader: objects to Map, arrays to List, numbers to Double. */
    static final class Json {
        private final String s;
        private int i;
        Json(String s) { this.s = s; }

        Object document() { Object v = value(); space(); if (i != s.length()) throw fail(); return v; }

        private Object value() {
            space();
            if (i >= s.length()) throw fail();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (peek('}')) return map;
                do { space(); String k = string(); space(); expect(':'); map.put(k, value()); space(); } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (peek(']')) return list;
                do { list.add(value()); space(); } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            try { return Double.valueOf(s.substring(start, i)); } catch (NumberFormatException e) { throw fail(); }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail();
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw fail();
                if (c != '\\') { out.append(c); continue; }
                if (i >= s.length()) throw fail();
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail();
                        try { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); } catch (NumberFormatException x) { throw fail(); }
                        i += 4;
                        break;
                    case '"': case '\\': case '/': out.append(e); break;
                    default: throw fail();
                }
            }
        }

        private void space() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
        private boolean peek(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!peek(c)) throw fail(); }
        private IllegalArgumentException fail() { return new IllegalArgumentException("Not JSON at " + i); }
    }

    public static void main(String[] args) throws IOException {
        ReportServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Report service stand-in on http://127.0.0.1:" + stub.port + PATH);
    }
}
