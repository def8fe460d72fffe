// Stand-in for the app's servers: the forum of /mobile/jsonservice.ashx, with its accounts, tokens and
// messages kept in memory (started from data/forum_users.tsv and data/forum_messages.tsv).
// POSTs take a JSON body and answer a JSON object, "1", a new id, or a plain error text:
// - app.lessons-service.example ?forumlogintoken=1: {username,password} -> {"userId","token"};
// - app.daf-yomi.com ?forumregistertoken=1: a new account -> {"userId","token"};
// - app.studyportal.example ?forumregistertoken=1: the account's details with its "token" -> "1";
// - app.daf-yomi.com ?forumuserdetailstoken=1: {token} -> the account's details;
// - app.daf-yomi.com ?forgotpassword=1: {email} or {username} -> "1";
// - app.daf-yomi.com ?forumaddmessagetoken=1: {token,forumId,title,massechetId,pageId,parentId,content}
//   -> the new message's id.
// GETs on app.daf-yomi.com answer a JSON array of messages:
// - ?forumrootmessages=1&page=&pagesize=&order=: the root messages, by last comment (order=1) or by
//   message date (order=0), newest first, one page;
// - ?forummessagechildren=1&id=: the direct replies of a message, oldest first.
package com.quatatra.dafyomi.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ForumEndpoints implements Endpoints {

    static final String DAF_YOMI_HOST = "app.daf-yomi.com";
    private static final String LESSONS_SERVICE_HOST = "app.lessons-service.example";
    private static final String JSON_SERVICE = "/mobile/jsonservice.ashx";

    static final String WRONG_PASSWORD = "שם המשתמש או הסיסמה שגויים";
    static final String USERNAME_TAKEN = "שם המשתמש כבר קיים במערכת, אנא בחרו שם אחר";
    static final String MISSING_FIELDS = "יש למלא את כל שדות החובה";
    static final String UNKNOWN_TOKEN = "המשתמש אינו מזוהה, אנא התחברו מחדש";
    static final String NO_SUCH_USER = "לא נמצא משתמש עם הפרטים שנמסרו";
    static final String NO_SUCH_MESSAGE = "ההודעה שאליה מגיבים אינה קיימת";

    private static final int MASECHET_ID_SHIFT = 282;
    private static final int PAGE_ID_SHIFT = 3;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] TEXT_FIELDS = {"username", "firstname", "lastname", "email", "city",
            "occupation", "facebook", "website", "year", "personaldetails", "help"};
    private static final String[] NUMBER_FIELDS = {"learndaf", "religion", "maggid", "gender", "mailing"};

    private StandInServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Integer, String> masechtot = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route(LESSONS_SERVICE_HOST, JSON_SERVICE, "forumlogintoken", this::login);
        server.route(DAF_YOMI_HOST, JSON_SERVICE, "forumregistertoken", this::registerOrUpdate);
        server.route(AppStartEndpoints.APP_HOST, JSON_SERVICE, "forumregistertoken", this::registerOrUpdate);
        server.route(DAF_YOMI_HOST, JSON_SERVICE, "forumuserdetailstoken", this::detailsByToken);
        server.route(DAF_YOMI_HOST, JSON_SERVICE, "forgotpassword", this::forgotPassword);
        server.route(DAF_YOMI_HOST, JSON_SERVICE, "forumaddmessagetoken", this::addMessage);
        server.route(DAF_YOMI_HOST, JSON_SERVICE, "forumrootmessages", this::rootMessages);
        server.route(DAF_YOMI_HOST, JSON_SERVICE, "forummessagechildren", this::children);
    }

    /** Reads the data files on first use. */
    private void load() throws IOException {
        if (!masechtot.isEmpty()) {
            return;
        }
        for (String[] row : server.table("forum_masechtot.tsv")) {
            masechtot.put(Integer.parseInt(row[0]), row[1]);
        }
        for (String[] row : server.table("forum_users.tsv")) {
            Account account = new Account(Integer.parseInt(row[0]), row[2]);
            String[] texts = {row[1], row[3], row[4], row[5], row[6], row[7], "", "", row[8], "", ""};
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                account.details.addProperty(TEXT_FIELDS[i], texts[i]);
            }
            int[] numbers = {Integer.parseInt(row[10]), Integer.parseInt(row[11]), Integer.parseInt(row[12]),
                    Integer.parseInt(row[9]), 0};
            for (int i = 0; i < NUMBER_FIELDS.length; i++) {
                account.details.addProperty(NUMBER_FIELDS[i], numbers[i]);
            }
            accounts.add(account);
        }
        for (String[] row : server.table("forum_messages.tsv")) {
            Message message = new Message();
            message.id = Integer.parseInt(row[0]);
            message.parentId = Integer.parseInt(row[1]);
            message.username = row[2];
            message.date = row[3];
            message.title = row[4];
            message.content = row[5];
            message.massechetId = Integer.parseInt(row[6]);
            message.pageId = Integer.parseInt(row[7]);
            message.filename = row[8].isEmpty() ? null : row[8];
            message.morefiles = row[9].isEmpty() ? null : row[9].split(",");
            messages.add(message);
        }
    }

    // ---- accounts

    private synchronized void login(HttpExchange exchange) throws IOException {
        load();
        JsonObject body = body(exchange);
        Account account = byUsername(text(body, "username"));
        if (account == null || !account.password.equals(text(body, "password"))) {
            sendText(exchange, WRONG_PASSWORD);
            return;
        }
        sendEntry(exchange, account);
    }

    /** Register without a token; with a token, update that account's details. */
    private synchronized void registerOrUpdate(HttpExchange exchange) throws IOException {
        load();
        JsonObject body = body(exchange);
        if (body.has("token")) {
            Account account = accountsByToken.get(text(body, "token"));
            if (account == null) {
                sendText(exchange, UNKNOWN_TOKEN);
                return;
            }
            if (text(body, "firstname").isEmpty() || text(body, "lastname").isEmpty()
                    || text(body, "email").isEmpty()) {
                sendText(exchange, MISSING_FIELDS);
                return;
            }
            // the user name stays as registered
            copyDetails(body, account, false);
            sendText(exchange, "1");
            return;
        }
        String username = text(body, "username");
        if (username.isEmpty() || text(body, "password").isEmpty() || text(body, "firstname").isEmpty()
                || text(body, "lastname").isEmpty() || text(body, "email").isEmpty()) {
            sendText(exchange, MISSING_FIELDS);
            return;
        }
        if (byUsername(username) != null) {
            sendText(exchange, USERNAME_TAKEN);
            return;
        }
        int id = 1;
        for (Account other : accounts) {
            id = Math.max(id, other.id + 1);
        }
        Account account = new Account(id, text(body, "password"));
        copyDetails(body, account, true);
        accounts.add(account);
        sendEntry(exchange, account);
    }

    private synchronized void detailsByToken(HttpExchange exchange) throws IOException {
        load();
        Account account = accountsByToken.get(text(body(exchange), "token"));
        if (account == null) {
            sendText(exchange, UNKNOWN_TOKEN);
            return;
        }
        Http.sendJson(exchange, account.details);
    }

    private synchronized void forgotPassword(HttpExchange exchange) throws IOException {
        load();
        JsonObject body = body(exchange);
        String email = text(body, "email");
        String username = text(body, "username");
        for (Account account : accounts) {
            boolean matches = !email.isEmpty()
                    ? email.equalsIgnoreCase(account.details.get("email").getAsString())
                    : !username.isEmpty() && username.equalsIgnoreCase(account.username());
            if (matches) {
                // the stand-in sends no mail; it only says the recovery mail went out
                sendText(exchange, "1");
                return;
            }
        }
        sendText(exchange, NO_SUCH_USER);
    }

    private Account byUsername(String username) {
        for (Account account : accounts) {
            if (account.username().equalsIgnoreCase(username)) {
                return account;
            }
        }
        return null;
    }

    private void copyDetails(JsonObject body, Account account, boolean withUsername) {
        for (String field : TEXT_FIELDS) {
            if (withUsername || !field.equals("username")) {
                account.details.addProperty(field, text(body, field));
            }
        }
        for (String field : NUMBER_FIELDS) {
            account.details.addProperty(field, body.has(field) ? body.get(field).getAsInt() : 0);
        }
    }

    /** A new token for the account, as {"userId","token"}. */
    private void sendEntry(HttpExchange exchange, Account account) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        accountsByToken.put(token, account);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("userId", account.id);
        entry.put("token", token);
        Http.sendJson(exchange, entry);
    }

    // ---- messages

    private synchronized void addMessage(HttpExchange exchange) throws IOException {
        load();
        JsonObject body = body(exchange);
        Account account = accountsByToken.get(text(body, "token"));
        if (account == null) {
            sendText(exchange, UNKNOWN_TOKEN);
            return;
        }
        if (text(body, "title").isEmpty() || text(body, "content").isEmpty()) {
            sendText(exchange, MISSING_FIELDS);
            return;
        }
        int parentId = body.has("parentId") ? body.get("parentId").getAsInt() : 0;
        if (parentId != 0 && find(parentId) == null) {
            sendText(exchange, NO_SUCH_MESSAGE);
            return;
        }
        Message message = new Message();
        for (Message other : messages) {
            message.id = Math.max(message.id, other.id + 1);
        }
        message.parentId = parentId;
        message.username = account.username();
        message.date = LocalDateTime.now().format(DATE_FORMAT);
        message.title = text(body, "title");
        message.content = text(body, "content");
        message.massechetId = body.has("massechetId") ? body.get("massechetId").getAsInt() : 0;
        message.pageId = body.has("pageId") ? body.get("pageId").getAsInt() : 0;
        messages.add(message);
        sendText(exchange, String.valueOf(message.id));
    }

    private synchronized void rootMessages(HttpExchange exchange) throws IOException {
        load();
        Map<String, String> query = Http.query(exchange);
        int page = Math.max(1, number(query.get("page"), 1));
        int pageSize = Math.max(1, number(query.get("pagesize"), 20));
        boolean byLastComment = number(query.get("order"), 1) == 1;

        List<Message> roots = new ArrayList<>();
        for (Message message : messages) {
            if (message.parentId == 0) {
                roots.add(message);
            }
        }
        Comparator<Message> order = byLastComment
                ? Comparator.comparing(this::lastCommentDate)
                : Comparator.comparing((Message m) -> m.date);
        roots.sort(order.thenComparingInt(m -> m.id).reversed());

        List<Map<String, Object>> answer = new ArrayList<>();
        for (int i = (page - 1) * pageSize; i < roots.size() && i < page * pageSize; i++) {
            answer.add(json(roots.get(i), i + 1));
        }
        Http.sendJson(exchange, answer);
    }

    private synchronized void children(HttpExchange exchange) throws IOException {
        load();
        int parentId = number(Http.query(exchange).get("id"), -1);
        List<Message> replies = childrenOf(parentId);
        replies.sort(Comparator.comparing((Message m) -> m.date).thenComparingInt(m -> m.id));
        List<Map<String, Object>> answer = new ArrayList<>();
        for (int i = 0; i < replies.size(); i++) {
            answer.add(json(replies.get(i), i + 1));
        }
        Http.sendJson(exchange, answer);
    }

    private Message find(int id) {
        for (Message message : messages) {
            if (message.id == id) {
                return message;
            }
        }
        return null;
    }

    private List<Message> childrenOf(int parentId) {
        List<Message> replies = new ArrayList<>();
        for (Message message : messages) {
            if (message.parentId == parentId && parentId != 0) {
                replies.add(message);
            }
        }
        return replies;
    }

    /** The latest date of the message and of every reply under it. */
    private String lastCommentDate(Message message) {
        String latest = message.date;
        for (Message reply : childrenOf(message.id)) {
            String replyLatest = lastCommentDate(reply);
            if (replyLatest.compareTo(latest) > 0) {
                latest = replyLatest;
            }
        }
        return latest;
    }

    private Map<String, Object> json(Message message, int rowNumber) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("date", message.date);
        json.put("username", message.username);
        json.put("children", childrenOf(message.id).size());
        json.put("title", message.title);
        json.put("content", message.content);
        json.put("rownumber", rowNumber);
        json.put("filename", message.filename);
        json.put("morefiles", message.morefiles);
        json.put("massechet", label(message));
        json.put("id", message.id);
        return json;
    }

    /**
     * "כללי", or the masechet's name, "|" and the amud, its quote mark as an HTML entity; a post
     * with no page (pageId 0) gets the name alone.
     */
    private String label(Message message) {
        if (message.massechetId == 0) {
            return "";
        }
        String name = masechtot.get(message.massechetId - MASECHET_ID_SHIFT);
        if (name == null) {
            return "כללי";
        }
        if (message.pageId == 0) {
            return name;
        }
        int amud = message.pageId - PAGE_ID_SHIFT;
        return name + "|" + hebrewNumber(amud / 2 + 2) + " ע&quot;" + (amud % 2 == 0 ? "א" : "ב");
    }

    private static String hebrewNumber(int number) {
        String[] hundreds = {"", "ק"};
        String[] tens = {"", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ"};
        String[] units = {"", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט"};
        int rest = number % 100;
        String text = hundreds[Math.min(number / 100, 1)];
        if (rest == 15 || rest == 16) {
            return text + "ט" + units[rest - 9];
        }
        return text + tens[rest / 10] + units[rest % 10];
    }

    // ---- requests and answers

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        Http.send(exchange, 200, "text/plain; charset=utf-8", text);
    }

    private static final class Account {
        final int id;
        final String password;
        final JsonObject details = new JsonObject();

        Account(int id, String password) {
            this.id = id;
            this.password = password;
        }

        String username() {
            return details.get("username").getAsString();
        }
    }

    private static final class Message {
        int id;
        int parentId;
        String username;
        String date;
        String title;
        String content;
        int massechetId;
        int pageId;
        String filename;
        String[] morefiles;
    }
}
