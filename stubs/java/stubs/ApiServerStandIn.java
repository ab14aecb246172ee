/*
 * A stand-in for the app's API server (api2.service.example), which can't be reached from here.
 * Used by the tests and the start command (AppStart). HTTPS on 127.0.0.1:443 with its own key and
 * certificate for the API host (stubs/api-server.p12, trusted by src/main/res/raw/mystore);
 * stubs/hosts points the API host at 127.0.0.1 for the JVM (-Djdk.net.hosts.file).
 * It answers POST /vhs/device/session, working each answer out from the request's form fields and
 * stubs/api-stand-in.properties; any other path gets 404.
 * Its TLS is the JDK's: Robolectric tests that start it run with @ConscryptMode(OFF).
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServerStandIn implements HttpHandler {

    private static final File DIR = new File(System.getProperty("user.dir"), "stubs");
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();
    private static final String[] ALERT_FIELDS = {"title", "message", "actionTitle", "cancelTitle", "linkURL"};

    private final HttpsServer server;

    private ApiServerStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(DIR, "api-server.p12"));
        try {
            keyStore.load(in, KEY_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, KEY_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this);
    }

    public static ApiServerStandIn start() throws Exception {
        ApiServerStandIn standIn = new ApiServerStandIn();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"/vhs/device/session".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> fields = readForm(exchange.getRequestBody());
            Properties settings = new Properties();
            InputStream in = new FileInputStream(new File(DIR, "api-stand-in.properties"));
            try {
                settings.load(in);
            } finally {
                in.close();
            }
            if (listed(settings, "refuse.devices", fields.get("device"))) {
                exchange.sendResponseHeaders(Integer.parseInt(settings.getProperty("refuse.status")), -1);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("link", listed(settings, "link.languages", fields.get("lang")) ? 1 : 0);
            JsonObject alert = findAlert(settings, fields);
            if (alert != null) {
                answer.add("alert", alert);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(body);
            gzip.write(answer.toString().getBytes("UTF-8"));
            gzip.close();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, body.size());
            OutputStream out = exchange.getResponseBody();
            out.write(body.toByteArray());
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** Whether the comma-separated list under key holds value. */
    private static boolean listed(Properties settings, String key, String value) {
        List<String> values = Arrays.asList(settings.getProperty(key, "").split("\\s*,\\s*"));
        return value != null && values.contains(value);
    }

    /** The first alert in "alerts" whose conditions (alert.NAME.FIELD) all hold for the request. */
    private static JsonObject findAlert(Properties settings, Map<String, String> fields) {
        for (String name : settings.getProperty("alerts", "").split("\\s*,\\s*")) {
            boolean matches = true;
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String key = "alert." + name + "." + field.getKey();
                if (settings.containsKey(key) && !listed(settings, key, field.getValue())) {
                    matches = false;
                }
            }
            if (matches && settings.containsKey("alert." + name + ".title")) {
                JsonObject alert = new JsonObject();
                for (String alertField : ALERT_FIELDS) {
                    alert.addProperty(alertField, settings.getProperty("alert." + name + "." + alertField));
                }
                return alert;
            }
        }
        return null;
    }
}
