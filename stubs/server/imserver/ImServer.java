// Stand-in for the app's IM server (which is not part of this code and cannot be had): a small working
// replacement holding its state in memory, for runs and tests on this machine.
//
// Run:  java stubs/server/imserver/ImServer.java PORT      (JDK 17 single-file launch, JDK only)
// It listens on 127.0.0.1 only; point the client's ServerDB.BASE_URL at http://127.0.0.1:PORT/a/index.pl.
//
// Protocol (as the client speaks it): one URL, POST, multipart/form-data or urlencoded, text fields
// request_type, request_name, request (JSON), requester_info (JSON; device_phone_number is the only
// identity), and at most one uploaded part "file". Every reply is HTTP 200. Status replies are bare
// integers, unknown requests answer -1, GET_FILE / GET_USER_PICTURE answer raw bytes (empty = none).
// GET_UPDATES answers the requester's queued update lines joined by "!@!", each delivered once.
// Phones are kept as international digits (972501234567). The SMS key doubles as the AUTO_VERIFY session id.
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ImServer {

    /** The SMS gateway (a device this machine can't reach): (phone as international digits, text). Replace it in tests. */
    public BiConsumer<String, String> sms = (phone, text) -> System.out.println("SMS to " + phone + ": " + text);

    static final String SEP = "!@!";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Requests that need a registered requester (requester_info.device_phone_number); without one they answer -1. */
    static final Set<String> NEEDS_USER = Set.of("GET_UPDATES", "SEND_CHAT_LINE", "SEND_MESSAGE_ACK",
            "SET_LIVE_TYPING", "SET_OFF_LIVE_TYPING", "GET_LIVE_TYPING", "UPDATE_LOADED_CONTACTS",
            "NEW_GROUP", "ADD_PARTICIPANT", "LEAVE_GROUP", "FORCE_LEAVE_GROUP", "CLOSE_GROUP",
            "SET_CREATOR_PHONE", "SET_GROUP_NAME", "SET_TIMESTAMP", "SET_USER_STATUS", "SET_USER_ONLINE",
            "SET_USER_OFFLINE", "USER_ACCESS", "SET_REG_ID", "GET_REG_ID", "REMOVE_USER");

    static class User { String phone, cc, name, status, regId, lastLogin; byte[] picture; boolean online; }

    static class Group { String id, creator, name, timestamp; final Set<String> members = new LinkedHashSet<>(); }

    /** A queued update line. lineGroup: the group of a chat/file line; newGroup: the group a group_update announces. */
    record Update(String text, String lineGroup, String newGroup) {}

    /** The text fields and the (single) uploaded file of one request. */
    static class Form { final Map<String, String> fields = new HashMap<>(); String fileName; byte[] file; }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();            // registered users by phone
    private final Map<String, String> keys = new HashMap<>();           // phone -> SMS key (also its session id)
    private final Map<String, String> keyCc = new HashMap<>();          // phone -> dialing code given with AUTHENTICATE_USER
    private final Map<String, Set<String>> watchers = new HashMap<>();  // phone -> users whose address book holds it
    private final Map<String, List<Update>> queues = new HashMap<>();   // phone -> updates waiting for GET_UPDATES
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();          // server file name -> bytes
    private final Map<String, String> lineGroups = new HashMap<>();     // "sender/line_id" -> group id (for acks)
    private final Map<String, String> typing = new HashMap<>();         // typer -> peer
    private final List<String> complaints = new ArrayList<>();
    private int nextGroup = 1, nextFile = 1;

    private ImServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ImServer start(int port) throws IOException { return new ImServer(port); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        ImServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("IM server listening: http://127.0.0.1:" + server.port() + "/a/index.pl");
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Object reply;
        try {
            reply = handle(parseForm(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()));
        } catch (Exception e) {
            System.err.println("ImServer: " + e);
            reply = "-1";
        }
        byte[] body = reply instanceof byte[] b ? b : reply.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static Form parseForm(String contentType, byte[] body) {
        Form form = new Form();
        String type = contentType == null ? "" : contentType;
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
            byte[] delim = ("--" + boundary.group(1).trim()).getBytes(ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;  // closing delimiter
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                if (start < body.length && body[start] == '\r') start++;
                if (start < body.length && body[start] == '\n') start++;
                int end = next;
                if (end > start && body[end - 1] == '\n') end--;
                if (end > start && body[end - 1] == '\r') end--;
                String part = new String(body, start, end - start, ISO_8859_1);  // one char per byte, so indexes match
                int head = part.indexOf("\r\n\r\n"), gap = 4;
                if (head < 0) { head = part.indexOf("\n\n"); gap = 2; }
                if (head >= 0) {
                    String headers = new String(part.substring(0, head).getBytes(ISO_8859_1), UTF_8);
                    String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
                    byte[] data = Arrays.copyOfRange(body, start + head + gap, end);
                    if (fileName != null) { form.fileName = fileName; form.file = data; }
                    else if (name != null) form.fields.put(name, new String(data, UTF_8));
                }
                pos = next;
            }
        } else {
            for (String pair : new String(body, UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                form.fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("(?i);\\s*" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ requests

    synchronized Object handle(Form form) {
        String type = form.fields.getOrDefault("request_type", ""), name = form.fields.getOrDefault("request_name", "");
        if (type.equals("HANDLE_TEST")) return "1";
        Map<String, Object> req = obj(Json.parse(form.fields.get("request")));
        String me = digits(str(obj(Json.parse(form.fields.get("requester_info"))).get("device_phone_number")));
        User self = users.get(me);
        if (self != null) self.lastLogin = now();
        if (NEEDS_USER.contains(name) && self == null) return "-1";
        Group group = groups.get(str(req.get("group_id")));
        User of = users.get(digits(str(req.get("phone"))));  // the user a getter asks about
        User owner = users.get(me.isEmpty() ? digits(str(req.get("phone"))) : me);  // the user a setter changes
        return switch (name) {
            // ---- users
            case "AUTHENTICATE_USER" -> authenticate(req);
            case "VERIFY_USER" -> verify(req);
            case "AUTO_VERIFY" -> autoVerify(str(req.get("session_id")).trim());
            case "SET_USER_NAME" -> { if (owner == null) yield "-1"; owner.name = str(req.get("name")); yield "1"; }
            case "GET_USER_NAME" -> of == null || of.name == null ? "-1" : "{\"name\":" + q(of.name) + "}";
            case "SET_USER_STATUS" -> { self.status = str(req.get("status")); yield "1"; }
            case "GET_USER_STATUS" -> of == null ? "-1" : "{\"status\":" + q(of.status) + "}";  // null: never set
            case "SET_USER_PROFILE" -> setProfile(owner, req);
            case "GET_USER_PROFILE" -> of == null ? "-1" : "{\"phone\":" + q(of.phone) + ",\"name\":" + q(of.name)
                    + ",\"status\":" + q(of.status) + ",\"last_login\":" + q(of.lastLogin) + "}";
            case "GET_USER_LAST_LOGIN" -> of == null ? "-1" : "{\"last_login\":" + q(of.lastLogin) + "}";
            case "SET_USER_ONLINE", "SET_USER_OFFLINE" -> { self.online = name.equals("SET_USER_ONLINE"); yield "1"; }
            case "GET_IS_USER_ONLINE" -> of != null && of.online ? "1" : "0";
            case "USER_ACCESS" -> "1";  // last login was noted above
            case "SET_REG_ID" -> { self.regId = str(req.get("reg_id")); yield "1"; }
            case "GET_REG_ID" -> self.regId == null ? "-1" : "{\"reg_id\":" + q(self.regId) + "}";
            case "USER_COMPLAINT" -> {
                complaints.add(me + ": " + str(req.get("complaint")));
                System.out.println("Complaint from " + (me.isEmpty() ? "(unknown)" : me) + ": " + str(req.get("complaint")));
                yield "1";
            }
            case "REMOVE_USER" -> removeUser(me);
            // ---- files
            case "SET_USER_PICTURE" -> { if (owner == null || form.file == null) yield "-1"; owner.picture = form.file; yield "1"; }
            case "GET_USER_PICTURE" -> of == null || of.picture == null ? new byte[0] : of.picture;
            case "SEND_FILE" -> form.file == null ? "-1" : storeFile(form.fileName, form.file);
            case "GET_FILE" -> files.getOrDefault(str(req.get("filename")), new byte[0]);
            // ---- contacts
            case "FIND_EXISTING_CONTACTS" -> findContacts(me, req);
            case "FIND_EXISTING_CONTACTS_EX" -> findContactsEx(me, req);
            case "UPDATE_LOADED_CONTACTS" -> {
                for (String p : strings(req.get("phones"))) watch(me, norm(p, cc(req, self)));
                yield "1";
            }
            // ---- chats
            case "GET_UPDATES" -> updates(me);
            case "SEND_CHAT_LINE" -> sendChatLine(me, req, form);
            case "SEND_MESSAGE_ACK" -> ack(me, req);
            case "SET_LIVE_TYPING", "SET_OFF_LIVE_TYPING" -> {
                String peer = digits(str(req.get("phone")));
                if (peer.isEmpty()) yield "-1";
                boolean on = name.equals("SET_LIVE_TYPING");
                if (on) typing.put(me, peer); else typing.remove(me);
                queue(peer, new Update((on ? "startlivetype|" : "stoplivetype|") + me, null, null));
                yield "1";
            }
            case "GET_LIVE_TYPING" -> me.equals(typing.get(digits(str(req.get("phone"))))) ? "1" : "0";
            // ---- groups
            case "NEW_GROUP" -> newGroup(me, req);
            case "GET_GROUP_INFO" -> group == null ? "-1" : "{\"group_id\":" + q(group.id) + ",\"creator_phone\":" + q(group.creator)
                    + ",\"group_name\":" + q(group.name) + ",\"timestamp\":" + q(group.timestamp)
                    + ",\"participants\":" + list(group.members) + "}";
            case "GET_PARTICIPANTS" -> group == null ? "-1" : "{\"participants\":" + list(group.members) + "}";
            case "GET_CREATOR_PHONE" -> group == null ? "-1" : group.creator;
            case "GET_GROUP_NAME" -> group == null ? "-1" : group.name;
            case "GET_TIMESTAMP" -> group == null ? "-1" : group.timestamp;
            case "IS_CREATOR" -> group != null && group.creator.equals(me) ? "1" : "0";
            case "ADD_PARTICIPANT", "LEAVE_GROUP", "FORCE_LEAVE_GROUP", "CLOSE_GROUP",
                 "SET_CREATOR_PHONE", "SET_GROUP_NAME", "SET_TIMESTAMP" -> group == null ? "-1" : changeGroup(name, me, group, req);
            default -> "-1";
        };
    }

    // ---- users

    private String authenticate(Map<String, Object> req) {
        String cc = digits(str(req.get("cc"))), phone = norm(str(req.get("phone")), cc);
        if (phone.length() < 6) return "0";
        String key;
        do key = String.valueOf(100000 + random.nextInt(900000)); while (keys.containsValue(key));  // unique: it is also a session id
        keys.put(phone, key);
        keyCc.put(phone, cc);
        sms.accept(phone, "Your Key:" + key);
        return "1";
    }

    private String verify(Map<String, Object> req) {
        String phone = norm(str(req.get("phone")), digits(str(req.get("cc"))));
        String key = str(req.get("key")).trim();
        if (key.isEmpty() || !key.equals(keys.get(phone))) return "0";
        register(phone);
        return "1";
    }

    /** AUTO_VERIFY: the session id is the SMS key; the answer is the phone it was issued to (which gets registered). */
    private String autoVerify(String sessionId) {
        for (Map.Entry<String, String> e : keys.entrySet())
            if (!sessionId.isEmpty() && e.getValue().equals(sessionId)) return register(e.getKey());
        return "-1";
    }

    /** Registers the phone (a new user is announced as user_joined to those whose address book holds it). */
    private String register(String phone) {
        User u = users.get(phone);
        if (u == null) {
            u = new User();
            u.phone = phone;
            u.cc = keyCc.get(phone);
            users.put(phone, u);
            for (String w : watchers.getOrDefault(phone, Set.of()))
                if (users.containsKey(w)) queue(w, new Update("user_joined|" + phone, null, null));
        }
        u.lastLogin = now();
        return phone;
    }

    private String setProfile(User u, Map<String, Object> req) {
        if (u == null) return "-1";
        if (req.containsKey("name")) u.name = str(req.get("name"));
        if (req.containsKey("status")) u.status = str(req.get("status"));
        if (req.get("picture") instanceof List<?> l) {  // Gson writes byte[] as an array of signed ints
            u.picture = new byte[l.size()];
            for (int i = 0; i < l.size(); i++) u.picture[i] = ((Number) l.get(i)).byteValue();
        }
        return "1";
    }

    private String removeUser(String me) {
        users.remove(me);
        keys.remove(me);
        queues.remove(me);
        typing.remove(me);
        for (Group g : new ArrayList<>(groups.values())) if (g.members.contains(me)) leave(g, me);
        return "1";
    }

    // ---- contacts

    /** The dialing code to complete national numbers with: the request's cc if it is numeric, else the requester's own. */
    private static String cc(Map<String, Object> req, User self) {
        String cc = digits(str(req.get("cc")));
        return !cc.isEmpty() || self == null || self.cc == null ? cc : self.cc;
    }

    /** Remembers that the requester's address book holds this phone (for a later user_joined). */
    private void watch(String me, String phone) {
        if (users.containsKey(me) && !phone.isEmpty() && !phone.equals(me))
            watchers.computeIfAbsent(phone, k -> new LinkedHashSet<>()).add(me);
    }

    private String findContacts(String me, Map<String, Object> req) {
        Set<String> found = new LinkedHashSet<>();
        for (String p : strings(req.get("phones"))) {
            String phone = norm(p, cc(req, users.get(me)));
            watch(me, phone);
            if (users.containsKey(phone) && !phone.equals(me)) found.add(phone);
        }
        return list(found);
    }

    /** A JSON array of {"id","name","phone"}: the registered users among the contacts sent, phone in international digits. */
    private String findContactsEx(String me, Map<String, Object> req) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        Set<String> seen = new HashSet<>();
        for (Object o : arr(req.get("contacts"))) {
            Map<String, Object> c = obj(o);
            String phone = norm(str(c.get("phone")), cc(req, users.get(me)));
            watch(me, phone);
            if (users.containsKey(phone) && !phone.equals(me) && seen.add(phone))
                out.add("{\"id\":" + (c.get("id") instanceof Long id ? id : 0) + ",\"name\":" + (c.get("name") instanceof String s ? q(s) : "null")
                        + ",\"phone\":" + q(phone) + "}");
        }
        return out.toString();
    }

    // ---- chats

    private void queue(String phone, Update u) { queues.computeIfAbsent(phone, k -> new ArrayList<>()).add(u); }

    /** Hands out the queued updates once each; a group's lines wait for the next poll when its group_update goes out now. */
    private String updates(String me) {
        List<String> out = new ArrayList<>();
        Set<String> announced = new HashSet<>();
        for (Iterator<Update> it = queues.computeIfAbsent(me, k -> new ArrayList<>()).iterator(); it.hasNext(); ) {
            Update u = it.next();
            if (u.lineGroup() != null && announced.contains(u.lineGroup())) continue;
            out.add(u.text());
            it.remove();
            if (u.newGroup() != null) announced.add(u.newGroup());
        }
        return String.join(SEP, out);
    }

    private String sendChatLine(String me, Map<String, Object> req, Form form) {
        String lineId = str(req.get("line_id")), gid = str(req.get("group_id"));
        if (!lineId.matches("-?\\d+")) return "-1";
        if (gid.contains("-1")) gid = "";  // the client reads such a group id as a 1:1 chat too
        Collection<String> to;
        if (!gid.isEmpty()) {
            Group g = groups.get(gid);
            if (g == null || !g.members.contains(me)) return "-1";
            to = g.members;
        } else {
            to = new LinkedHashSet<>();
            String receiver = digits(str(req.get("receiver_id")));
            if (!receiver.isEmpty()) to.add(receiver);
            else for (String p : strings(req.get("phones"))) if (!digits(p).isEmpty()) to.add(digits(p));
            to.remove(me);
            if (to.isEmpty()) return "-1";
        }
        String kind = "chat_line", text = clean(str(req.get("line")));
        if (form.file != null) {
            kind = "file_update";
            text = storeFile(form.fileName != null ? form.fileName : str(req.get("line")), form.file);
        }
        String line = kind + "|" + gid + "|" + me + "|" + now() + "|" + text + "|" + lineId;
        for (String p : to) if (!p.equals(me)) queue(p, new Update(line, gid.isEmpty() ? null : gid, null));
        lineGroups.put(me + "/" + lineId, gid);
        return "1";
    }

    /** SEND_MESSAGE_ACK: tells the original sender (phone) that the requester got its line line_id. */
    private String ack(String me, Map<String, Object> req) {
        String sender = digits(str(req.get("phone"))), lineId = str(req.get("line_id"));
        if (sender.isEmpty() || !lineId.matches("-?\\d+")) return "-1";
        queue(sender, new Update("ack_chatline|" + lineGroups.getOrDefault(sender + "/" + lineId, "") + "|" + me + "|" + lineId, null, null));
        return "1";
    }

    /** Stores an upload as "f<n><.ext>" (the original extension) and answers that name. */
    private String storeFile(String originalName, byte[] data) {
        String base = originalName == null ? "" : originalName.substring(originalName.lastIndexOf('/') + 1);
        String ext = base.contains(".") ? base.substring(base.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : "";
        String name = "f" + nextFile++ + ext;
        files.put(name, data);
        return name;
    }

    // ---- groups

    private String newGroup(String me, Map<String, Object> req) {
        Group g = new Group();
        g.id = String.valueOf(nextGroup++);
        g.creator = me;
        g.name = str(req.get("name"));
        g.timestamp = now();
        g.members.add(me);
        for (String p : strings(req.get("phones"))) if (!digits(p).isEmpty()) g.members.add(digits(p));
        groups.put(g.id, g);
        for (String p : g.members) if (!p.equals(me)) queue(p, new Update("group_update|" + g.id, null, g.id));
        return g.id;
    }

    private String changeGroup(String name, String me, Group g, Map<String, Object> req) {
        String phone = digits(str(req.get("phone")));
        boolean member = g.members.contains(me), creator = g.creator.equals(me);
        switch (name) {
            case "ADD_PARTICIPANT" -> {
                if (!member || phone.isEmpty()) return "-1";
                if (g.members.add(phone)) queue(phone, new Update("group_update|" + g.id, null, g.id));
            }
            case "LEAVE_GROUP" -> { if (!member) return "-1"; leave(g, me); }
            case "FORCE_LEAVE_GROUP" -> { if (!g.members.contains(phone) || !(creator || phone.equals(me))) return "-1"; leave(g, phone); }
            case "CLOSE_GROUP" -> { if (!creator) return "-1"; groups.remove(g.id); }
            case "SET_CREATOR_PHONE" -> { if (!creator || !g.members.contains(phone)) return "-1"; g.creator = phone; }
            case "SET_GROUP_NAME" -> { if (!member) return "-1"; g.name = str(req.get("group_name")); }
            case "SET_TIMESTAMP" -> {
                String t = str(req.get("timestamp")).trim();
                if (!member || !t.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}(\\.\\d{1,9})?")) return "-1";
                g.timestamp = t.replaceFirst("\\.\\d+$", "");
            }
            default -> { return "-1"; }
        }
        return "1";
    }

    /** The phone leaves; the group ends when nobody is left, and the creator role passes on if the creator left. */
    private void leave(Group g, String phone) {
        g.members.remove(phone);
        if (g.members.isEmpty()) groups.remove(g.id);
        else if (g.creator.equals(phone)) g.creator = g.members.iterator().next();
    }

    // ------------------------------------------------------------------ helpers

    /** International digits: "+..." or "00..." as given; else digits starting with cc are kept, others lose leading zeros and get cc. */
    static String norm(String raw, String cc) {
        String d = digits(raw);
        if (raw.trim().startsWith("+") || d.isEmpty()) return d;
        if (d.startsWith("00")) return d.substring(2);
        if (cc.isEmpty() || d.startsWith(cc)) return d;
        return cc + d.replaceFirst("^0+", "");
    }

    /** Keeps a chat text inside its update field: '|' and line breaks get the client's own escapes, "!@!" is broken up. */
    static String clean(String s) {
        s = s.replace("|", ":cs:").replace("\r\n", ":ls:").replace("\n", ":ls:").replace("\r", ":ls:");
        while (s.contains(SEP)) s = s.replace(SEP, "!@ !");
        return s;
    }

    static String now() { return LocalDateTime.now().format(TIME); }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); }

    static List<?> arr(Object o) { return o instanceof List<?> l ? l : List.of(); }

    static List<String> strings(Object o) { return arr(o).stream().map(ImServer::str).toList(); }

    /** A JSON string; '[' and ']' are escaped too, because the client cuts a contacts reply at its first ']'. */
    static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '[' || c == ']') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String list(Collection<String> items) { return items.stream().map(ImServer::q).collect(Collectors.joining(",", "[", "]")); }

    /** A small JSON reader: objects become Map, arrays List, numbers Long or Double; also String, Boolean and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            if (text == null || text.isBlank()) return null;
            Json j = new Json(text);
            Object value = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return value;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private void expect(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
            i++;
        }

        private boolean next(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private Object value() {
            ws();
            if (next('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (next('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (next(','));
                expect('}');
                return m;
            }
            if (next('[')) {
                List<Object> l = new ArrayList<>();
                if (next(']')) return l;
                do l.add(value()); while (next(','));
                expect(']');
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String word : new String[] {"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected text at " + start);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }
    }
}
