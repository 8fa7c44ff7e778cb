package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stub board server: a stand-in for the bulletin-board servers the app talks to, for tests and
 * runs by hand (no request ever leaves this machine). It serves a copy of stubs/data, where each
 * host named by the app has a folder ("x.5ch.net/news/subject.txt" is served as
 * http://x.5ch.net/news/subject.txt). Thread logs are kept once per board in dat/KEY.dat, in the
 * board's encoding (Shift_JIS, EUC-JP on shitaraba), and given in the shapes the app fetches:
 * <ul>
 * <li>The board menus at the app's default addresses: http://menu.5ch.net/bbsmenu.html and
 * http://machi.to/bbsmenu.html.</li>
 * <li>2ch-style: BOARD/subject.txt, BOARD/SETTING.TXT, BOARD/dat/KEY.dat (Range "bytes=N-" gives
 * 206); 5ch.net/BOARD/ redirects to the host that has the board; POST /test/bbs.cgi.</li>
 * <li>machi: /bbs/offlaw.cgi/BOARD/ (subject.txt) and /bbs/offlaw.cgi/BOARD/KEY/[N-] (dat lines
 * from N, each led by its number "N<>"); POST /bbs/write.cgi.</li>
 * <li>shitaraba: DIR/NUM/subject.txt, /bbs/api/setting.cgi/DIR/NUM/, /bbs/rawmode.cgi/DIR/NUM/KEY/[N-]
 * (raw lines "no&lt;&gt;name&lt;&gt;mail&lt;&gt;date&lt;&gt;body&lt;&gt;title&lt;&gt;ID"; a thread that
 * subject.txt no longer lists has gone to storage: an empty body with the header "ERROR: STORAGE IN"),
 * DIR/NUM/storage/KEY.html (the log as an HTML page); POST /bbs/write.cgi/.</li>
 * <li>https://ff2ch.syoboi.jp/?q=WORDS&amp;alt=rss: RSS 2.0 of the thread titles holding the words
 * (item: title, link = read.cgi URL, author = name of post 1, category = board title,
 * description = post count).</li>
 * <li>Plain stand-ins for logins: https://be.5ch.net/test/login.php (fields m, p: sets the cookies
 * DMDM and MDMD for 5ch.net) and https://2chv.tora3.net/futen.cgi (any two non-empty fields: body
 * "SESSION-ID=..."); no password is checked. The fields of the last login to each are kept
 * ({@link #getLogin}).</li>
 * </ul>
 * A post's body is stored HTML-escaped: on 2ch as " BODY " with each line break as " &lt;br&gt; ", on
 * machi and shitaraba as typed, with each line break as "&lt;br&gt;".
 * <p>
 * Every 200 carries ETag and Last-Modified and a conditional GET that matches gets 304; gzip when
 * asked; 404 for anything else. A post is stored by appending to the thread log (or making a new
 * one) and putting the thread first in subject.txt with its new count. /test/bbs.cgi asks once for
 * a confirmation: without the cookie "bbs_ok" it answers a page with {@link #CONFIRM_MARKER}, the
 * posted fields as a form, and that cookie. Pages: {@link #SUCCESS_MARKER} after a stored post,
 * {@link #ERROR_MARKER} and the reason otherwise.
 * <p>
 * Binds System.getProperty("stub.address", "127.0.0.1") port 80, and 443 for HTTPS with the key in
 * System.getProperty("stub.keystore") or else javax.net.ssl.trustStore (password "changeit").
 * By hand: java -cp target/test-classes -Djdk.net.hosts.file=stubs/hosts stub.StubServer
 */
public class StubServer {

    public static final String SUCCESS_MARKER = "POST OK";
    public static final String CONFIRM_MARKER = "POST CONFIRM";
    public static final String ERROR_MARKER = "POST ERROR";
    static final String CONFIRM_COOKIE = "bbs_ok";

    private static final Charset SJIS = Charset.forName("Windows-31J");
    private static final Charset EUC = Charset.forName("EUC-JP");

    private final Path root;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;
    private volatile String held;
    private volatile java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);
    private final Map<String, Map<String, String>> logins = new java.util.concurrent.ConcurrentHashMap<>();

    private StubServer(Path root) {
        this.root = root;
    }

    /** Starts a server on a fresh copy of stubs/data (or System.getProperty("stub.data")). */
    public static StubServer start() throws IOException {
        Path src = Paths.get(System.getProperty("stub.data", "stubs/data"));
        Path root = Files.createTempDirectory("stub-data");
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path dest = root.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        StubServer s = new StubServer(root);
        s.listen();
        return s;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stub server on " + System.getProperty("stub.address", "127.0.0.1") + ", data in " + s.root);
        Thread.currentThread().join();
    }

    /** The folder the server serves and writes posts to. */
    public Path getRoot() {
        return root;
    }

    private void listen() throws IOException {
        String address = System.getProperty("stub.address", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        String ks = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore"));
        if (ks == null || !new File(ks).exists()) {
            System.err.println("stub server: no keystore, no HTTPS");
            return;
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream(ks)) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.setExecutor(executor);
            https.start();
        } catch (Exception e) {
            throw new IOException("HTTPS: " + e, e);
        }
    }

    /** Makes each later request whose URL contains {@code urlPart} wait until {@link #release()} (tests of cancel). */
    public void hold(String urlPart) {
        gate = new java.util.concurrent.CountDownLatch(1);
        held = urlPart;
    }

    public void release() {
        held = null;
        gate.countDown();
    }

    /** The fields that the last login to path ("/test/login.php", "/futen.cgi") sent, or null. */
    public Map<String, String> getLogin(String path) {
        return logins.get(path);
    }

    public void stop() {
        release();
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        executor.shutdownNow();
        try (Stream<Path> all = Files.walk(root)) {
            all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            System.err.println("stub server: " + e);
        }
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String hold = held;
            if (hold != null && (host + ex.getRequestURI()).contains(hold)) {
                gate.await();
            }
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = readForm(ex);
                if (path.equals("/test/bbs.cgi")) {
                    post(ex, host, form.get("bbs"), form.get("key"), form.get("subject"), form.get("FROM"), form.get("mail"), form.get("MESSAGE"), true);
                } else if (path.equals("/bbs/write.cgi") || path.equals("/bbs/write.cgi/")) {
                    String board = form.containsKey("DIR") ? form.get("DIR") + "/" + form.get("BBS") : form.get("BBS");
                    post(ex, host, board, form.get("KEY"), form.get("SUBJECT"), form.get("NAME"), form.get("MAIL"), form.get("MESSAGE"), false);
                } else if (path.equals("/test/login.php")) {
                    logins.put(path, form);
                    beLogin(ex, form);
                } else if (path.equals("/futen.cgi")) {
                    logins.put(path, form);
                    sessionLogin(ex, form);
                } else {
                    send(ex, 404, text("Not Found"), "text/plain", 0);
                }
                return;
            }
            if (host.equals("ff2ch.syoboi.jp")) {
                search(ex);
                return;
            }
            if (host.equals("5ch.net")) {
                redirectBoard(ex, path);
                return;
            }
            Matcher m;
            if ((m = Pattern.compile("/bbs/offlaw\\.cgi/([^/]+)/(?:([^/]+)/([0-9]*)-?)?").matcher(path)).matches()) {
                Path board = root.resolve(host).resolve(m.group(1));
                if (m.group(2) == null) {
                    sendFile(ex, board.resolve("subject.txt"), SJIS);
                } else {
                    sendLines(ex, datFile(board, m.group(2)), m.group(3), SJIS, true);
                }
            } else if ((m = Pattern.compile("/bbs/rawmode\\.cgi/([^/]+/[^/]+)/([^/]+)/([0-9]*)-?").matcher(path)).matches()) {
                Path board = root.resolve(host).resolve(m.group(1));
                if (Files.isRegularFile(datFile(board, m.group(2)))
                        && !new String(Files.readAllBytes(board.resolve("subject.txt")), EUC).contains(datFile(board, m.group(2)).getFileName() + "<>")) {
                    ex.getResponseHeaders().set("ERROR", "STORAGE IN");
                    send(ex, 200, new byte[0], "text/plain; charset=EUC-JP", 0);
                    return;
                }
                sendLines(ex, datFile(board, m.group(2)), m.group(3), EUC, false);
            } else if ((m = Pattern.compile("/bbs/api/setting\\.cgi/([^/]+/[^/]+)/?").matcher(path)).matches()) {
                sendFile(ex, root.resolve(host).resolve(m.group(1)).resolve("SETTING.TXT"), EUC);
            } else if ((m = Pattern.compile("/([^/]+/[^/]+)/storage/([^/]+)\\.html").matcher(path)).matches()) {
                storage(ex, root.resolve(host).resolve(m.group(1)), m.group(2));
            } else {
                Path file = root.resolve(host + path).normalize();
                if (path.endsWith("/")) {
                    file = file.resolve("index.html");
                }
                sendFile(ex, file, charsetOf(host));
            }
        } catch (InterruptedException e) {
            ex.close();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, text(e.toString()), "text/plain", 0);
        }
    }

    private static Charset charsetOf(String host) {
        return host.endsWith("shitaraba.net") || host.endsWith("livedoor.jp") ? EUC : SJIS;
    }

    /** KEY or KEY.dat / KEY.cgi: the log's file in the board folder. */
    private static Path datFile(Path board, String key) {
        int dot = key.indexOf('.');
        return board.resolve("dat").resolve((dot < 0 ? key : key.substring(0, dot)) + ".dat");
    }

    // ---- responses

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void sendFile(HttpExchange ex, Path file, Charset cs) throws IOException {
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, text("Not Found"), "text/plain", 0);
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png"
                : (name.endsWith(".html") ? "text/html" : "text/plain") + "; charset=" + (cs == EUC ? "EUC-JP" : "Shift_JIS");
        send(ex, 200, Files.readAllBytes(file), type, Files.getLastModifiedTime(file).toMillis());
    }

    /** The log's lines from number "from" on (all when empty). */
    private void sendLines(HttpExchange ex, Path file, String from, Charset cs, boolean numbered) throws IOException {
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, text("Not Found"), "text/plain", 0);
            return;
        }
        int first = from == null || from.isEmpty() ? 1 : Integer.parseInt(from);
        List<String> lines = Files.readAllLines(file, cs);
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(first, 1) - 1; i < lines.size(); i++) {
            sb.append(numbered ? (i + 1) + "<>" : "").append(lines.get(i)).append('\n');
        }
        send(ex, 200, sb.toString().getBytes(cs), "text/plain; charset=" + cs.name(), Files.getLastModifiedTime(file).toMillis());
    }

    private static final SimpleDateFormat HTTP_DATE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    static {
        HTTP_DATE.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Sends a body; for a 200 with a modification time, answers conditional GETs with 304 (the
     * ETag decides when sent, else If-Modified-Since) and "Range: bytes=N-" with 206 or 416.
     */
    private void send(HttpExchange ex, int code, byte[] body, String type, long mtime) throws IOException {
        Headers req = ex.getRequestHeaders();
        Headers res = ex.getResponseHeaders();
        if (type != null) {
            res.set("Content-Type", type);
        }
        if (code == 200 && mtime > 0) {
            String etag = "\"" + Long.toHexString(mtime / 1000) + "-" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            res.set("ETag", etag);
            synchronized (HTTP_DATE) {
                res.set("Last-Modified", HTTP_DATE.format(new Date(mtime)));
            }
            String inm = req.getFirst("If-None-Match");
            String ims = req.getFirst("If-Modified-Since");
            boolean same = false;
            if (inm != null) {
                same = inm.contains(etag);
            } else if (ims != null) {
                try {
                    synchronized (HTTP_DATE) {
                        same = HTTP_DATE.parse(ims).getTime() >= mtime / 1000 * 1000;
                    }
                } catch (java.text.ParseException e) {
                    same = false;
                }
            }
            if (same) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
            Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(req.getFirst("Range")));
            if (range.matches()) {
                int start = Integer.parseInt(range.group(1));
                if (start >= body.length) {
                    res.set("Content-Range", "bytes */" + body.length);
                    ex.sendResponseHeaders(416, -1);
                    ex.close();
                    return;
                }
                res.set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
                body = Arrays.copyOfRange(body, start, body.length);
                code = 206;
            }
        }
        String accept = req.getFirst("Accept-Encoding");
        if (code == 200 && body.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(body);
            }
            body = bos.toByteArray();
            res.set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private void page(HttpExchange ex, String title, String body, Charset cs) throws IOException {
        String html = "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>\n";
        send(ex, 200, html.getBytes(cs), "text/html; charset=" + (cs == EUC ? "EUC-JP" : "Shift_JIS"), 0);
    }

    // ---- GET pages made from the data

    /** 5ch.net/BOARD/...: 302 to the first *.5ch.net host that has BOARD. */
    private void redirectBoard(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        File[] hosts = root.toFile().listFiles();
        if (parts.length > 1 && hosts != null) {
            Arrays.sort(hosts);
            for (File h : hosts) {
                if (h.getName().endsWith(".5ch.net") && new File(h, parts[1] + "/subject.txt").exists()) {
                    ex.getResponseHeaders().set("Location", "http://" + h.getName() + path);
                    send(ex, 302, new byte[0], null, 0);
                    return;
                }
            }
        }
        send(ex, 404, text("Not Found"), "text/plain", 0);
    }

    /** The shitaraba log as the HTML page of a stored thread: one dt/dd entry a line. */
    private void storage(HttpExchange ex, Path board, String key) throws IOException {
        Path file = datFile(board, key);
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, text("Not Found"), "text/plain", 0);
            return;
        }
        List<String> lines = Files.readAllLines(file, EUC);
        StringBuilder sb = new StringBuilder("<html><head><title>");
        sb.append(lines.isEmpty() ? "" : field(lines.get(0), 5)).append("</title></head>\n<body><dl>\n");
        for (String line : lines) {
            String[] f = line.split("<>", -1);
            String name = "<b>" + f[1] + "</b>";
            if (!f[2].isEmpty()) {
                name = "<a href=\"mailto:" + f[2] + "\">" + name + "</a>";
            }
            sb.append("<dt><a name=\"").append(f[0]).append("\">").append(f[0]).append("</a> \uff1a")
                    .append(name).append("\uff1a").append(f[3]).append(f[6].isEmpty() ? "" : " ID:" + f[6])
                    .append("<dd> ").append(f[4]).append(" <br><br>\n");
        }
        sb.append("</dl></body></html>\n");
        send(ex, 200, sb.toString().getBytes(EUC), "text/html; charset=EUC-JP", Files.getLastModifiedTime(file).toMillis());
    }

    private static String field(String line, int i) {
        String[] f = line.split("<>", -1);
        return i < f.length ? f[i] : "";
    }

    /** RSS of the threads whose title holds every word of q. */
    private void search(HttpExchange ex) throws IOException {
        String q = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("q=")) {
                q = URLDecoder.decode(kv.substring(2), "UTF-8");
            }
        }
        String[] words = q.trim().toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>")
                .append(xml(q)).append("</title>\n");
        List<Path> subjects;
        try (Stream<Path> all = Files.walk(root)) {
            subjects = all.filter(p -> p.getFileName().toString().equals("subject.txt")).sorted().collect(java.util.stream.Collectors.toList());
        }
        for (Path subject : subjects) {
            Path board = subject.getParent();
            String rel = root.relativize(board).toString().replace(File.separatorChar, '/');
            String host = rel.substring(0, rel.indexOf('/'));
            String boardPath = rel.substring(host.length() + 1);
            Charset cs = charsetOf(host);
            String boardTitle = boardPath;
            Path setting = board.resolve("SETTING.TXT");
            if (Files.exists(setting)) {
                for (String line : Files.readAllLines(setting, cs)) {
                    if (line.startsWith("BBS_TITLE=")) {
                        boardTitle = line.substring(10);
                    }
                }
            }
            for (String line : Files.readAllLines(subject, cs)) {
                Matcher m = Pattern.compile("(\\d+)\\.dat<>(.*) \\((\\d+)\\)").matcher(line);
                if (!m.matches() || !containsAll(m.group(2).toLowerCase(Locale.ROOT), words)) {
                    continue;
                }
                String key = m.group(1);
                String cgi = cs == EUC || host.endsWith(".machi.to") ? "/bbs/read.cgi/" : "/test/read.cgi/";
                Path dat = datFile(board, key);
                String author = "";
                if (Files.exists(dat)) {
                    List<String> lines = Files.readAllLines(dat, cs);
                    author = lines.isEmpty() ? "" : field(lines.get(0), cs == EUC ? 1 : 0);
                }
                sb.append("<item><title>").append(xml(m.group(2))).append("</title><link>http://").append(host).append(cgi)
                        .append(boardPath).append('/').append(key).append("/</link><author>").append(xml(author))
                        .append("</author><category>").append(xml(boardTitle)).append("</category><description>")
                        .append(m.group(3)).append("</description></item>\n");
            }
        }
        sb.append("</channel></rss>\n");
        send(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8), "application/rss+xml; charset=UTF-8", 0);
    }

    private static boolean containsAll(String s, String[] words) {
        for (String w : words) {
            if (!s.contains(w)) {
                return false;
            }
        }
        return true;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- POST

    /** Form fields; the bytes are read as UTF-8 when they are valid UTF-8, else as Shift_JIS or EUC-JP by host. */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        byte[] raw = ex.getRequestBody().readAllBytes();
        Map<String, String> form = new LinkedHashMap<>();
        for (String kv : new String(raw, StandardCharsets.ISO_8859_1).split("&")) {
            if (kv.isEmpty()) {
                continue;
            }
            int eq = kv.indexOf('=');
            String name = eq < 0 ? kv : kv.substring(0, eq);
            byte[] value = URLDecoder.decode(eq < 0 ? "" : kv.substring(eq + 1), "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
            String s;
            try {
                s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(value)).toString();
            } catch (CharacterCodingException e) {
                s = new String(value, charsetOf(host.replaceFirst(":\\d+$", "")));
            }
            form.put(URLDecoder.decode(name, "ISO-8859-1"), s);
        }
        return form;
    }

    private static String escape(String s) {
        return escape(s, " <br> ");
    }

    /** HTML-escapes s; each line break becomes br. */
    private static String escape(String s, String br) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r\n", "\n").replace("\n", br);
    }

    /**
     * Stores a post: a reply when key is given, else a new thread titled subject. With confirm, a
     * request without the confirmation cookie gets the confirmation page instead.
     */
    private synchronized void post(HttpExchange ex, String host, String board, String key, String subject,
            String name, String mail, String message, boolean confirm) throws IOException {
        Charset cs = charsetOf(host);
        Path dir = board == null ? null : root.resolve(host).resolve(board).normalize();
        if (dir == null || !dir.startsWith(root.resolve(host)) || !Files.exists(dir.resolve("subject.txt"))) {
            page(ex, ERROR_MARKER, ERROR_MARKER + ": no such board", cs);
            return;
        }
        if (message == null || message.trim().isEmpty()) {
            page(ex, ERROR_MARKER, ERROR_MARKER + ": empty message", cs);
            return;
        }
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        if (confirm && !cookie.matches("(.*;\\s*)?" + CONFIRM_COOKIE + "=.*")) {
            ex.getResponseHeaders().add("Set-Cookie", CONFIRM_COOKIE + "=" + Long.toHexString(System.nanoTime())
                    + "; Domain=" + host.substring(host.indexOf('.') + 1) + "; Path=/; Max-Age=31536000");
            StringBuilder form = new StringBuilder("<form method=\"POST\" action=\"../test/bbs.cgi\">");
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("bbs", board);
            fields.put(key != null ? "key" : "subject", key != null ? key : subject);
            fields.put("FROM", name);
            fields.put("mail", mail);
            fields.put("MESSAGE", message);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                form.append("<input type=hidden name=\"").append(f.getKey()).append("\" value=\"").append(xml(f.getValue() == null ? "" : f.getValue()).replace("\"", "&quot;")).append("\">");
            }
            form.append("<input type=submit name=\"submit\" value=\"OK\"></form>");
            page(ex, CONFIRM_MARKER, CONFIRM_MARKER + form, cs);
            return;
        }
        boolean raw = cs == EUC;
        Path subjectFile = dir.resolve("subject.txt");
        List<String> subjects = new ArrayList<>(Files.readAllLines(subjectFile, cs));
        String title;
        Path dat;
        if (key != null && !key.isEmpty()) {
            dat = datFile(dir, key);
            key = dat.getFileName().toString().replace(".dat", "");
            if (!Files.exists(dat)) {
                page(ex, ERROR_MARKER, ERROR_MARKER + ": no such thread", cs);
                return;
            }
            title = field(Files.readAllLines(dat, cs).get(0), raw ? 5 : 4);
        } else if (subject != null && !subject.trim().isEmpty()) {
            long k = System.currentTimeMillis() / 1000;
            while (Files.exists(datFile(dir, String.valueOf(k)))) {
                k++;
            }
            key = String.valueOf(k);
            dat = datFile(dir, key);
            Files.createDirectories(dat.getParent());
            title = escape(subject);
        } else {
            page(ex, ERROR_MARKER, ERROR_MARKER + ": no subject", cs);
            return;
        }
        int count = Files.exists(dat) ? Files.readAllLines(dat, cs).size() + 1 : 1;
        String noName = "";
        if (Files.exists(dir.resolve("SETTING.TXT"))) {
            for (String line : Files.readAllLines(dir.resolve("SETTING.TXT"), cs)) {
                if (line.startsWith("BBS_NONAME_NAME=")) {
                    noName = line.substring(16);
                }
            }
        }
        String who = name == null || name.trim().isEmpty() ? noName : escape(name);
        SimpleDateFormat japanTime = new SimpleDateFormat("yyyy/MM/dd(EEE) HH:mm:ss", Locale.JAPAN);
        // The boards write their dates in Japan time, as the app reads them.
        japanTime.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        String date = japanTime.format(new Date());
        String id = Integer.toHexString((host + board + date.substring(0, 10)).hashCode() & 0xfffffff);
        // machi and shitaraba give the body back as typed; 2ch pads it and its line breaks with spaces.
        String body = raw || host.endsWith(".machi.to") ? escape(message, "<br>") : " " + escape(message) + " ";
        String line = raw
                ? count + "<>" + who + "<>" + escape(mail) + "<>" + date + "<>" + body + "<>" + (count == 1 ? title : "") + "<>" + id
                : who + "<>" + escape(mail) + "<>" + date + " ID:" + id + "<>" + body + "<>" + (count == 1 ? title : "");
        Files.write(dat, (line + "\n").getBytes(cs), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        String head = key + ".dat<>";
        subjects.removeIf(s -> s.startsWith(head));
        subjects.add(0, head + title + " (" + count + ")");
        Files.write(subjectFile, (String.join("\n", subjects) + "\n").getBytes(cs));
        page(ex, SUCCESS_MARKER, SUCCESS_MARKER, cs);
    }

    private void beLogin(HttpExchange ex, Map<String, String> form) throws IOException {
        String m = form.get("m");
        String p = form.get("p");
        if (m == null || m.isEmpty() || p == null || p.isEmpty()) {
            send(ex, 403, text("login failed"), "text/plain", 0);
            return;
        }
        String token = Integer.toHexString(m.hashCode());
        ex.getResponseHeaders().add("Set-Cookie", "DMDM=" + token + "; Domain=5ch.net; Path=/; Max-Age=31536000");
        ex.getResponseHeaders().add("Set-Cookie", "MDMD=" + Integer.toHexString(p.hashCode()) + "; Domain=5ch.net; Path=/; Max-Age=31536000");
        send(ex, 200, text("<html><body>login OK</body></html>"), "text/html; charset=UTF-8", 0);
    }

    private void sessionLogin(HttpExchange ex, Map<String, String> form) throws IOException {
        List<String> values = new ArrayList<>();
        for (String v : form.values()) {
            if (v != null && !v.isEmpty()) {
                values.add(v);
            }
        }
        if (values.size() < 2) {
            send(ex, 403, text("ERROR: login failed"), "text/plain", 0);
            return;
        }
        send(ex, 200, text("SESSION-ID=stub:" + Integer.toHexString(values.hashCode()) + "\n"), "text/plain; charset=UTF-8", 0);
    }
}
