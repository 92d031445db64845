// Stand-in for the company attendance portal (login page, attendance page, logout); not the real
// portal. Plain HTTP on localhost, state in memory.
// Run: java stubs/servers/standin/PortalServer.java [port (18080)] [data file (stubs/servers/portal-users.txt)]
// Data file lines: "user NAME PASSWORD", "shift H:mm" (expected out = first clock-in + shift),
// "clock NAME HH:mm" (a clock-in today). While it runs, the badge reader's part is
// POST /clock?user=NAME[&time=HH:mm] (time defaults to now), or clockIn() from tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalServer {

    static final String LABEL = "ctl00_PlaceHolderMain_g_dedad6e3_1eec_4662_94ab_64417eb72704_ctl00_lbl";
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("H:mm");

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, List<LocalDateTime>> clockIns = new HashMap<String, List<LocalDateTime>>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private int shiftMinutes = 7 * 60;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/servers/portal-users.txt");
        start(port, data);
        System.out.println("Portal stand-in on http://localhost:" + port + "/login");
    }

    /** Starts on localhost:port; data is a data file as described above, or null. */
    public static PortalServer start(int port, Path data) throws IOException {
        PortalServer portal = new PortalServer(port);
        if (data != null) {
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("user")) portal.addUser(w[1], w[2]);
                else if (w[0].equals("shift")) portal.setShift(w[1]);
                else if (w[0].equals("clock")) portal.clockIn(w[1], w[2]);
            }
        }
        portal.server.start();
        return portal;
    }

    private PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String user, String password) {
        passwords.put(user, password);
        clockIns.put(user, new ArrayList<LocalDateTime>());
    }

    /** shift as "H:mm". */
    public synchronized void setShift(String shift) {
        LocalTime t = LocalTime.parse(shift, HM);
        shiftMinutes = t.getHour() * 60 + t.getMinute();
    }

    /** Records a clock-in of today at "H:mm"; false for an unknown user. */
    public synchronized boolean clockIn(String user, String time) {
        List<LocalDateTime> list = clockIns.get(user);
        if (list == null) return false;
        list.add(LocalDate.now().atTime(LocalTime.parse(time, HM)));
        return true;
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        form.putAll(parseForm(ex.getRequestURI().getRawQuery()));
        if (path.equals("/login") && method.equals("GET")) {
            send(ex, 200, loginPage(""));
        } else if (path.equals("/login") && method.equals("POST")) {
            String user = form.get("username");
            String password = form.get("password");
            if (user != null && password != null && password.equals(passwords.get(user))) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, user);
                ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/; HttpOnly");
                send(ex, 200, "<html><body><p>Signed in as " + user + ".</p><a href=\"/attendance\">Attendance</a></body></html>");
            } else {
                send(ex, 200, loginPage("<p>Invalid username or password.</p>"));
            }
        } else if (path.equals("/attendance") && method.equals("GET")) {
            String user = sessions.get(sessionId(ex));
            if (user == null) {
                send(ex, 401, "<html><body><h1>Server Error</h1><h2>401 - Unauthorized: Access is denied due to invalid credentials.</h2></body></html>");
            } else {
                send(ex, 200, attendancePage(user));
            }
        } else if (path.equals("/logout") && method.equals("POST")) {
            sessions.remove(sessionId(ex));
            send(ex, 200, "<html><body><p>Signed out.</p></body></html>");
        } else if (path.equals("/clock") && method.equals("POST")) {
            String time = form.containsKey("time") ? form.get("time") : LocalTime.now().format(HM);
            boolean known = form.get("user") != null && clockIn(form.get("user"), time);
            send(ex, known ? 200 : 404, known ? "clocked in " + form.get("user") + " at " + time + "\n" : "unknown user\n");
        } else {
            send(ex, 404, "not found\n");
        }
    }

    private String loginPage(String message) {
        return "<html><body><h1>Attendance portal</h1>" + message
                + "<form method=\"post\" action=\"/login\"><table id=\"table_LoginPage_6\">"
                + "<tr><td>Username</td><td><input type=\"text\" name=\"username\" value=\"\"></td></tr>"
                + "<tr><td>Password</td><td><input type=\"password\" name=\"password\" value=\"\"></td></tr>"
                + "<tr><td></td><td><input type=\"submit\" name=\"btnSubmit\" value=\"Sign In\"></td></tr>"
                + "</table></form></body></html>";
    }

    private String attendancePage(String user) {
        List<LocalTime> today = new ArrayList<LocalTime>();
        for (LocalDateTime t : clockIns.get(user)) {
            if (t.toLocalDate().equals(LocalDate.now())) today.add(t.toLocalTime());
        }
        today.sort(null);
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        String in = today.isEmpty() ? "" : today.get(0).format(hhmm);
        String out = today.size() < 2 ? "" : today.get(today.size() - 1).format(hhmm);
        String expected = today.isEmpty() ? "" : today.get(0).plusMinutes(shiftMinutes).format(hhmm);
        return "<html><body><h1>Attendance of " + user + ", " + LocalDate.now() + "</h1><table>"
                + "<tr><td>In</td><td><span id=\"" + LABEL + "InTime\">" + in + "</span></td></tr>"
                + "<tr><td>Out</td><td><span id=\"" + LABEL + "OutTime\">" + out + "</span></td></tr>"
                + "<tr><td>Expected out</td><td><span id=\"" + LABEL + "ExpectedOutTime\">" + expected + "</span></td></tr>"
                + "</table></body></html>";
    }

    /** The session cookie from any of the Cookie headers (the client also sends a junk one). */
    private static String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("session")) return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
    }
}
