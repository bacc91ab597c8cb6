package com.groupapp.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small working replacement for the app's REST server, which can't be had here: in memory, on
 * 127.0.0.1, speaking the app's JSON (field names with a capital first letter, dates as
 * yyyy-MM-dd'T'HH:mm:ss). Calls under /paws, /auth and /notifications, each followed by the API
 * version segment, need the session_token header of a signed-in user, but for joining, signing in
 * and the password reset.
 */
public class StubServer {

    /** A user's account as the server keeps it; the password never leaves the server. */
    public static class Account {
        public int userId;
        public String firstName;
        public String surname;
        public String email;
        public transient String password;
        public String phone;
        public String profileImage;
        public String postCode;
        public String role = "ROLE_UNDEFINED";
        public List<Object> children = new ArrayList<>();
        public List<Object> groups = new ArrayList<>();
    }

    /** What a call answers: a status and a JSON body, an image, or no body. */
    static class Reply {
        final int status;
        final String body;
        final byte[] image;

        Reply(int status, String body) {
            this(status, body, null);
        }

        Reply(int status, String body, byte[] image) {
            this.status = status;
            this.body = body;
            this.image = image;
        }
    }

    static final Reply EMPTY = new Reply(200, null);

    private final Gson mGson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();

    private final HttpServer mServer;
    private final Map<Integer, Account> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, Integer> mSessions = new ConcurrentHashMap<>();
    /** The push registrations sent to {notifications}/endpoints, by user id. */
    public final Map<Integer, List<String>> pushEndpoints = new ConcurrentHashMap<>();
    /** The emails that asked for a password reset. */
    public final List<String> passwordResets = new CopyOnWriteArrayList<>();
    /**
     * Stand-in for sending text messages, which can't be had here: the last code sent to each
     * number.
     */
    public final Map<String, String> textMessages = new ConcurrentHashMap<>();
    private final Map<Integer, String[]> mPendingPhones = new ConcurrentHashMap<>();
    /** Each child as its parent sent it, by child id. */
    public final Map<Integer, JsonObject> children = new ConcurrentHashMap<>();
    private final List<byte[]> mImages = new CopyOnWriteArrayList<>();

    public StubServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The address to give the app as its apiBase. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Ends every session of the user, as the server does when it signs a user out. */
    public void endSessions(int userId) {
        mSessions.values().removeIf(id -> id == userId);
    }

