/*
 * Replacement for the platform's servers (user host, forum host, pay host, log host and the channel
 * core's server), in memory, for this app's tests and start. One JDK HttpServer on 127.0.0.1; the app
 * reaches it through http.proxyHost/http.proxyPort, so every request carries its host name, by which it
 * goes to that host's handler. https requests come through https.proxyHost/https.proxyPort: a CONNECT
 * is answered and joined to an HttpsServer with the same handlers, whose certificate (made by keytool at
 * start, for the hosts below) the JVM is set to trust. The shared helpers here read a request (query,
 * form body, multipart text fields and file parts) and write JSON or text answers.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ReplacementServer {

    public static final String USER_HOST = "user.gameportal.example";
    public static final String LOG_HOST = "log.vendor.example";
    public static final String FORUM_HOST = "bbs.gameportal.example";
    public static final String PAY_HOST = "user.pay.example";
    public static final String CHANNEL_HOST = "sdk.tortatix.example";

    /**
     * Host name and the class answering it, one line per host. A class that is not in the build is left
     * out; each is made with a (ReplacementServer) constructor if it has one, else with a no-arg one.
     */
    private static final String[][] HOSTS = {
            {USER_HOST, "replacement.UserHost"},
            {LOG_HOST, "replacement.LogHost"},
            {FORUM_HOST, "replacement.ForumHost"},
            {PAY_HOST, "replacement.PayHost"},
            {CHANNEL_HOST, "replacement.ChannelHost"},
    };

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static ReplacementServer started;

    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnels;
    private final SSLContext ssl;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();

    private ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String[] host : HOSTS) {
            HttpHandler handler = create(host[1]);
            if (handler != null) {
                hosts.put(host[0], handler);
            }
        }
        HttpHandler root = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                HttpHandler handler = hosts.get(hostOf(exchange));
                try {
                    if (handler == null) {
                        send(exchange, 404, "text/plain", ("unknown host " + hostOf(exchange)).getBytes(StandardCharsets.UTF_8));
                    } else {
                        handler.handle(exchange);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        };
        server.createContext("/", root);
        server.start();
        try {
            ssl = sslContext();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        secure.createContext("/", root);
        secure.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "replacement-connect");
        accept.setDaemon(true);
        accept.start();
    }

    /** A key and certificate for the hosts, made by the JDK's keytool, as a server and client context. */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        File store = File.createTempFile("replacement", ".p12");
        store.delete();
        store.deleteOnExit();
        StringBuilder names = new StringBuilder();
        for (String[] host : HOSTS) {
            names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host[0]);
        }
        // The hosts are served with a self-signed certificate, not the real hosts' own. It is made
        // afresh at each start, covers only the names in HOSTS as DNS entries and is valid for 30
        // days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "replacement",
                "-alias", "replacement", "-keyalg", "EC", "-dname", "CN=replacement server", "-validity", "30",
                "-ext", names.toString()).redirectErrorStream(true).start();
        byte[] said = readAll(keytool.getInputStream());
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + new String(said, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "replacement".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "replacement".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Answers each CONNECT that an https request through the proxy opens with, then joins it to the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            final Socket client;
            try {
                client = tunnels.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(() -> tunnel(client), "replacement-tunnel").start();
        }
    }

    private void tunnel(Socket client) {
        try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
            InputStream in = from.getInputStream();
            // the CONNECT request's head ends at its first blank line
            for (int last4 = 0; last4 != 0x0d0a0d0a; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last4 = (last4 << 8) | b;
            }
            from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> pipe(in, to), "replacement-tunnel-up");
            up.start();
            pipe(to.getInputStream(), from);
        } catch (IOException e) {
            // the client went away
        }
        // closing both sockets above also ends the client-to-server pipe
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed; the tunnel ends
        }
    }

    private HttpHandler create(String className) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            try {
                return (HttpHandler) type.getConstructor(ReplacementServer.class).newInstance(this);
            } catch (NoSuchMethodException e) {
                return (HttpHandler) type.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    /** Starts the server once and points the JVM's HTTP proxy at it; returns it. */
    public static synchronized ReplacementServer ensureStarted() {
        if (started == null) {
            try {
                started = start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(started.port()));
        System.clearProperty("http.nonProxyHosts");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(started.httpsProxyPort()));
        // Only the default socket factory of HttpsURLConnection is made to trust the certificate.
        // An https client that brings its own socket factory or trust store rejects it.
        HttpsURLConnection.setDefaultSSLSocketFactory(started.ssl.getSocketFactory());
        return started;
    }

    /** Arguments: [port] [appId:appKey ...]. Prints the port it listens on, then the https proxy port. */
    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(args.length > 0 && !args[0].contains(":") ? Integer.parseInt(args[0]) : 0);
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon > 0) {
                server.users().registerApp(Integer.parseInt(arg.substring(0, colon)), arg.substring(colon + 1));
            }
        }
        System.out.println(server.port());
        System.out.println(server.httpsProxyPort());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The port that takes https requests' CONNECT (https.proxyPort). */
    public int httpsProxyPort() {
        return tunnels.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            tunnels.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Plugs a handler in for a host name (replacing the one there). */
    public void register(String host, HttpHandler handler) {
        hosts.put(host, handler);
    }

    public HttpHandler host(String host) {
        return hosts.get(host);
    }

    public UserHost users() {
        return (UserHost) hosts.get(USER_HOST);
    }

    public LogHost log() {
        return (LogHost) hosts.get(LOG_HOST);
    }

    static String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase(Locale.ROOT);
    }

    /** What a request brought: query and form or multipart fields in params, file parts in files. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String ip;
        public final Headers headers;
        public final byte[] body;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public final Map<String, String> fileNames = new LinkedHashMap<String, String>();

        Request(HttpExchange exchange, byte[] body) {
            URI uri = exchange.getRequestURI();
            this.method = exchange.getRequestMethod();
            this.host = hostOf(exchange);
            this.path = uri.getPath();
            this.ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        /** The value of a param, "" when it was not sent. */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params + (files.isEmpty() ? "" : " files=" + fileNames);
        }
    }

    public static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, readAll(exchange.getRequestBody()));
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(request, type);
        } else if (request.body.length > 0) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private static void parseMultipart(Request request, String contentType) {
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!boundary.find()) {
            return;
        }
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4;
            int to = Math.max(from, next - 2);
            Matcher name = NAME.matcher(head);
            if (name.find()) {
                Matcher fileName = FILE_NAME.matcher(head);
                if (fileName.find()) {
                    request.files.put(name.group(1), java.util.Arrays.copyOfRange(body, from, to));
                    request.fileNames.put(name.group(1), fileName.group(1));
                } else {
                    request.params.put(name.group(1), new String(body, from, to - from, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a status and body (an empty body is sent as none). */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
