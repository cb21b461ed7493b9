/*
 * Stand-in for the cloud registration REST service, which can't be had here. An HTTPS server on
 * this machine's loopback, port 443, that keeps the accounts of stubs/accounts.txt, issues a bearer
 * token for each log in, checks it on each call, and keeps the devices registered to each account;
 * stubs/inventory.txt says which serials exist and whether each is an access point or a switch.
 * Its key pair is the keystore that the build makes and that the test JVM trusts
 * (javax.net.ssl.trustStore), and stubs/hosts points the service's names at it.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServiceStub {

    public static final int MAX_DEVICES_PER_REQUEST = 50;

    private static CloudServiceStub running = null;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> securityCodes = new HashMap<>();
    private final Map<String, String> kinds = new HashMap<>();
    private final Set<String> awaitingCode = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private HttpsServer server = null;
    private boolean unavailable = false;

    /**
     * Starts the stand-in once for this class loader, with the data files of the folder named by
     * the stub.dir property (stubs by default); later calls find it running.
     */
    public static synchronized CloudServiceStub start() throws Exception {
        if (running == null) {
            running = new CloudServiceStub(System.getProperty("stub.dir", "stubs"));
        }
        if (running.server == null) {
            running.listen();
        }
        running.unavailable = false;
        return running;
    }

    /**
     * Answers every request with 503 and an empty body, as a gateway does while the service behind
     * it is down; the next start answers again.
     */
    public static synchronized void unavailable() throws Exception {
        start().unavailable = true;
    }

    /**
     * Stops listening, as a service that can't be reached; start listens again with the same data.
     */
    public static synchronized void stop() {
        if (running != null && running.server != null) {
            running.server.stop(0);
            running.server = null;
        }
    }

    private CloudServiceStub(String dir) throws IOException {
        for (String[] account : records(dir + "/accounts.txt")) {
            passwords.put(account[0].toLowerCase(), account[1]);
            if (account.length > 2) {
                securityCodes.put(account[0].toLowerCase(), account[2]);
            }
        }
        for (String[] device : records(dir + "/inventory.txt")) {
            kinds.put(device[0], device[1]);
        }
    }

    private static List<String[]> records(String file) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                records.add(line.trim().split("\\s+"));
            }
        }
        return records;
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/management/v1/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        if (unavailable) {
            exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Object reply;
        int status = 200;
        try {
            if (method.equals("POST") && path.equals("/management/v1/oauth2/token")) {
                reply = logIn(body(exchange));
            } else if (method.equals("POST") && path.equals("/management/v1/oauth2/mfatoken")) {
                reply = secondFactor(body(exchange));
            } else {
                String account = tokens.get(bearer(exchange));
                if (account == null) {
                    throw new Refused(401, errors("The access token is missing or not valid."));
                } else if (method.equals("POST") && path.equals("/management/v1/deviceregistration")) {
                    reply = register(account, body(exchange));
                } else if (method.equals("GET") && path.equals("/management/v1/aps")) {
                    reply = registered(account, "ap");
                } else if (method.equals("GET") && path.equals("/management/v1/switches")) {
                    reply = registered(account, "switch");
                } else {
                    throw new Refused(404, errors("No such resource."));
                }
            }
        } catch (Refused refused) {
            status = refused.status;
            reply = refused.reply;
        } catch (Exception e) {
            status = 400;
            reply = errors("The request could not be read: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject logIn(JSONObject request) throws Exception {
        String user = request.optString("userId").toLowerCase();
        String password = passwords.get(user);
        if (password == null || !password.equals(request.optString("password"))) {
            throw new Refused(401, authError("The user name or password is not valid."));
        }
        if (securityCodes.containsKey(user)) {
            awaitingCode.add(user);
            return new JSONObject().put("twoFactorAuthenticationRequired", true);
        }
        return token(user);
    }

    private JSONObject secondFactor(JSONObject request) throws Exception {
        String user = request.optString("userId").toLowerCase();
        if (!awaitingCode.contains(user) || !securityCodes.get(user).equals(request.optString("authenticationCode"))) {
            throw new Refused(401, authError("The security code is not valid."));
        }
        awaitingCode.remove(user);
        return token(user);
    }

    private JSONObject token(String user) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer");
    }

    private JSONObject register(String account, JSONObject request) throws Exception {
        JSONArray devices = request.getJSONArray("devices");
        if (devices.length() > MAX_DEVICES_PER_REQUEST) {
            throw new Refused(400, errors("At most " + MAX_DEVICES_PER_REQUEST + " devices can be registered in one request."));
        }
        request.getJSONObject("siteRegistration");
        JSONArray successes = new JSONArray();
        JSONArray failures = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            String serial = devices.getJSONObject(i).getString("serialNumber");
            String owner = owners.get(serial);
            String reason = null;
            if (!kinds.containsKey(serial)) {
                reason = "Unknown serial number.";
            } else if (owner != null && !owner.equals(account)) {
                reason = "The device is registered to another account.";
            }
            if (reason == null) {
                owners.put(serial, account);
                successes.put(new JSONObject().put("serialNumber", serial));
            } else {
                failures.put(new JSONObject().put("serialNumber", serial).put("reason", reason));
            }
        }
        return new JSONObject().put("successes", successes).put("failures", failures);
    }

    private JSONArray registered(String account, String kind) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> device : owners.entrySet()) {
            if (device.getValue().equals(account) && kind.equals(kinds.get(device.getKey()))) {
                list.put(new JSONObject().put("serialNumber", device.getKey()));
            }
        }
        return list;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return (header != null && header.startsWith("Bearer ")) ? header.substring(7) : "";
    }

    private static JSONObject authError(String description) throws Exception {
        return new JSONObject().put("error", "invalid_grant").put("error_description", description);
    }

    private static JSONObject errors(String message) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("errorMessage", message)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Refused extends Exception {
        final int status;
        final Object reply;

        Refused(int status, Object reply) {
            this.status = status;
            this.reply = reply;
        }
    }
}
