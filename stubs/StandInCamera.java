// Stand-in for the MStar-scheme Wi-Fi dash cam (the device MstarScheme/MstarProtocol talk to), for
// tests and manual runs on 127.0.0.1 only. It serves the video files of a folder: folder/Normal/*
// as /SD/Normal/* (listed for property=DCIM) and folder/Event/* as /SD/Event/* (property=Event),
// with Range, a generated JPEG thumbnail per video at /thumb/{Normal|Event}/NAME, the settings menu
// /cammenu.xml with current values (Config.cgi get/set), the record toggle, a bounded MJPEG stream
// at /cgi-bin/liveMJPEG, and 404 for every other path (so other schemes' probes fail).
// Standalone: java stubs/StandInCamera.java [PORT=8090] [FOLDER=$TMPDIR/standin-sd]; an empty folder gets demo files.
// Tests: StandInCamera cam = StandInCamera.start(0, folder); ... cam.port ...; cam.stop();
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StandInCamera {
    /** Per menu: title in /cammenu.xml, key in "get Camera.Menu.*", property of "set", then the values (first is current). */
    static final String[][] MENUS = {
        {"Video Resolution", "VideoRes", "Videores", "1080P30", "720P60", "720P30"},
        {"Looping Video", "LoopingVideo", "LoopingVideo", "1MIN", "3MIN", "5MIN"},
        {"GSensor Sensitivity", "GSensor", "GSensor", "OFF", "LEVEL0", "LEVEL2", "LEVEL4"},
        {"RecordWithAudio", "RecordWithAudio", "RecordWithAudio", "ON", "OFF"},
        {"DateLogoStamp", "DateLogoStamp", "DateLogoStamp", "DATELOGO", "DATE", "OFF"},
        {"Flicker", "Flicker", "Flicker", "50HZ", "60HZ"},
        {"EXPO", "EV", "Exposure", "EVN100", "EV0", "EVP100"},
        {"White Balance", "AWB", "AWB", "AUTO", "DAYLIGHT", "CLOUDY"},
        {"MTD", "MTD", "MTD", "OFF", "LOW", "HIGH"},
    };
    static final String FW = "SI1.0;MSTAR;8339;2024-01-01;loopback;StandIn MStar";
    static final int LIVE_FRAMES = 300; // 30 s at 10 frames/s, unless the client closes first

    public final int port;
    private final HttpServer server;
    private final ExecutorService pool;
    private final File root;
    private final Map<String, String> values = new LinkedHashMap<>();
    private boolean recording, playback;
    private String camid = "front";

    private StandInCamera(int port, File root) throws IOException {
        if (port == 80 || port == 8081 || port == 8082) throw new IllegalArgumentException("Ports 80, 8081 and 8082 make the app probe other hosts");
        this.root = root;
        for (String[] m : MENUS) values.put(m[1], m[3]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-camera"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", x -> { try { handle(x); } catch (IOException | RuntimeException ignored) { } finally { x.close(); } });
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Serves folder on 127.0.0.1:port (0 picks a free port, read it from {@link #port}). */
    public static StandInCamera start(int port, File folder) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new StandInCamera(port, folder);
    }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String reply = null;
        File f;
        if (path.equals("/cgi-bin/Config.cgi")) synchronized (this) { reply = config(q); }
        else if (path.equals("/cammenu.xml")) { send(x, "text/xml", menuXml()); return; }
        else if (path.equals("/cgi-bin/liveMJPEG")) { live(x); return; }
        else if (path.startsWith("/SD/") && (f = video(path.substring(4))) != null) { media(x, f); return; }
        else if (path.startsWith("/thumb/") && (f = video(path.substring(7))) != null) { send(x, "image/jpeg", jpeg(f.getName().hashCode(), 0)); return; }
        if (reply == null) { x.sendResponseHeaders(404, -1); return; }
        send(x, reply.startsWith("<") ? "text/xml" : "text/plain", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Config.cgi: answers text "key=value" lines ending "OK", "0\nOK" for writes, XML for listings, null (404) otherwise. */
    private String config(Map<String, String> q) {
        String action = String.valueOf(q.get("action")), p = q.get("property"), v = q.get("value");
        if (p == null) return null;
        switch (action) {
            case "dir": case "reardir": case "trddir": return listing(action.equals("dir"), p, q);
            case "setcamid":
                if (!p.equals("Camera.Preview.Source.1.Camid") || !("front".equals(v) || "rear".equals(v))) return "703\nERROR\n";
                camid = v; return "0\nOK\n";
            case "get": {
                StringBuilder b = new StringBuilder();
                if (p.equals("Camera.Preview.RTSP.av")) b.append(p).append("=1\n");
                else if (p.equals("Camera.Menu.FWversion")) b.append(p).append('=').append(FW).append('\n');
                else if (p.equals("Camera.Preview.Source.1.Camid")) b.append(p).append('=').append(camid).append('\n');
                else if (p.equals("Camera.Preview.MJPEG.status.*")) b.append("Camera.Preview.MJPEG.status.record=").append(recording ? "Recording" : "Standby")
                    .append("\nCamera.Preview.MJPEG.status.mode=").append(playback ? "Playback" : "Videomode").append('\n');
                else if (p.equals("Camera.Menu.*")) values.forEach((k, val) -> b.append("Camera.Menu.").append(k).append('=').append(val).append('\n'));
                else return "703\nERROR\n";
                return b.append("OK\n").toString();
            }
            case "set":
                if (p.equals("Video") && "record".equals(v)) recording = !recording;
                else if (p.equals("Playback") && ("enter".equals(v) || "exit".equals(v))) playback = v.equals("enter");
                else {
                    String[] menu = Arrays.stream(MENUS).filter(m -> m[2].equals(p)).findFirst().orElse(null);
                    if (menu == null || !Arrays.asList(menu).subList(3, menu.length).contains(v)) return "703\nERROR\n";
                    values.put(menu[1], v);
                }
                return "0\nOK\n";
            default: return null;
        }
    }

    private String listing(boolean front, String property, Map<String, String> q) {
        String dir = property.equals("DCIM") ? "Normal" : property.equals("Event") ? "Event" : null;
        if (dir == null) return null;
        List<File> files = front ? videos(new File(root, dir)) : List.of(); // no rear or third camera
        int from = Math.max(0, Integer.parseInt(q.getOrDefault("from", "0"))), count = Math.max(0, Integer.parseInt(q.getOrDefault("count", "32")));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(property).append(">\n");
        for (File f : files.subList(Math.min(from, files.size()), Math.min(from + count, files.size())))
            b.append("<file><name>/SD/").append(dir).append('/').append(esc(f.getName())).append("</name><format>").append(ext(f))
                .append("</format><size>").append(f.length()).append("</size><attr>").append(f.canWrite() ? "RW" : "RO")
                .append("</attr><time>").append(time.format(new Date(f.lastModified()))).append("</time></file>\n");
        return b.append("<amount>").append(files.size()).append("</amount>\n</").append(property).append(">\n").toString();
    }

    private static byte[] menuXml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<camera>\n");
        for (String[] m : MENUS) {
            b.append("<menu title=\"").append(m[0]).append("\" id=\"").append(m[2]).append("\">");
            for (int i = 3; i < m.length; i++) b.append("<item id=\"").append(m[i]).append("\">").append(m[i]).append("</item>");
            b.append("</menu>\n");
        }
        return b.append("</camera>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Whole file (200) or one "bytes=a-b", "bytes=a-" or "bytes=-n" range (206 + Content-Range, 416 past the end). */
    private static void media(HttpExchange x, File f) throws IOException {
        long size = f.length(), start = 0, end = size - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)");
        if (partial) {
            String[] se = range.substring(6).split("-", -1);
            if (se[0].isEmpty()) start = Math.max(0, size - Long.parseLong(se[1]));
            else { start = Long.parseLong(se[0]); if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1])); }
            if (start >= size || start > end) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + size);
                x.sendResponseHeaders(416, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        x.getResponseHeaders().set("Content-Type", "video/mp4");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        long left = end - start + 1;
        x.sendResponseHeaders(partial ? 206 : 200, left == 0 ? -1 : left);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) out.write(buf, 0, n);
        }
    }

    /** multipart/x-mixed-replace JPEG frames, 10 per second, until LIVE_FRAMES or the client closes. */
    private void live(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            for (int i = 0; i < LIVE_FRAMES; i++) {
                byte[] j = jpeg(camid.hashCode(), i);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(j);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); }
    }

    /** A 160x90 JPEG coloured by seed with a bar at a position set by step (no fonts needed). */
    static byte[] jpeg(int seed, int step) throws IOException {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(seed & 0x7f7f7f | 0x202020));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillRect((step * 8) % 160, 60, 16, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    /** "Normal/NAME" or "Event/NAME" to an existing listed video, else null. */
    private File video(String rel) {
        String[] parts = rel.split("/", -1);
        if (parts.length != 2 || !(parts[0].equals("Normal") || parts[0].equals("Event"))) return null;
        return videos(new File(root, parts[0])).stream().filter(f -> f.getName().equals(parts[1])).findFirst().orElse(null);
    }

    static List<File> videos(File dir) {
        File[] all = dir.listFiles(f -> f.isFile() && Set.of("mp4", "mov", "avi", "ts", "mkv", "m4v").contains(ext(f)));
        List<File> list = new ArrayList<>(Arrays.asList(all == null ? new File[0] : all));
        list.sort(Comparator.comparing(File::getName).reversed());
        return list;
    }

    private static String ext(File f) { String n = f.getName(); return n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT); }
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = args.length > 1 ? new File(args[1]) : new File(System.getProperty("java.io.tmpdir"), "standin-sd");
        if (videos(new File(folder, "Normal")).isEmpty() && videos(new File(folder, "Event")).isEmpty()) {
            long now = System.currentTimeMillis() / 1000 * 1000;
            String[] demo = {"Normal/FILE240101-080000F.MP4", "Normal/FILE240101-080100F.MP4", "Event/EMER240101-080030F.MP4"};
            for (int i = 0; i < demo.length; i++) {
                File f = new File(folder, demo[i]);
                f.getParentFile().mkdirs();
                byte[] bytes = new byte[3000 + 1000 * i];
                new Random(i).nextBytes(bytes);
                try (OutputStream out = new FileOutputStream(f)) { out.write(bytes); }
                f.setLastModified(now - 3_600_000L * (demo.length - i));
            }
        }
        StandInCamera cam = start(port, folder);
        System.out.println("MStar stand-in camera on http://127.0.0.1:" + cam.port + "/ serving " + folder.getAbsolutePath());
    }
}
