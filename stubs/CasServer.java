/*
 * Stand-in for a CAS server, for trying UniteCasRealm behind the CAS client's
 * Cas20CasAuthenticator on this machine. It is not a CAS server: it asks for a user
 * name only, checks no password, and keeps its tickets in memory.
 *
 *   java stubs/CasServer.java        (listens on http://localhost:8081/cas)
 *
 * GET /cas/login?service=S               a form asking for a user name
 * GET /cas/login?service=S&username=U    issues a one-time ticket for U and S, redirects to S
 * GET /cas/serviceValidate?ticket=T&service=S
 *                                        CAS 2.0 XML: authenticationSuccess with the user when
 *                                        T was issued for S and not used before, else INVALID_TICKET
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CasServer {

    /** ticket to { user, service } */
    private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();

    public static void main(final String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        server.createContext("/cas/login", CasServer::login);
        server.createContext("/cas/serviceValidate", CasServer::serviceValidate);
        server.start();
        System.out.println("CAS stand-in on http://localhost:8081/cas");
    }

    private static void login(final HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String service = query.getOrDefault("service", "");
        String username = query.get("username");
        if (username == null || username.isEmpty()) {
            send(exchange, 200, "text/html", "<html><body><form method=\"get\" action=\"/cas/login\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\"/>"
                    + "User name: <input name=\"username\"/> <input type=\"submit\" value=\"Login\"/>"
                    + "</form></body></html>");
            return;
        }
        // Tickets here never expire, while a CAS server lets an unused service ticket lapse after
        // a short time.
        String ticket = "ST-" + UUID.randomUUID();
        TICKETS.put(ticket, new String[]{username, service});
        exchange.getResponseHeaders().set("Location",
                service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, "UTF-8"));
        send(exchange, 302, "text/plain", "");
    }

    private static void serviceValidate(final HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String ticket = query.getOrDefault("ticket", "");
        String[] issued = TICKETS.remove(ticket);
        String body;
        // A ticket issued for another service gives INVALID_TICKET here, where CAS answers
        // INVALID_SERVICE.
        if (issued != null && issued[1].equals(query.get("service"))) {
            body = "<cas:authenticationSuccess><cas:user>" + escape(issued[0]) + "</cas:user></cas:authenticationSuccess>";
        } else {
            body = "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + escape(ticket)
                    + " not recognized</cas:authenticationFailure>";
        }
        send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">"
                + body + "</cas:serviceResponse>");
    }

    private static Map<String, String> query(final HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
