/*
 * Stand-in for the publisher's account server and its Google Play receipt check, which can't be
 * had here: an HttpHandler that ContentServer mounts under /account/ (see mountOn). It checks
 * sign-in parameters against the accounts of stubs/server/data/account/users.txt, hands out random tokens
 * that it keeps in memory, and answers verify_subscription from the signed-in account's
 * entitlement there. The store check (a POST of receipt=<Base64 of the receipts JSON>) answers
 * from the Play receipts it is sent, by the product types of stubs/server/data/account/products.txt; it
 * cannot check Google's signatures. The replies are the XML that PugpigAuthorisation and
 * GooglePlayAuthorisation read:
 *   sign_in/?<params>, renew_token/?token=T   <token>T</token>
 *   verify_subscription/?token=T              <subscription state="active|inactive|suspended">[<issues>..]
 *   receipt_postback_googleplay/ (token, receipt)   <linked/>
 *   a refusal: <error status="InvalidCredentials|InvalidToken" message="..."/>, HTTP 401.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer implements HttpHandler {
    /** The stock config's auth base_url is https://localhost:8443 + PATH (voucher/ and googleplay/ below it). */
    public static final String PATH = "/account/";

    private static final class Account {
        final Map<String, String> credentials;
        final String state;
        final List<String> issues;
        final Set<String> linkedSubscriptions = ConcurrentHashMap.newKeySet();

        Account(Map<String, String> credentials, String state, List<String> issues) {
            this.credentials = credentials;
            this.state = state;
            this.issues = issues;
        }
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> productTypes = new HashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();

    /** Reads users.txt (parameters, state, optional issues; tab-separated) and products.txt (sku, subs|inapp). */
    public AccountServer(File data) throws IOException {
        for (String[] line : lines(new File(data, "account/users.txt")))
            accounts.add(new Account(form(line[0]), line[1], line.length > 2 ? Arrays.asList(line[2].split(",")) : null));
        for (String[] line : lines(new File(data, "account/products.txt")))
            productTypes.put(line[0], line[1]);
    }

    public static void mountOn(ContentServer server) throws IOException {
        server.mount(PATH, new AccountServer(ContentServer.DATA));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String[] segments = exchange.getRequestURI().getPath().split("/");
            String endpoint = segments.length == 0 ? "" : segments[segments.length - 1];
            Account account = tokens.get(params.getOrDefault("token", ""));
            String reply;
            if (endpoint.equals("sign_in")) {
                account = accounts.stream().filter(a -> params.entrySet().containsAll(a.credentials.entrySet())).findFirst().orElse(null);
                reply = account == null ? null : issueToken(account);
                if (reply == null) {
                    send(exchange, 401, "<error status=\"InvalidCredentials\" message=\"Unknown account or wrong password\"/>");
                    return;
                }
            } else if (endpoint.equals("verify_subscription") && params.containsKey("receipt")) {
                reply = storeSubscription(params.get("receipt"));
            } else if (account == null && Set.of("renew_token", "verify_subscription", "receipt_postback_googleplay").contains(endpoint)) {
                send(exchange, 401, "<error status=\"InvalidToken\" message=\"Unknown or expired token\"/>");
                return;
            } else if (endpoint.equals("renew_token")) {
                tokens.remove(params.get("token"));
                reply = issueToken(account);
            } else if (endpoint.equals("verify_subscription")) {
                boolean active = account.state.equals("active") || !account.linkedSubscriptions.isEmpty();
                reply = subscription(active ? "active" : account.state, active && account.state.equals("active") ? account.issues : null);
            } else if (endpoint.equals("receipt_postback_googleplay")) {
                for (JSONObject receipt : receipts(params.get("receipt")))
                    if ("subs".equals(productTypes.get(receipt.optString("productId"))))
                        account.linkedSubscriptions.add(receipt.optString("productId"));
                reply = "<linked/>";
            } else {
                send(exchange, 404, "<error status=\"NotFound\" message=\"No such endpoint\"/>");
                return;
            }
            send(exchange, 200, reply);
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, "<error status=\"BadRequest\" message=\"" + e.getClass().getSimpleName() + "\"/>");
        }
    }

    private String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return "<token>" + token + "</token>";
    }

    /** Active for a subscription product among the receipts; otherwise limited to the single issues bought. */
    private String storeSubscription(String receipt) throws JSONException {
        List<String> bought = new ArrayList<>();
        boolean subscribed = false;
        for (JSONObject record : receipts(receipt)) {
            String type = productTypes.get(record.optString("productId"));
            if (record.optString("purchaseToken").isEmpty() || type == null) continue;
            subscribed |= type.equals("subs");
            if (type.equals("inapp")) bought.add(record.optString("productId"));
        }
        return subscribed ? subscription("active", null) : subscription("inactive", bought.isEmpty() ? null : bought);
    }

    private static List<JSONObject> receipts(String base64) throws JSONException {
        JSONArray array = new JSONArray(new String(Base64.getDecoder().decode(base64 == null ? "" : base64), StandardCharsets.UTF_8));
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            records.add(array.getJSONObject(i).getJSONObject("r"));
        return records;
    }

    private static String subscription(String state, List<String> issues) {
        StringBuilder xml = new StringBuilder("<subscription state=\"").append(state).append("\">");
        if (issues != null) {
            xml.append("<issues>");
            for (String issue : issues) xml.append("<issue>").append(issue.trim()).append("</issue>");
            xml.append("</issues>");
        }
        return xml.append("</subscription>").toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static List<String[]> lines(File file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath()))
            if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim().split("\t+"));
        return lines;
    }

    private static void send(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