    public Account accountByEmail(String email) {
        for (Account account : mAccounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(400, null);
        }
        exchange.getResponseHeaders().add("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        byte[] body = reply.image != null ? reply.image
                : reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.body != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        } else if (reply.image != null) {
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        // "/paws/v1/users/" becomes ["paws", "users"]: the version segment and a trailing slash
        // don't matter.
        String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String service = parts[0];
        String path = parts.length > 2 ? String.join("/", java.util.Arrays.copyOfRange(parts, 2, parts.length)) : "";
        String call = exchange.getRequestMethod() + " " + service + "/" + path;
        if (call.startsWith("GET images/")) {
            int image = Integer.parseInt(parts[1].replace(".jpg", ""));
            return image < mImages.size() ? new Reply(200, null, mImages.get(image)) : new Reply(404, null);
        }
        if (call.equals("POST paws/image-store")) {
            if (caller(exchange) == null) {
                return new Reply(401, null);
            }
            try (InputStream in = exchange.getRequestBody()) {
                mImages.add(in.readAllBytes());
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("ImageUri", baseUrl() + "images/" + (mImages.size() - 1) + ".jpg");
            return new Reply(200, reply.toString());
        }
        com.google.gson.JsonElement sent = readBody(exchange);
        JsonObject body = sent.isJsonObject() ? sent.getAsJsonObject() : new JsonObject();

        switch (call) {
            case "POST paws/users":
                return join(body);
            case "POST auth/login":
                return login(body);
            case "POST auth/password-reset/request":
                return passwordReset(body);
            default:
                break;
        }

        Account caller = caller(exchange);
        if (caller == null) {
            return new Reply(401, null);
        }
        switch (call) {
            case "GET paws/users":
                return json(caller);
            case "POST auth/logout":
                mSessions.remove(exchange.getRequestHeaders().getFirst("session_token"));
                return EMPTY;
            case "PATCH paws/users":
                return updateUser(caller, body);
            case "POST paws/children":
                return addChildren(caller, sent.getAsJsonArray());
            case "POST auth/phone-auth-code-request":
                return requestPhoneCode(caller, body);
            case "POST auth/phone-auth-code-verification": {
                String[] pending = mPendingPhones.get(caller.userId);
                if (pending == null || !pending[1].equals(string(body, "AuthCode"))) {
                    return new Reply(403, null);
                }
                caller.phone = pending[0];
                mPendingPhones.remove(caller.userId);
                return EMPTY;
            }
            case "POST notifications/endpoints":
                pushEndpoints.computeIfAbsent(caller.userId, id -> new CopyOnWriteArrayList<>())
                        .add(string(body, "DeviceToken"));
                return EMPTY;
            default:
                return new Reply(404, null);
        }
    }

    private synchronized Reply join(JsonObject body) {
        String email = string(body, "Email");
        if (email == null || string(body, "Password") == null) {
            return new Reply(400, null);
        }
        if (accountByEmail(email) != null) {
            return new Reply(409, null);
        }
        Account account = new Account();
        account.userId = mAccounts.size() + 1;
        account.firstName = string(body, "FirstName");
        account.surname = string(body, "Surname");
        account.email = email;
        account.password = string(body, "Password");
        account.postCode = string(body, "PostCode");
        account.profileImage = string(body, "ProfileImage");
        mAccounts.put(account.userId, account);
        return EMPTY;
    }

    private Reply login(JsonObject body) {
        Account account = accountByEmail(String.valueOf(string(body, "Email")));
        if (account == null || !account.password.equals(string(body, "Password"))) {
            return new Reply(401, null);
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, account.userId);
        JsonObject reply = new JsonObject();
        reply.addProperty("SessionToken", token);
        return new Reply(200, reply.toString());
    }

    private Reply passwordReset(JsonObject body) {
        String email = string(body, "Email");
        if (email == null || accountByEmail(email) == null) {
            return new Reply(404, null);
        }
        passwordResets.add(email);
        return EMPTY;
    }

    private Reply requestPhoneCode(Account caller, JsonObject body) {
        String number = string(body, "PhoneNumber");
        if (number == null || !number.matches("^[+]?[0-9]{11,13}$")) {
            return new Reply(400, null);
        }
        String code = String.format("%04d", new java.util.Random().nextInt(10000));
        mPendingPhones.put(caller.userId, new String[] {number, code});
        textMessages.put(number, code);
        System.out.println("Text message to " + number + ": your code is " + code);
        return EMPTY;
    }

    /** Changes the fields of the caller's account that the body names. */
    private Reply updateUser(Account caller, JsonObject body) {
        if (body.has("Role")) {
            caller.role = string(body, "Role");
        }
        return EMPTY;
    }

    /** Keeps the children that a parent sends, and lists them as the parent's children. */
    private synchronized Reply addChildren(Account caller, com.google.gson.JsonArray sent) {
        for (int i = 0; i < sent.size(); i++) {
            JsonObject child = sent.get(i).getAsJsonObject();
            int childId = children.size() + 1;
            child.addProperty("ChildId", childId);
            child.addProperty("ParentId", caller.userId);
            children.put(childId, child);

            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("Id", childId);
            thumbnail.addProperty("Name", string(child, "FirstName"));
            thumbnail.addProperty("Image", string(child, "ImageUri"));
            thumbnail.addProperty("Role", string(child, "Role"));
            caller.children.add(thumbnail);
        }
        return EMPTY;
    }

    /** The image stored under an address that image-store gave, or null. */
    public byte[] image(String imageUri) {
        int image = Integer.parseInt(imageUri.substring(imageUri.lastIndexOf('/') + 1).replace(".jpg", ""));
        return image < mImages.size() ? mImages.get(image) : null;
    }

    private Account caller(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("session_token");
        Integer userId = token == null ? null : mSessions.get(token);
        return userId == null ? null : mAccounts.get(userId);
    }

    private com.google.gson.JsonElement readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JsonObject() : com.google.gson.JsonParser.parseString(text);
        }
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private Reply json(Object value) {
        return new Reply(200, mGson.toJson(value));
    }

    /** Runs the server on the given port (or one of its choosing) until the process ends. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server at " + server.baseUrl());
    }
}
