// Stand-in for the video-account key server ("keymaster", not to be had here). It listens on loopback
// and answers the app's POST /dahua/<path> JSON requests (register, checkotp, verify, gettoken,
// unregister, clientlist, clientauth, maintenance/begin|end|dismiss) from accounts, phones and
// installer work items kept in memory, loaded from its data file (stubs/keymaster/keymaster.json).
// A one-time code it "mails" is written to its log (standard output).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class StandInKeymaster implements Closeable {
    static class Phone {
        String id, accid, descr, status;
    }

    static class WorkItem {
        String vig, nomevig, cli, nomecli;
    }

    static class Account {
        String email;
        /** admin, loan, user, installer or other (registered for other uses) */
        String level;
        boolean suspended;
        int listrev;
        String token;
        List<String> cameras = new ArrayList<>();
        List<Phone> phones = new ArrayList<>();
        List<WorkItem> worklist = new ArrayList<>();
        WorkItem onsite;
    }

    static class Data {
        long otpSeconds, tokenSeconds;
        List<Account> accounts = new ArrayList<>();
    }

    /** A code sent to an email address, waiting for checkotp. */
    private static class PendingOtp {
        String otp, role, descr, installerEmail;
        long expires;
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Map<String, PendingOtp> otps = new HashMap<>();
    final Data data;
    /** The last one-time code sent to each address, as the log shows it. */
    public final Map<String, String> mailbox = new HashMap<>();

    public StandInKeymaster(String dataFile, int port) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dahua/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base address the app's AlarmHandler.keymasterUrl takes. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/dahua/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/dahua/".length());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) body.write(chunk, 0, n);
        }
        JsonObject answer;
        synchronized (this) {
            answer = answer(path, gson.fromJson(body.toString("UTF-8"), JsonObject.class));
        }
        byte[] reply = (answer == null ? "" : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }

    private static JsonObject result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer;
    }

    JsonObject answer(String path, JsonObject request) {
        String accid = text(request, "accid");
        String email = text(request, "email");
        if (path.equals("register")) return register(request, accid, email);
        if (path.equals("checkotp")) return checkOtp(text(request, "otp"), email);
        Account account = accountOfAccid(accid);
        Phone phone = account == null ? null : phoneOfAccid(account, accid);
        if (phone == null) return path.matches("verify|gettoken|unregister|clientlist|clientauth|maintenance/.*") ? result("accid_not_found") : null;
        switch (path) {
            case "verify":
                return verify(account, phone);
            case "gettoken": {
                if (phone.status.equals("pending")) return result("pending");
                // the account's open API token; a new account gets one of its own
                if (account.token == null) account.token = "tok-" + UUID.randomUUID();
                JsonObject answer = result("OK");
                answer.addProperty("token", account.token);
                answer.addProperty("token_expire", System.currentTimeMillis() / 1000 + data.tokenSeconds);
                return answer;
            }
            case "unregister":
                account.phones.remove(phone);
                return result("OK");
            case "clientlist": {
                JsonArray clients = new JsonArray();
                for (Phone p : account.phones) {
                    JsonObject client = new JsonObject();
                    client.addProperty("id", p.id);
                    client.addProperty("descr", p.descr);
                    client.addProperty("status", p.status);
                    clients.add(client);
                }
                JsonObject answer = result("OK");
                answer.add("clientlist", clients);
                return answer;
            }
            case "clientauth": {
                Phone client = null;
                for (Phone p : account.phones) if (p.id.equals(text(request, "clientid"))) client = p;
                if (client == null) return result("clientid_not_found");
                if (request.get("authorized").getAsBoolean()) client.status = "allow";
                else account.phones.remove(client);
                return result("OK");
            }
            case "maintenance/begin":
            case "maintenance/end":
            case "maintenance/dismiss": {
                WorkItem item = null;
                for (WorkItem w : account.worklist) {
                    if (w.vig.equalsIgnoreCase(text(request, "vigEmail")) && w.cli != null && w.cli.equalsIgnoreCase(text(request, "cliEmail"))) item = w;
                }
                if (item == null) return result("worklist_not_found");
                if (path.endsWith("begin")) {
                    account.onsite = item;
                } else {
                    account.onsite = null;
                    // an ended maintenance is done; a dismissed one stays in the work list
                    if (path.endsWith("end")) account.worklist.remove(item);
                }
                return result("OK");
            }
            default:
                return null;
        }
    }

    private JsonObject verify(Account account, Phone phone) {
        if (phone.status.equals("pending")) return result("pending");
        JsonObject answer;
        if (account.level.equals("installer")) {
            answer = result("support");
            answer.add("worklist", gson.toJsonTree(account.worklist));
            answer.add("onsite", gson.toJsonTree(account.onsite));
        } else {
            answer = result(account.suspended ? "suspended" : "OK");
        }
        boolean owner = phone.status.equals("owner");
        answer.addProperty("listrev", account.listrev);
        answer.addProperty("adduser", owner && (account.level.equals("admin") || account.level.equals("loan")));
        answer.addProperty("addcam", owner && (account.level.equals("admin") || account.level.equals("installer")));
        return answer;
    }

    private JsonObject register(JsonObject request, String accid, String email) {
        String role = text(request, "role");
        if (email == null || !EMAIL.matcher(email).matches()) return result("Invalid Addresses");
        Account account = accountOfEmail(email);
        PendingOtp pending = new PendingOtp();
        if ("tenant".equals(role)) {
            // an installer hands its cameras over to a client, who confirms with the code
            Account installer = accountOfAccid(accid);
            if (installer == null || !installer.level.equals("installer")) return result("accid_not_found");
            pending.installerEmail = installer.email;
        } else if (account != null && account.level.equals("other")) {
            return result("account registrato per altri usi");
        } else if ("user".equals(role)) {
            // a user joins an existing account; its owner approves the phone
            if (account == null) return result("email_not_found");
            Phone phone = newPhone(account, text(request, "descr"), "pending");
            JsonObject answer = result("pending");
            answer.addProperty("accid", phone.accid);
            return answer;
        }
        pending.otp = String.format("%06d", random.nextInt(1000000));
        pending.role = role;
        pending.descr = text(request, "descr");
        pending.expires = System.currentTimeMillis() + data.otpSeconds * 1000;
        otps.put(email.toLowerCase(), pending);
        mailbox.put(email.toLowerCase(), pending.otp);
        System.out.println("stand-in keymaster: one-time code for " + email + ": " + pending.otp);
        return result("otpsent");
    }

    private JsonObject checkOtp(String otp, String email) {
        String key = email == null ? "" : email.toLowerCase();
        PendingOtp pending = otps.get(key);
        if (pending == null || pending.expires < System.currentTimeMillis()) {
            otps.remove(key);
            return result("otp_expired");
        }
        if (!pending.otp.equals(otp)) return result("otp_invalid");
        otps.remove(key);
        Account account = accountOfEmail(email);
        if (pending.installerEmail != null) {
            // hand-over: the installer's cameras go to the client's (empty) account
            if (account != null && !account.cameras.isEmpty()) return result("destination_not_empty");
            if (account == null) account = newAccount(email);
            Account installer = accountOfEmail(pending.installerEmail);
            account.cameras.addAll(installer.cameras);
            installer.cameras.clear();
            installer.listrev++;
            account.listrev++;
            for (WorkItem w : new ArrayList<>(installer.worklist)) if (w.cli == null) installer.worklist.remove(w);
            return result("OK");
        }
        if (account == null) account = newAccount(email);
        JsonObject answer = result("OK");
        answer.addProperty("accid", newPhone(account, pending.descr, "owner").accid);
        return answer;
    }

    private Account newAccount(String email) {
        Account account = new Account();
        account.email = email;
        account.level = "admin";
        account.listrev = 1;
        data.accounts.add(account);
        return account;
    }

    private Phone newPhone(Account account, String descr, String status) {
        Phone phone = new Phone();
        phone.id = "ph-" + UUID.randomUUID();
        phone.accid = "acc-" + UUID.randomUUID();
        phone.descr = descr;
        phone.status = status;
        account.phones.add(phone);
        return phone;
    }

    private Account accountOfEmail(String email) {
        for (Account a : data.accounts) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account accountOfAccid(String accid) {
        for (Account a : data.accounts) if (phoneOfAccid(a, accid) != null) return a;
        return null;
    }

    private static Phone phoneOfAccid(Account account, String accid) {
        for (Phone p : account.phones) if (p.accid.equals(accid)) return p;
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInKeymaster keymaster = new StandInKeymaster(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("stand-in keymaster on " + keymaster.url());
    }
}
