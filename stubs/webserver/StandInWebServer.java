// Stand-in for the web servers the reader downloads from, and for the web search at
// search.example, which can't be reached from here. The program reaches it through the JVM's
// proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so every host name maps to
// this one server: it serves the files of one folder, honouring a Range request, redirects a
// folder to its index page, and answers /cgi-bin/search.cgi/rawsearch by searching the text of
// those files for the phrase and listing each hit with its address.
package webserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInWebServer {

    private final File root;
    private final HttpServer server;

    public StandInWebServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cgi-bin/search.cgi/rawsearch"))
                search(ex);
            else
                serve(ex, path);
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex, String path) throws IOException {
        File file = new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(ex, 403, new byte[0], 0);
            return;
        }
        if (file.isDirectory()) {
            if (!path.endsWith("/")) {
                ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + path + "/");
                send(ex, 301, new byte[0], 0);
                return;
            }
            file = new File(file, "index.htm");
        }
        if (!file.isFile()) {
            send(ex, 404, "Not found".getBytes("ISO-8859-1"), 0);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = 0;
        // Only an open-ended range of the form bytes=N- is honoured here; any other Range form,
        // such as bytes=0-99 or a suffix range like bytes=-500, is ignored and the whole file goes
        // out with status 200, which HTTP allows a server to do in place of a partial answer.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, new byte[0], 0);
                return;
            }
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        // A request for bytes=0- is answered with status 200 and the whole file while still
        // carrying the Content-Range header, where an HTTP server that honours the range answers
        // it with 206.
        send(ex, start > 0 ? 206 : 200, data, start);
    }

    private void search(HttpExchange ex) throws IOException {
        String charset = "windows-1252", phrase = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("charset"))
                charset = pair.substring(eq + 1);
        }
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("string"))
                phrase = URLDecoder.decode(pair.substring(eq + 1).replace("%%", "%25"), charset);
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Search: " + phrase + "</h1>\n");
        int hits = 0;
        String host = ex.getRequestHeaders().getFirst("Host");
        for (File file : list(root)) {
            String text = new String(Files.readAllBytes(file.toPath()), charset);
            String lower = text.toLowerCase();
            String address = "http://" + host + file.getPath().substring(root.getPath().length()).replace('\\', '/');
            for (int at = lower.indexOf(phrase.toLowerCase()); phrase.length() > 0 && at >= 0;
                    at = lower.indexOf(phrase.toLowerCase(), at + 1)) {
                String context = text.substring(Math.max(0, at - 30), Math.min(text.length(), at + phrase.length() + 30))
                        .replaceAll("<[^>]*>?", " ").replaceAll("\\s+", " ");
                page.append("<p><a href=\"").append(address).append("\">").append(address).append("</a> ")
                        .append(context).append("</p>\n");
                hits++;
            }
        }
        page.append("<p>").append(hits).append(" hits</p></body></html>\n");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset);
        send(ex, 200, page.toString().getBytes(charset), 0);
    }

    private static java.util.List<File> list(File dir) {
        java.util.List<File> files = new java.util.ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory())
                    files.addAll(list(child));
                else
                    files.add(child);
            }
        }
        return files;
    }

    private static void send(HttpExchange ex, int status, byte[] data, int start) throws IOException {
        ex.sendResponseHeaders(status, data.length - start == 0 ? -1 : data.length - start);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, start, data.length - start);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInWebServer server = new StandInWebServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.port());
    }
}
