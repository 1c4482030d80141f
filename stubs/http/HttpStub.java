/*
 * Stands in for the HTTP services the program calls and that cannot be had here: the update check
 * at start (UpdateChecker/ConfigParser), the usage-statistics upload (AppUsageStats), the cell-id
 * location service (CellLocator) and the static map images (DeviceUtil.openUrl -> ImageFormLoader).
 * One small HTTP server; requests are told apart by what they ask for, not by host:
 *   - a GET with the parameter app_version          -> update-check reply from update.properties
 *   - a multipart POST (part "data", gzip)           -> usage statistics, decoded and appended to
 *                                                      <data dir>/uiactions.log
 *   - a GET with cellid/operatorid/countrycode/lac   -> coordinates from cells.txt (404 if unknown)
 *   - a GET with ll and size=W,H                     -> a plain W x H PNG
 * The host names of the program's URLs reach it through stubs/hosts (-Djdk.net.hosts.file) when it
 * listens on port 80, or through the JVM's proxy properties (-Dhttp.proxyHost/-Dhttp.proxyPort).
 *
 * Run from the project folder: java stubs/http/HttpStub.java [port [data dir]]
 * (defaults: 80, <java.io.tmpdir>/http-stub; -Dstubs.http.dir names the folder of update.properties
 * and cells.txt, by default stubs/http). The uuids it hands out are kept in <data dir>/uuids.txt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class HttpStub {
    private final File here;
    private final File dataDir;

    HttpStub(File here, File dataDir) {
        this.here = here;
        this.dataDir = dataDir;
        dataDir.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File dataDir = new File(args.length > 1 ? args[1]
                : System.getProperty("java.io.tmpdir") + File.separator + "http-stub");
        File here = new File(System.getProperty("stubs.http.dir", "stubs/http"));
        final HttpStub stub = new HttpStub(here, dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("http stub listening on 127.0.0.1:" + port + ", data in " + dataDir);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
            stats(ex, type);
        } else if (q.containsKey("app_version")) {
            update(ex, q);
        } else if (q.containsKey("cellid") && q.containsKey("lac")) {
            location(ex, q);
        } else if (q.containsKey("ll") && q.containsKey("size")) {
            map(ex, q);
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Update check: versions, link, change log, the uuid (handed out once, then kept), stats switch. */
    private synchronized void update(HttpExchange ex, Map<String, String> q) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(here, "update.properties"))) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String uuid = q.get("uuid");
        if (uuid == null || uuid.length() == 0 || !known(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            append(new File(dataDir, "uuids.txt"), uuid + "\n");
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<startup>"
                + "<app cur_app_version=\"" + xml(p.getProperty("cur_app_version", "110"))
                + "\" min_app_version=\"" + xml(p.getProperty("min_app_version", "100")) + "\">"
                + xml(p.getProperty("update_url", "")) + "</app>"
                + "<changelog>" + xml(p.getProperty("changelog", "")) + "</changelog>"
                + "<uuid>" + uuid + "</uuid>"
                + "<ui_actions_log events=\"" + xml(p.getProperty("ui_actions_log_events", ""))
                + "\">" + xml(p.getProperty("ui_actions_log", "0")) + "</ui_actions_log>"
                + "</startup>";
        reply(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private boolean known(String uuid) throws IOException {
        File f = new File(dataDir, "uuids.txt");
        if (!f.exists()) {
            return false;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().equals(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void append(File f, String text) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    /** Usage statistics: the "data" part of the multipart body is gzip; the XML inside is kept. */
    private synchronized void stats(HttpExchange ex, String type) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        byte[] sep = ("\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int part = latin.indexOf(boundary);
        int start = latin.indexOf(new String(sep, StandardCharsets.ISO_8859_1), part) + sep.length;
        int end = latin.indexOf("\r\n" + boundary, start);
        if (part < 0 || start < sep.length || end < 0) {
            reply(ex, 400, "text/plain", "bad multipart".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body, start, end - start))) {
            in.transferTo(xml);
        }
        append(new File(dataDir, "uiactions.log"), new String(xml.toByteArray(), StandardCharsets.UTF_8) + "\n");
        reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** Cell-id location: coordinates of the cell from cells.txt, in the reply LocationParser reads. */
    private void location(HttpExchange ex, Map<String, String> q) throws IOException {
        try (BufferedReader r = new BufferedReader(new FileReader(new File(here, "cells.txt")))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (line.startsWith("#") || f.length < 6) {
                    continue;
                }
                if (f[0].equals(q.get("countrycode")) && f[1].equals(q.get("operatorid"))
                        && f[2].equals(q.get("lac")) && f[3].equals(q.get("cellid"))) {
                    String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><location><coordinates latitude=\""
                            + f[4] + "\" longitude=\"" + f[5] + "\"/></location>";
                    reply(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        reply(ex, 404, "text/plain", "unknown cell".getBytes(StandardCharsets.UTF_8));
    }

    /** Static map: a plain PNG of the requested size with a mark in the middle. */
    private void map(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] size = q.get("size").split(",");
        int w = Math.max(1, Math.min(1024, Integer.parseInt(size[0].trim())));
        int h = Math.max(1, Math.min(1024, Integer.parseInt(size[1].trim())));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEEBE0));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.RED);
        g.fillOval(w / 2 - 4, h / 2 - 4, 8, 8);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }
}
