package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the help-content server (www.content.example / www.faq-content.example) that
 * ContentUpdater and the FAQ screens download from. It is a plain HTTP file server on 127.0.0.1 serving
 * the folder stubs/server/content under the URL paths the app asks for (/app/content/faq_v2|faq_hm/&lt;lang&gt;/...):
 * the knowledge and animation lists (.txt), their state files (first line = content version) and the
 * html pages. A request for X.zip is answered with a zip archive built at start from the file X.zip.list
 * beside it, which lists the files and folders (relative to that folder) the archive holds.
 * Anything else is 404. The app reaches it through the pref CONTENT_SERVER_URL (see {@link #baseUrl()}).
 */
public class ContentServer {

    private final HttpServer http;
    private final File root;
    private final Map<String, byte[]> zips = new HashMap<>();

    /** Serves the shipped content on the given port (0: any free port). */
    public ContentServer(int port) throws IOException {
        this(new File(System.getProperty("content.root", "stubs/server/content")), port);
    }

    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        buildZips(this.root);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The value for the app's pref CONTENT_SERVER_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void buildZips(File dir) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                buildZips(f);
            } else if (f.getName().endsWith(".zip.list")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    for (String member : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                        if (!member.trim().isEmpty()) {
                            addToZip(zip, new File(dir, member.trim()), member.trim());
                        }
                    }
                }
                String path = f.getPath().substring(0, f.getPath().length() - ".list".length());
                zips.put(path, bytes.toByteArray());
            }
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            for (File child : file.listFiles()) {
                addToZip(zip, child, name + "/" + child.getName());
            }
        } else {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        byte[] body = zips.get(file.getPath());
        if (body == null && file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)
                && !file.getName().endsWith(".zip.list")) {
            body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".zip") ? "application/zip"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone: java server.ContentServer [port]. */
    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("content server at " + server.baseUrl());
    }
}
