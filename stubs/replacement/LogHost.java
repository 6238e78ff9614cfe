/*
 * Replacement for the statistics log server (http://log.vendor.example), in memory, for this app's
 * tests and start: /start, /a and /error record what they get and answer 200 with an empty body.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogHost implements HttpHandler {

    private final List<ReplacementServer.Request> records = new ArrayList<ReplacementServer.Request>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ReplacementServer.Request request = ReplacementServer.read(exchange);
        if (request.path.equals("/start") || request.path.equals("/a") || request.path.equals("/error")) {
            synchronized (records) {
                records.add(request);
            }
            ReplacementServer.send(exchange, 200, null, new byte[0]);
        } else {
            ReplacementServer.send(exchange, 404, null, new byte[0]);
        }
    }

    /** The requests recorded so far, oldest first. */
    public List<ReplacementServer.Request> records() {
        synchronized (records) {
            return new ArrayList<ReplacementServer.Request>(records);
        }
    }

    /** The requests recorded so far at one path ("/start", "/a", "/error"). */
    public List<ReplacementServer.Request> records(String path) {
        List<ReplacementServer.Request> found = new ArrayList<ReplacementServer.Request>();
        for (ReplacementServer.Request request : records()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }
}
