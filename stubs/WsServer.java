// Stand-in for the app's SOAP web service, which this repository does not hold.
// It keeps its users, friendships, positions and groups in memory and answers each operation
// that the app calls, in the wire format that com.dratara.model.WsFunctions reads.
// Start it from the repository's root: java stubs/WsServer.java
// It listens on the address that src/main/resources/properties.xml names, and prints each new
// account's activation code on its standard output, standing in for the message to the user.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsServer {

    static class User {
        String id, email, nom, prenom, phone, password, secretCode, code;
        boolean activate;
        String visibilityMeeting = "", x = "", y = "";
        final Set<User> friends = new LinkedHashSet<>();

        Map<String, String> fields() {
            Map<String, String> f = new HashMap<>();
            f.put("idUser", id);
            f.put("email", email);
            f.put("nom", nom);
            f.put("prenom", prenom);
            f.put("phone", phone);
            f.put("password", password);
            f.put("secretCode", secretCode);
            f.put("activate", activate ? "1" : "0");
            f.put("visibility", "1");
            f.put("visibilityFreind", "1");
            f.put("visibilityMeeting", visibilityMeeting);
            f.put("XCoord", x);
            f.put("YCoord", y);
            return f;
        }
    }

    static class Meeting {
        String id, name;
        User admin;
        final Set<User> members = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
    }

    static final List<User> users = new ArrayList<>();
    static final List<Meeting> meetings = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/properties.xml")) {
            properties.loadFromXML(in);
        }
        URI address = URI.create(properties.getProperty("url"));
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), WsServer::handle);
        server.start();
        System.out.println("WsServer listening on " + address);
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Element body = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                    .getDocumentElement().getElementsByTagName("soapenv:Body").item(0);
            Element operation = firstElement(body.getFirstChild());
            Map<String, String> params = new HashMap<>();
            for (Element e = firstElement(operation.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
                params.put(e.getTagName(), e.getTextContent());
            }
            String op = operation.getTagName();
            StringBuilder returns = new StringBuilder();
            for (String value : answer(op, params)) {
                returns.append("<return>").append(value).append("</return>");
            }
            answer = "<" + op + "Response>" + returns + "</" + op + "Response>";
        } catch (Exception e) {
            status = 500;
            answer = "<soapenv:Fault><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>";
        }
        byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Element firstElement(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // One <return> of a text answer
    static List<String> text(Object value) {
        return List.of(escape(String.valueOf(value)));
    }

    // One <return> per record, one child element per field
    static String record(Map<String, String> values, String... names) {
        StringBuilder record = new StringBuilder();
        for (String name : names) {
            record.append('<').append(name).append('>').append(escape(values.getOrDefault(name, "")))
                    .append("</").append(name).append('>');
        }
        return record.toString();
    }

    static User userByEmail(String email) {
        for (User u : users) {
            if (u.email.equals(email)) {
                return u;
            }
        }
        return null;
    }

    static Meeting meeting(String key, boolean byId) {
        for (Meeting m : meetings) {
            if ((byId ? m.id : m.name).equals(key)) {
                return m;
            }
        }
        return null;
    }

    static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    // The group's centre: the mean position of the members who show themselves in it, null when none
    static double[] centre(Meeting m) {
        double x = 0, y = 0;
        int n = 0;
        for (User u : m.members) {
            if (u.visibilityMeeting.equals(m.id) && !u.x.isEmpty()) {
                x += Double.parseDouble(u.x);
                y += Double.parseDouble(u.y);
                n++;
            }
        }
        return n == 0 ? null : new double[] {x / n, y / n};
    }

    static Map<String, String> meetingFields(Meeting m, User caller) {
        Map<String, String> f = new HashMap<>();
        double[] c = centre(m);
        f.put("idMeeting", m.id);
        f.put("nameMeeting", m.name);
        f.put("visibilityMeeting", String.valueOf(caller.visibilityMeeting.equals(m.id)));
        f.put("XCoord", c == null ? "" : Double.toString(c[0]));
        f.put("YCoord", c == null ? "" : Double.toString(c[1]));
        return f;
    }

    static List<String> answer(String op, Map<String, String> p) {
        if (op.equals("createUser")) {
            String[] required = {"email", "phone", "password", "name", "prenom", "secretCode"};
            for (String field : required) {
                if (empty(p.get(field))) {
                    return text("activate=0");
                }
            }
            if (userByEmail(p.get("email")) != null) {
                return text("activate=0");
            }
            User u = new User();
            u.id = String.valueOf(nextId++);
            u.email = p.get("email");
            u.phone = p.get("phone");
            u.password = p.get("password");
            u.nom = p.get("name");
            u.prenom = p.get("prenom");
            u.secretCode = p.get("secretCode");
            u.code = String.format("%06d", random.nextInt(1000000));
            users.add(u);
            System.out.println("activation code for " + u.email + ": " + u.code);
            return text("activate=1");
        }
        if (op.equals("isUserExists")) {
            User u = userByEmail(p.get("email"));
            boolean ok = u != null && u.password.equals(p.get("password")) && !empty(p.get("secretCode"));
            if (ok) {
                u.secretCode = p.get("secretCode");
            }
            return text(ok);
        }
        if (op.equals("editUser")) {
            for (User u : users) {
                if (u.secretCode.equals(p.get("secretCode"))) {
                    User other = userByEmail(p.get("email"));
                    if (empty(p.get("email")) || (other != null && other != u)) {
                        return text(false);
                    }
                    u.email = p.get("email");
                    u.nom = p.get("nom");
                    u.prenom = p.get("prenom");
                    u.password = p.get("password");
                    u.phone = p.get("phone");
                    return text("OK");
                }
            }
            return text(false);
        }
        // every other request is served only to the user whose secretCode it carries
        User me = userByEmail(p.containsKey("email1") ? p.get("email1") : p.get("email"));
        if (me == null || empty(p.get("secretCode")) || !p.get("secretCode").equals(me.secretCode)) {
            return List.of();
        }
        List<String> records = new ArrayList<>();
        switch (op) {
            case "activateAccount":
                me.activate |= me.code.equals(p.get("generatedCode"));
                return text(me.code.equals(p.get("generatedCode")));
            case "findUserByEmail":
                return List.of(record(me.fields(), "idUser", "email", "nom", "prenom", "phone", "password",
                        "secretCode", "activate", "visibility", "visibilityMeeting"));
            case "addFriend": {
                User friend = userByEmail(p.get("email2"));
                if (friend == null || friend == me) {
                    return text(false);
                }
                me.friends.add(friend);
                friend.friends.add(me);
                return text(true);
            }
            case "RemoveUserFriend":
            case "DeleteFriend":
                for (String email : (op.equals("DeleteFriend") ? p.get("listFriend") : p.get("email2")).split(";")) {
                    User friend = userByEmail(email.trim());
                    if (friend != null) {
                        me.friends.remove(friend);
                        friend.friends.remove(me);
                    }
                }
                return text(true);
            case "findUserFriendsByEmail":
                for (User friend : me.friends) {
                    records.add(record(friend.fields(), "idUser", "nom", "prenom", "email"));
                }
                return records;
            case "getUserFriendsWithCoordoonnee":
                for (User friend : me.friends) {
                    if (!friend.x.isEmpty()) {
                        records.add(record(friend.fields(), "idUser", "email", "nom", "prenom", "phone", "visibility",
                                "visibilityFreind", "visibilityMeeting", "XCoord", "YCoord"));
                    }
                }
                return records;
            case "insertCoordonnee":
                Double.parseDouble(p.get("coord_x"));
                Double.parseDouble(p.get("coord_y"));
                me.x = p.get("coord_x");
                me.y = p.get("coord_y");
                return text(true);
            case "createMeeting": {
                if (empty(p.get("nom")) || meeting(p.get("nom"), false) != null) {
                    return text(false);
                }
                Meeting m = new Meeting();
                m.id = String.valueOf(nextId++);
                m.name = p.get("nom");
                m.admin = me;
                m.members.add(me);
                meetings.add(m);
                return text(true);
            }
            case "findMeeting":
                for (Meeting m : meetings) {
                    if (m.members.contains(me)) {
                        records.add(record(meetingFields(m, me), "idMeeting", "nameMeeting", "visibilityMeeting",
                                "XCoord", "YCoord"));
                    }
                }
                return records;
            case "demandeajoutGroupe":
                for (Meeting m : meetings) {
                    if (m.invited.contains(me)) {
                        records.add(record(meetingFields(m, me), "idMeeting", "nameMeeting"));
                    }
                }
                return records;
            case "getPointMeeting": {
                Meeting m = meeting(me.visibilityMeeting, true);
                double[] c = m == null ? null : centre(m);
                return text(c == null ? "" : c[0] + ";" + c[1] + ";" + m.name);
            }
        }
        // the operations on one group, which the caller belongs to
        String key = p.getOrDefault("meetingName", p.getOrDefault("nomgroupe", p.get("nom_meeting")));
        Meeting m = key != null ? meeting(key, false)
                : meeting(empty(p.get("idMeeting")) ? me.visibilityMeeting : p.get("idMeeting"), true);
        if (m == null) {
            return List.of();
        }
        if (op.equals("accepterajoutGroupe")) {
            boolean invited = m.invited.remove(me);
            if (invited) {
                m.members.add(me);
            }
            return text(invited);
        }
        if (!m.members.contains(me)) {
            return List.of();
        }
        switch (op) {
            case "editMeeting":
                if (m.admin != me || empty(p.get("nouveaunom")) || meeting(p.get("nouveaunom"), false) != null) {
                    return text(false);
                }
                m.name = p.get("nouveaunom");
                return text(true);
            case "removeMeeting":
                if (m.admin != me) {
                    return text(false);
                }
                meetings.remove(m);
                for (User u : m.members) {
                    if (u.visibilityMeeting.equals(m.id)) {
                        u.visibilityMeeting = "";
                    }
                }
                return text(true);
            case "inviteMeetingFriend": {
                User friend = userByEmail(p.get("email2"));
                if (friend == null || m.members.contains(friend)) {
                    return text(false);
                }
                m.invited.add(friend);
                return text(true);
            }
            case "deleteFriendfromgroupe": {
                User member = userByEmail(p.get("email2"));
                if (member == m.admin || (me != m.admin && me != member) || !m.members.remove(member)) {
                    return text(false);
                }
                if (member.visibilityMeeting.equals(m.id)) {
                    member.visibilityMeeting = "";
                }
                return text(true);
            }
            case "getAllFriendMeeting":
            case "getAllFriendGroup":
                for (User u : m.members) {
                    records.add(record(u.fields(), "idUser", "nom", "prenom", "email"));
                }
                return records;
            case "getAdmingroupe":
                return List.of(record(m.admin.fields(), "idUser", "nom", "prenom", "email"));
            case "setVisibilityMeeting":
            case "makeVisibleInGroupe":
                me.visibilityMeeting = m.id;
                return text(true);
            case "isVisibleInGroupe":
                return text(me.visibilityMeeting.equals(m.id));
            case "getUsersInMeeting":
                for (User u : m.members) {
                    if (u.visibilityMeeting.equals(m.id)) {
                        records.add(record(u.fields(), "idUser", "email", "nom", "prenom", "phone", "visibility",
                                "XCoord", "YCoord"));
                    }
                }
                return records;
            case "getMeetingById":
                return List.of(record(meetingFields(m, me), "idMeeting", "nameMeeting", "XCoord", "YCoord"));
        }
        throw new IllegalArgumentException("unknown operation " + op);
    }
}
