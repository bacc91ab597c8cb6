/*
 * Serves the app's REST calls in memory from a JDK HttpServer. handle runs route for each
 * exchange, turns a thrown RuntimeException into 400, and writes the Reply as JSON, an image or no
 * body. route drops the version segment, then serves image fetches and the directory page to
 * anyone, and joining, sign-in and password reset without a session. It serves every other call,
 * including uploads, only for the account found from the session_token header. Numbers in the path
 * are collected into ids and replaced by N to pick the case. Accounts, sessions, groups, feeds,
 * messages, children and images live in maps and lists shared by all requests, and the public
 * fields let tests read what the app sent.
 */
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
import java.util.Date;
import java.util.Map;
import java.util.Set;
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
        final String type;

        Reply(int status, String body) {
            this(status, body, null);
        }

        Reply(int status, String body, byte[] image) {
            this(status, body, image, "image/jpeg");
        }

        Reply(int status, String body, byte[] image, String type) {
            this.status = status;
            this.body = body;
            this.image = image;
            this.type = type;
        }
    }

    static final Reply EMPTY = new Reply(200, null);

    /** A group as the server keeps it; its password, members and bans stay on the server. */
    public static class Group {
        public int groupId;
        public int feedId;
        public String name;
        public String description;
        public String welcomeText;
        public String groupImage;
        public String groupCode;
        public String type;
        public String securityType = "PUBLIC";
        transient String password;
        /** Each member's MembershipSettings (IsAdmin and the sharing choices), by user id. */
        public transient final Map<Integer, JsonObject> members = new ConcurrentHashMap<>();
        public transient final Set<Integer> banned = ConcurrentHashMap.newKeySet();
    }

    /** A message of a feed, or a reply to one. */
    public static class Message {
        public long messageId;
        public String text;
        public String author;
        public Date createdDate = new Date();
        public int userId;
        public String profileImage;
        public List<Message> replies = new CopyOnWriteArrayList<>();
    }

    /** The messages of a group, or of a conversation between two users, newest first. */
    static class Feed {
        int feedId;
        Group group;
        final Set<Integer> users = ConcurrentHashMap.newKeySet();
        final List<Message> messages = new CopyOnWriteArrayList<>();
    }

    /** The places that location suggestions come from. */
    static final String[] PLACES = {"Guildford", "Godalming", "Farnham", "Woking", "Winchester",
            "London", "Leeds", "Liverpool", "Manchester", "Bristol", "Brighton", "Bath"};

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
    private final java.util.concurrent.atomic.AtomicInteger mLastChildId = new java.util.concurrent.atomic.AtomicInteger();
    private final List<byte[]> mImages = new CopyOnWriteArrayList<>();
    public final Map<Integer, Group> groups = new ConcurrentHashMap<>();
    private final Map<Integer, Feed> mFeeds = new ConcurrentHashMap<>();
    private long mLastMessageId;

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

    /** While set, every call fails as if the network were down. */
    public volatile boolean down;

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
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
            exchange.getResponseHeaders().add("Content-Type", reply.type);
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
        if (call.startsWith("GET directory/")) {
            return directory(exchange.getRequestURI().getQuery());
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
        // "GET paws/groups/3/users" is matched as "GET paws/groups/N/users", with 3 in ids.
        List<Integer> ids = new ArrayList<>();
        java.util.regex.Matcher number = java.util.regex.Pattern.compile("/(\\d+)").matcher(call);
        while (number.find()) {
            ids.add(Integer.valueOf(number.group(1)));
        }
        String query = exchange.getRequestURI().getQuery();
        switch (call.replaceAll("/\\d+", "/N")) {
            case "GET paws/users":
                return new Reply(200, profile(caller, caller).toString());
            case "GET paws/feed":
                return feed(caller);
            case "GET paws/locations":
                return locations(query.substring(query.indexOf('=') + 1));
            case "POST paws/groups":
                return createGroup(caller, body);
            case "GET paws/groups":
                return groupByCode(query.replaceAll(".*groupCode=([^&]*).*", "$1"));
            case "GET paws/groups/N":
                return group(caller, ids.get(0));
            case "POST paws/group-membership":
                return joinGroup(caller, body);
            case "GET paws/groups/N/users": {
                Group group = groups.get(ids.get(0));
                Reply denied = denied(caller, group, false);
                if (denied != null) {
                    return denied;
                }
                List<JsonObject> users = new ArrayList<>();
                for (int userId : group.members.keySet()) {
                    users.add(profile(caller, mAccounts.get(userId)));
                }
                return json(users);
            }
            case "PATCH paws/groups/N": {
                Group group = groups.get(ids.get(0));
                Reply denied = denied(caller, group, true);
                if (denied != null) {
                    return denied;
                }
                group.name = body.has("Name") ? string(body, "Name") : group.name;
                group.description = body.has("Description") ? string(body, "Description") : group.description;
                group.welcomeText = body.has("WelcomeText") ? string(body, "WelcomeText") : group.welcomeText;
                group.groupImage = body.has("GroupImage") ? string(body, "GroupImage") : group.groupImage;
                return EMPTY;
            }
            case "PATCH paws/group-membership/N":
            case "DELETE paws/group-membership/N": {
                Group group = groups.get(ids.get(0));
                Reply denied = denied(caller, group, false);
                if (denied != null) {
                    return denied;
                }
                if (call.startsWith("DELETE")) {
                    group.members.remove(caller.userId);
                } else {
                    boolean isAdmin = group.members.get(caller.userId).get("IsAdmin").getAsBoolean();
                    group.members.put(caller.userId, settings(isAdmin, body));
                }
                return EMPTY;
            }
            case "POST paws/group-membership/N/bans/N": {
                Group group = groups.get(ids.get(0));
                Reply denied = denied(caller, group, true);
                if (denied != null) {
                    return denied;
                }
                group.members.remove(ids.get(1));
                group.banned.add(ids.get(1));
                return EMPTY;
            }
            case "POST paws/messages/replies/N":
                for (Feed feed : mFeeds.values()) {
                    for (Message message : feed.messages) {
                        if (message.messageId == ids.get(0)) {
                            if (!inFeed(caller, feed)) {
                                return new Reply(403, null);
                            }
                            if (blank(body, "Text")) {
                                return new Reply(400, null);
                            }
                            message.replies.add(newMessage(caller, string(body, "Text")));
                            return EMPTY;
                        }
                    }
                }
                return new Reply(404, null);
            case "GET paws/messages/N":
            case "POST paws/messages/N": {
                Feed feed = mFeeds.get(ids.get(0));
                if (feed == null) {
                    return new Reply(404, null);
                }
                if (!inFeed(caller, feed)) {
                    return new Reply(403, null);
                }
                if (call.startsWith("POST")) {
                    return post(caller, feed, body);
                }
                return messages(feed);
            }
            case "GET paws/messages/conversations":
                return conversations(caller);
            case "GET paws/users/connections":
                return connections(caller);
            case "GET paws/users/N": {
                Account account = mAccounts.get(ids.get(0));
                if (account == null) {
                    return new Reply(404, null);
                }
                return maySee(caller, account) ? new Reply(200, profile(caller, account).toString()) : new Reply(403, null);
            }
            case "POST auth/password-change":
                if (!caller.password.equals(string(body, "OldPassword"))) {
                    return new Reply(403, null);
                }
                caller.password = string(body, "NewPassword");
                return EMPTY;
            case "GET paws/children/N":
            case "PATCH paws/children/N":
            case "DELETE paws/children/N": {
                JsonObject child = children.get(ids.get(0));
                if (child == null) {
                    return new Reply(404, null);
                }
                Account parent = mAccounts.get(child.get("ParentId").getAsInt());
                // Others who share a group with the parent may see the child; only the parent changes it.
                if (parent != caller && !(call.startsWith("GET") && shares(parent, caller, null))) {
                    return new Reply(403, null);
                }
                if (call.startsWith("GET")) {
                    return new Reply(200, child(child).toString());
                }
                if (call.startsWith("DELETE")) {
                    children.remove(ids.get(0));
                } else {
                    for (String field : new String[] {"FirstName", "ImageUri", "Role", "DateOfBirth"}) {
                        if (body.has(field) && !body.get(field).isJsonNull()) {
                            child.add(field, body.get(field));
                        }
                    }
                }
                return EMPTY;
            }
            case "GET paws/messages/users/N":
            case "POST paws/messages/users/N": {
                Account other = mAccounts.get(ids.get(0));
                if (other == null) {
                    return new Reply(404, null);
                }
                Feed feed = conversation(caller, other, call.startsWith("POST"));
                if (call.startsWith("GET")) {
                    return feed != null ? messages(feed) : new Reply(200, "{\"Messages\":[],\"FeedId\":0}");
                }
                Reply posted = post(caller, feed, body);
                if (posted != EMPTY) {
                    return posted;
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("FeedId", feed.feedId);
                return new Reply(200, reply.toString());
            }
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
                // A user's list appears with its first token in it, never empty.
                pushEndpoints.merge(caller.userId, new CopyOnWriteArrayList<>(new String[] {string(body, "DeviceToken")}),
                        (held, added) -> { held.addAll(added); return held; });
                return EMPTY;
            default:
                return new Reply(404, null);
        }
    }

    /** The newest messages of the caller's groups, each with its group's id and name. */
    private Reply feed(Account caller) {
        List<JsonObject> holders = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(caller.userId)) {
                for (Message message : mFeeds.get(group.feedId).messages) {
                    holders.add(feedMessage(group, message, 0));
                    for (Message reply : message.replies) {
                        holders.add(feedMessage(group, reply, message.messageId));
                    }
                }
            }
        }
        holders.sort((a, b) -> Long.compare(messageId(b), messageId(a)));
        JsonObject reply = new JsonObject();
        reply.add("Messages", mGson.toJsonTree(holders));
        reply.add("CurrentTime", mGson.toJsonTree(new Date()));
        return new Reply(200, reply.toString());
    }

    private JsonObject feedMessage(Group group, Message message, long parentId) {
        JsonObject feedMessage = mGson.toJsonTree(message).getAsJsonObject();
        feedMessage.remove("Replies");
        feedMessage.addProperty("ParentId", parentId);
        JsonObject holder = new JsonObject();
        holder.add("Message", feedMessage);
        holder.addProperty("GroupId", group.groupId);
        holder.addProperty("GroupName", group.name);
        return holder;
    }

    private static long messageId(JsonObject holder) {
        return holder.getAsJsonObject("Message").get("MessageId").getAsLong();
    }

    private List<Object> groupThumbnails(Account account) {
        List<Object> thumbnails = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(account.userId)) {
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("GroupId", group.groupId);
                thumbnail.addProperty("Name", group.name);
                thumbnail.addProperty("Image", group.groupImage);
                thumbnails.add(thumbnail);
            }
        }
        return thumbnails;
    }

    private synchronized Reply createGroup(Account caller, JsonObject body) {
        String name = string(body, "Name");
        String code = string(body, "GroupCode");
        if (name == null || code == null) {
            return new Reply(400, null);
        }
        for (Group other : groups.values()) {
            if (other.name.equalsIgnoreCase(name) || other.groupCode.equalsIgnoreCase(code)) {
                return new Reply(409, null);
            }
        }
        Group group = new Group();
        group.groupId = groups.size() + 1;
        group.name = name;
        group.groupCode = code;
        group.type = string(body, "Type");
        group.groupImage = string(body, "GroupImage");
        group.description = string(body, "Description");
        group.password = string(body, "Password");
        if (group.password != null && !group.password.isEmpty()) {
            group.securityType = "PRIVATE";
        }
        group.feedId = newFeed(group).feedId;
        group.members.put(caller.userId, settings(true, body));
        groups.put(group.groupId, group);
        return EMPTY;
    }

    private synchronized Feed newFeed(Group group) {
        Feed feed = new Feed();
        feed.feedId = mFeeds.size() + 1;
        feed.group = group;
        mFeeds.put(feed.feedId, feed);
        return feed;
    }

    private JsonObject settings(boolean isAdmin, JsonObject body) {
        JsonObject settings = new JsonObject();
        settings.addProperty("IsAdmin", isAdmin);
        for (String share : new String[] {"IsSharePhoneEnabled", "IsShareEmailEnabled", "IsShareChildrensDetailsEnabled"}) {
            settings.addProperty(share, body.has(share) && body.get(share).getAsBoolean());
        }
        return settings;
    }

    private Reply groupByCode(String code) {
        for (Group group : groups.values()) {
            if (group.groupCode.equalsIgnoreCase(code)) {
                return json(group);
            }
        }
        return new Reply(404, null);
    }

    /** A group with its members, last message and the caller's own settings; members only. */
    private Reply group(Account caller, int groupId) {
        Group group = groups.get(groupId);
        if (group == null) {
            return new Reply(404, null);
        }
        if (!group.members.containsKey(caller.userId)) {
            return new Reply(403, null);
        }
        JsonObject reply = mGson.toJsonTree(group).getAsJsonObject();
        com.google.gson.JsonArray users = new com.google.gson.JsonArray();
        for (Map.Entry<Integer, JsonObject> member : group.members.entrySet()) {
            Account account = mAccounts.get(member.getKey());
            JsonObject user = new JsonObject();
            user.addProperty("UserId", account.userId);
            user.addProperty("Name", account.firstName + " " + account.surname);
            user.addProperty("Image", account.profileImage);
            user.add("IsAdmin", member.getValue().get("IsAdmin"));
            users.add(user);
        }
        reply.add("Users", users);
        List<Message> messages = mFeeds.get(group.feedId).messages;
        if (!messages.isEmpty()) {
            reply.add("LastMessage", mGson.toJsonTree(messages.get(0)));
        }
        reply.add("MembershipSettings", group.members.get(caller.userId));
        if (group.members.get(caller.userId).get("IsAdmin").getAsBoolean()) {
            reply.addProperty("Password", group.password);
        }
        return new Reply(200, reply.toString());
    }

    /**
     * Joins the group: a private group needs its password, and the same password given as the
     * admin password joins as an admin. A banned user is refused.
     */
    private Reply joinGroup(Account caller, JsonObject body) {
        Group group = groups.get(body.has("GroupId") ? body.get("GroupId").getAsInt() : 0);
        if (group == null || !group.groupCode.equalsIgnoreCase(string(body, "GroupCode"))) {
            return new Reply(404, null);
        }
        if (group.banned.contains(caller.userId)) {
            return new Reply(409, null);
        }
        String adminPassword = string(body, "AdminPassword");
        boolean isAdmin = adminPassword != null;
        String password = isAdmin ? adminPassword : string(body, "Password");
        if ((isAdmin || "PRIVATE".equals(group.securityType)) && !String.valueOf(group.password).equals(password)) {
            return new Reply(403, null);
        }
        group.members.put(caller.userId, settings(isAdmin, body));
        return EMPTY;
    }

    /** The directory page for a place: a plain page listing the groups the server holds. */
    private Reply directory(String query) {
        StringBuilder page = new StringBuilder("<html><body><h1>");
        for (String param : String.valueOf(query).split("&")) {
            if (param.startsWith("loc=")) {
                page.append(java.net.URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8));
            }
        }
        page.append("</h1><ul>");
        for (Group group : groups.values()) {
            page.append("<li>").append(group.name).append("</li>");
        }
        page.append("</ul></body></html>");
        return new Reply(200, null, page.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** The places whose names start with the query. */
    private Reply locations(String query) {
        String start = java.net.URLDecoder.decode(query, StandardCharsets.UTF_8).toLowerCase(java.util.Locale.ROOT);
        List<String> places = new ArrayList<>();
        for (String place : PLACES) {
            if (place.toLowerCase(java.util.Locale.ROOT).startsWith(start)) {
                places.add(place);
            }
        }
        return json(places);
    }

    /** 404 for no group, 403 for a caller outside it or, where the action is the admin's, not its admin. */
    private static Reply denied(Account caller, Group group, boolean adminOnly) {
        if (group == null) {
            return new Reply(404, null);
        }
        JsonObject settings = group.members.get(caller.userId);
        if (settings == null || adminOnly && !settings.get("IsAdmin").getAsBoolean()) {
            return new Reply(403, null);
        }
        return null;
    }

    /**
     * The account with its children and groups, as the viewer may see it: phone and email only
     * where the owner shares them in a group that both are in.
     */
    private JsonObject profile(Account viewer, Account account) {
        account.children = childThumbnails(account);
        account.groups = groupThumbnails(account);
        JsonObject profile = mGson.toJsonTree(account).getAsJsonObject();
        if (viewer.userId != account.userId) {
            for (String[] shared : new String[][] {{"IsSharePhoneEnabled", "Phone"}, {"IsShareEmailEnabled", "Email"}}) {
                if (!shares(account, viewer, shared[0])) {
                    profile.remove(shared[1]);
                }
            }
        }
        return profile;
    }

    /** Whether both are in a group where the owner has the setting on; with no setting, any group. */
    private boolean shares(Account owner, Account viewer, String setting) {
        for (Group group : groups.values()) {
            JsonObject settings = group.members.get(owner.userId);
            if (settings != null && group.members.containsKey(viewer.userId) && (setting == null || settings.get(setting).getAsBoolean())) {
                return true;
            }
        }
        return false;
    }

    private boolean inFeed(Account caller, Feed feed) {
        return feed.group != null ? feed.group.members.containsKey(caller.userId) : feed.users.contains(caller.userId);
    }

    /** Adds the caller's message to the top of the feed; a message without text is refused. */
    private Reply post(Account caller, Feed feed, JsonObject body) {
        if (blank(body, "Text")) {
            return new Reply(400, null);
        }
        feed.messages.add(0, newMessage(caller, string(body, "Text")));
        return EMPTY;
    }

    private static boolean blank(JsonObject body, String name) {
        String text = string(body, name);
        return text == null || text.trim().isEmpty();
    }

    /** The conversation between two users, made when asked for and there is none yet. */
    private synchronized Feed conversation(Account caller, Account other, boolean make) {
        for (Feed feed : mFeeds.values()) {
            if (feed.group == null && feed.users.contains(caller.userId) && feed.users.contains(other.userId)) {
                return feed;
            }
        }
        if (!make) {
            return null;
        }
        Feed feed = newFeed(null);
        feed.users.add(caller.userId);
        feed.users.add(other.userId);
        return feed;
    }

    /** The caller's conversations that have messages, each with the other user and the last message. */
    private Reply conversations(Account caller) {
        com.google.gson.JsonArray conversations = new com.google.gson.JsonArray();
        for (Feed feed : mFeeds.values()) {
            if (feed.group == null && feed.users.contains(caller.userId) && !feed.messages.isEmpty()) {
                JsonObject conversation = new JsonObject();
                conversation.addProperty("FeedId", feed.feedId);
                com.google.gson.JsonArray users = new com.google.gson.JsonArray();
                for (int userId : feed.users) {
                    if (userId != caller.userId) {
                        users.add(user(mAccounts.get(userId)));
                    }
                }
                conversation.add("Users", users);
                conversation.add("LastMessage", mGson.toJsonTree(feed.messages.get(0)));
                conversations.add(conversation);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("Conversations", conversations);
        reply.add("CurrentTime", mGson.toJsonTree(new Date()));
        return new Reply(200, reply.toString());
    }

    /** The users who share a group with the caller. */
    private Reply connections(Account caller) {
        Set<Integer> connected = new java.util.TreeSet<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(caller.userId)) {
                connected.addAll(group.members.keySet());
            }
        }
        connected.remove(caller.userId);
        com.google.gson.JsonArray users = new com.google.gson.JsonArray();
        for (int userId : connected) {
            JsonObject user = user(mAccounts.get(userId));
            user.addProperty("Role", mAccounts.get(userId).role);
            users.add(user);
        }
        return new Reply(200, users.toString());
    }

    private static JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("Id", account.userId);
        user.addProperty("Name", account.firstName + " " + account.surname);
        user.addProperty("Image", account.profileImage);
        return user;
    }

    /** A feed's messages with their replies, newest first. */
    private Reply messages(Feed feed) {
        JsonObject reply = new JsonObject();
        reply.add("Messages", mGson.toJsonTree(feed.messages));
        reply.add("CurrentTime", mGson.toJsonTree(new Date()));
        reply.addProperty("FeedId", feed.feedId);
        return new Reply(200, reply.toString());
    }

    private synchronized Message newMessage(Account caller, String text) {
        Message message = new Message();
        message.messageId = ++mLastMessageId;
        message.text = text;
        message.userId = caller.userId;
        message.author = caller.firstName + " " + caller.surname;
        message.profileImage = caller.profileImage;
        return message;
    }

    private synchronized Reply join(JsonObject body) {
        String email = string(body, "Email");
        if (blank(body, "Email") || blank(body, "Password")) {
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
        caller.role = body.has("Role") && string(body, "Role") != null ? string(body, "Role") : caller.role;
        caller.firstName = string(body, "FirstName") != null ? string(body, "FirstName") : caller.firstName;
        caller.surname = string(body, "Surname") != null ? string(body, "Surname") : caller.surname;
        caller.email = string(body, "Email") != null ? string(body, "Email") : caller.email;
        caller.phone = string(body, "Phone") != null ? string(body, "Phone") : caller.phone;
        caller.postCode = string(body, "Postcode") != null ? string(body, "Postcode") : caller.postCode;
        caller.profileImage = string(body, "ProfileImage") != null ? string(body, "ProfileImage") : caller.profileImage;
        return EMPTY;
    }

    /** Users may see their own profile, and those of users who share a group or a conversation with them. */
    private boolean maySee(Account caller, Account account) {
        for (Feed feed : mFeeds.values()) {
            Set<Integer> users = feed.group != null ? feed.group.members.keySet() : feed.users;
            if (users.contains(caller.userId) && users.contains(account.userId)) {
                return true;
            }
        }
        return caller == account;
    }

    /** A child as its parent sent it, with its age and its parent. */
    private JsonObject child(JsonObject sent) {
        JsonObject child = sent.deepCopy();
        if (child.has("DateOfBirth")) {
            Date born = mGson.fromJson(child.get("DateOfBirth"), Date.class);
            child.addProperty("Age", java.time.Period.between(born.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate(),
                    java.time.LocalDate.now()).getYears());
        }
        Account parent = mAccounts.get(child.get("ParentId").getAsInt());
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("Id", parent.userId);
        thumbnail.addProperty("Name", parent.firstName + " " + parent.surname);
        thumbnail.addProperty("Image", parent.profileImage);
        thumbnail.addProperty("Role", parent.role);
        com.google.gson.JsonArray parents = new com.google.gson.JsonArray();
        parents.add(thumbnail);
        child.add("Parents", parents);
        return child;
    }

    private List<Object> childThumbnails(Account parent) {
        List<Object> thumbnails = new ArrayList<>();
        for (JsonObject child : children.values()) {
            if (child.get("ParentId").getAsInt() == parent.userId) {
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("Id", child.get("ChildId").getAsInt());
                thumbnail.addProperty("Name", string(child, "FirstName"));
                thumbnail.addProperty("Image", string(child, "ImageUri"));
                thumbnail.addProperty("Role", string(child, "Role"));
                thumbnails.add(thumbnail);
            }
        }
        return thumbnails;
    }

    /** Keeps the children that a parent sends; the parent's profile lists them. */
    private synchronized Reply addChildren(Account caller, com.google.gson.JsonArray sent) {
        for (int i = 0; i < sent.size(); i++) {
            JsonObject child = sent.get(i).getAsJsonObject();
            int childId = mLastChildId.incrementAndGet();
            child.addProperty("ChildId", childId);
            child.addProperty("ParentId", caller.userId);
            children.put(childId, child);
        }
        return EMPTY;
    }

    /** A feed's messages, newest first. */
    public List<Message> messages(int feedId) {
        return mFeeds.get(feedId).messages;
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
