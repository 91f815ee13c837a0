// Stand-in for the vehicle-tracking SOAP 1.1 web service (a tracking server that commands
// vehicles, which can't be had here). Not part of the app: the tests and the start run it.
// It answers http://<host>:1212/webservice.asmx, reached through the JVM's http.proxyHost and
// http.proxyPort, and works out each answer from one plain text data file, read on each request.
// The data file has a record a line, fields separated by '|':
//   user|name|password|id|dealer (1 or 0)
//   group|user id|name|value
//   vehicle|user id|plate|imei|time|lat|lon|speed|limit|direction|address|fuel|moil|ohm|group value
//   alarm|user id|plate|code|time|lat|lon
//   point|imei|time|lat|lon|speed|direction
// A time is yyyy/MM/dd HH:mm:ss, "0" for none, or now-N: N minutes ago. Lines starting with #
// are comments. Feedback and fuel commands are appended to the data file's name + ".log".
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class WebService implements HttpHandler {
    static final String NAMESPACE = "http://tempuri.org/";
    final File data;

    WebService(File data) {
        this.data = data;
    }

    /** Serves the data file on 127.0.0.1:port (0 for any free port). */
    public static HttpServer start(File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WebService(data));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Element body = child(parse(exchange), null);
            Element call = child(body, null);
            String method = call.getLocalName();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String action = ("" + exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            if (!exchange.getRequestURI().getPath().equals("/webservice.asmx") || host == null || !host.endsWith(":1212")) {
                throw new IllegalArgumentException("No service at " + host + exchange.getRequestURI().getPath());
            }
            if (!NAMESPACE.equals(call.getNamespaceURI()) || !action.equals(NAMESPACE + method)) {
                throw new IllegalArgumentException("Unknown SOAPAction " + action + " for " + method);
            }
            String[] p = {text(call, "p1"), text(call, "p2"), text(call, "p3")};
            StringBuilder result = new StringBuilder();
            for (String value : answer(method, p)) result.append("<string>").append(escape(value)).append("</string>");
            reply = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + result
                    + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape("" + e.getMessage())
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    List<String> answer(String method, String[] p) throws IOException, ParseException {
        List<String[]> records = new ArrayList<String[]>();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) records.add(line.split("\\|", -1));
        }
        List<String> out = new ArrayList<String>();
        if (method.equals("AppLogin2")) {
            for (String[] r : records) {
                if (r[0].equals("user") && r[1].equals(p[0]) && r[2].equals(p[1])) { out.add(r[3]); out.add(r[4]); }
            }
            if (out.isEmpty()) { out.add("no"); out.add("0"); }
        } else if (method.equals("AppGroup2")) {
            for (String[] r : records) {
                if (r[0].equals("group") && r[1].equals(p[0])) { out.add(r[2]); out.add(r[3]); }
            }
            if (out.isEmpty()) { out.add("no"); out.add("no"); }
        } else if (method.equals("AppMonitor2") || method.equals("AppMonitorDealerOne2")) {
            for (String[] r : records) {
                if (!r[0].equals("vehicle") || !r[1].equals(p[0])) continue;
                out.add(r[2]); out.add(r[3]); out.add(r[1]); out.add(time(r[4]));
                for (int i = 5; i <= 13; i++) out.add(r[i]);
                if (method.equals("AppMonitorDealerOne2")) out.add(r[14]);
            }
        } else if (method.equals("AppAlarm2") || method.equals("AppAlarmDealer2")) {
            for (String[] r : records) {
                if (r[0].equals("alarm") && r[1].equals(p[0])) { out.add(r[2]); out.add(r[3]); out.add(time(r[4])); out.add(r[5]); out.add(r[6]); }
            }
            if (out.isEmpty()) out.add("no");
        } else if (method.equals("AppPlayback2")) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy/M/d");
            Date from = day.parse(p[1]);
            Date to = new Date(day.parse(p[2]).getTime() + 24L * 3600 * 1000);
            for (String[] r : records) {
                if (!r[0].equals("point") || !r[1].equals(p[0])) continue;
                Date at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(time(r[2]));
                if (!at.before(from) && at.before(to)) { out.add(time(r[2])); out.add(r[3]); out.add(r[4]); out.add(r[5]); out.add(r[6]); }
            }
            if (out.isEmpty()) out.add("no");
        } else if (method.equals("AppTracking2")) {
            for (String[] r : records) {
                if (!r[0].equals("vehicle") || !r[3].equals(p[0])) continue;
                out.add(r[2]); out.add(r[8]); out.add(time(r[4])); out.add(r[5]); out.add(r[6]); out.add(r[7]);
                for (int i = 9; i <= 13; i++) out.add(r[i]);
            }
            if (out.isEmpty()) throw new IllegalArgumentException("Unknown IMEI " + p[0]);
        } else if (method.equals("AppFeedback2") || method.equals("AppCutFuel2") || method.equals("AppCutReset2")) {
            if (!method.equals("AppFeedback2") && !owns(records, p[1], p[2])) {
                throw new IllegalArgumentException(p[2] + " is not a vehicle of " + p[1]);
            }
            FileWriter log = new FileWriter(data.getPath() + ".log", true);
            log.write(method + "|" + p[0] + "|" + p[1] + "|" + p[2] + "\n");
            log.close();
            out.add("ok");
        } else {
            throw new IllegalArgumentException("Unknown method " + method);
        }
        return out;
    }

    static boolean owns(List<String[]> records, String username, String imei) {
        for (String[] u : records) {
            if (!u[0].equals("user") || !u[1].equals(username)) continue;
            for (String[] v : records) {
                if (v[0].equals("vehicle") && v[1].equals(u[3]) && v[3].equals(imei)) return true;
            }
        }
        return false;
    }

    static String time(String value) {
        if (!value.startsWith("now")) return value;
        long minutes = value.length() > 3 ? Long.parseLong(value.substring(4)) : 0;
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000));
    }

    static Element child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && (name == null || name.equals(c.getLocalName()))) return (Element) c;
        }
        return null;
    }

    static String text(Element call, String name) {
        Element e = child(call, name);
        return e == null ? "" : e.getTextContent();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element parse(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
    }
}
