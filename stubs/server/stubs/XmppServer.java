/*
 * Stand-in for the app's XMPP server (the code calls it openfire), for tests and local runs.
 * In memory, one thread per connection, written from what the client (Smack 4.0.7,
 * XMPPTCPConnection, TLS required, SASL PLAIN) sends and reads:
 *  - answers whatever domain the stream names; offers STARTTLS (required) with a self-signed key
 *    made at start by the JDK's keytool (target/xmpp-stub.jks, reused once made; trustStorePath()),
 *    then SASL PLAIN checked by the Authenticator (username = numeric user id), resource bind and
 *    session; answers ping, disco#info and roster get, and service-unavailable to other IQs;
 *    ignores presence. A login bound to a resource the user is already online with ends the older
 *    session with a conflict stream error, as Openfire does (another device logging in).
 *  - routes a <message> to <digits>@any-domain to every online session of that user id, adding
 *    from = the sender's full JID (and, for chats, a Jive "date" property = server time in ms);
 *    receipts (XEP-0184) are routed the same way. For each chat (a message with the Jive property
 *    msgType) the sender gets the send-ack: from "masks.example", subject "ok;<ms>", body = its id.
 *  - keeps what cannot be delivered in a per-user queue: chats can be taken by the HTTP stand-in
 *    (undelivered(userId), for chat/offline.json); whatever is left goes out at the next login.
 *  - push(userId, subject, body): server messages with subject topic / system / charm.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.net.ssl.*;

public class XmppServer {
    public interface Authenticator { boolean check(String user, String password); }

    /** A chat message that reached nobody yet; fields in the order of chat/offline.json items. */
    public record Chat(long fromUserId, long toUserId, String body, String pid, long createAt,
                       String sessionId, int msgType) {}

    public static final String ACK_FROM = "masks.example";
    public static final String TRUST_STORE_PASSWORD = "xmppstub";
    public static final String TRUST_STORE_TYPE = "JKS";
    static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls", NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl",
            NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind", NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";

    private final int wantedPort;
    private final Authenticator auth;
    private volatile ServerSocket server;
    private SSLContext ssl;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, List<Session>> online = new HashMap<>();
    private final Map<Long, List<Queued>> queued = new HashMap<>();
    private final Set<Session> all = Collections.synchronizedSet(new HashSet<>());

    private record Queued(El stanza, Chat chat) {}

    public XmppServer(int port, Authenticator auth) { this.wantedPort = port; this.auth = auth; }

    public void start() throws IOException {
        ssl = serverContext();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(wantedPort));
        Thread t = new Thread(this::acceptLoop, "xmpp-stub-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        List<Session> open;
        synchronized (all) { open = new ArrayList<>(all); }
        for (Session s : open) s.close();
    }

    /** The keystore with the server's self-signed certificate; trust it via javax.net.ssl.trustStore. */
    public String trustStorePath() { return keystoreFile().getAbsolutePath(); }

    /** Is the user logged in (bound) on at least one connection? */
    public synchronized boolean isOnline(long userId) {
        List<Session> l = online.get(userId);
        return l != null && !l.isEmpty();
    }

    /** Takes (removes and returns) the chat messages queued for an offline user, oldest first. */
    public synchronized List<Chat> undelivered(long userId) {
        List<Chat> out = new ArrayList<>();
        List<Queued> q = queued.get(userId);
        if (q == null) return out;
        for (Iterator<Queued> it = q.iterator(); it.hasNext(); ) {
            Queued x = it.next();
            if (x.chat != null) { out.add(x.chat); it.remove(); }
        }
        return out;
    }

    /** Server push: subject "topic" (JSON body), "system" ("text,ms" body) or "charm"; queued if offline. */
    public void push(long toUserId, String subject, String body) {
        El m = new El("message").attr("from", ACK_FROM).attr("id", "push-" + ids.incrementAndGet())
                .attr("type", "normal");
        m.add(new El("subject").text(subject)).add(new El("body").text(body));
        deliver(toUserId, m, null);
    }

    // ---------------------------------------------------------------- keystore

    /** A server-side TLS context on the self-signed key (also the API stand-in's HTTPS). */
    static SSLContext serverContext() throws IOException {
        try (InputStream in = new FileInputStream(keystore())) {
            KeyStore store = KeyStore.getInstance(TRUST_STORE_TYPE);
            store.load(in, TRUST_STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, TRUST_STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
    }

    private static File keystoreFile() {
        return new File(new File(System.getProperty("user.dir"), "target"), "xmpp-stub.jks");
    }

    private static synchronized File keystore() throws IOException {
        File f = keystoreFile();
        if (f.isFile()) return f;
        f.getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "xmpp-stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:chat.example,dns:im.example,dns:masks.example",
                "-storetype", TRUST_STORE_TYPE, "-keystore", f.getAbsolutePath(),
                "-storepass", TRUST_STORE_PASSWORD, "-keypass", TRUST_STORE_PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0 || !f.isFile()) throw new IOException("keytool failed: " + log);
        } catch (InterruptedException e) { throw new IOException(e); }
        return f;
    }

    // ---------------------------------------------------------------- routing

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Session s = new Session(server.accept());
                all.add(s);
                Thread t = new Thread(s, "xmpp-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    /** Sends to every bound session of the user, or queues when none takes it. */
    private synchronized void deliver(long userId, El stanza, Chat chat) {
        boolean sent = false;
        for (Session s : new ArrayList<>(online.getOrDefault(userId, List.of()))) sent |= s.deliver(stanza);
        // Any numeric id is queued, even one no account has, whereas a real server returns an
        // error for an unknown user.
        if (!sent) queued.computeIfAbsent(userId, k -> new ArrayList<>()).add(new Queued(stanza, chat));
    }

    private synchronized void bound(Session s) {
        String res = s.jid.substring(s.jid.indexOf('/'));
        for (Session o : new ArrayList<>(online.getOrDefault(s.uid, List.of())))
            if (o.jid.endsWith(res)) o.conflict();
        online.computeIfAbsent(s.uid, k -> new ArrayList<>()).add(s);
        List<Queued> q = queued.remove(s.uid);
        if (q != null) for (Queued x : q) s.deliver(x.stanza);
    }

    private synchronized void gone(Session s) {
        List<Session> l = online.get(s.uid);
        if (l != null) l.remove(s);
    }

    static long userOf(String jid) {
        if (jid == null) return -1;
        Matcher m = Pattern.compile("^(\\d{1,18})@").matcher(jid);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    static String property(El msg, String name) {
        El props = msg.child("properties");
        if (props == null) return null;
        for (Object o : props.kids)
            if (o instanceof El p && p.name.equals("property") && name.equals(p.childText("name")))
                return p.childText("value");
        return null;
    }

    // ---------------------------------------------------------------- one connection

    private final class Session implements Runnable {
        Socket sock;
        XmlIn in;
        OutputStream out;
        String domain = "localhost", jid;
        long uid = -1;

        Session(Socket sock) { this.sock = sock; }

        public void run() {
            try {
                in = new XmlIn(sock.getInputStream());
                out = sock.getOutputStream();
                openStream();
                write("<stream:features><starttls xmlns='" + NS_TLS + "'><required/></starttls></stream:features>");
                El st = in.next();
                if (st == null || !st.name.equals("starttls")) { fail("policy-violation"); return; }
                write("<proceed xmlns='" + NS_TLS + "'/>");
                SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(sock,
                        sock.getInetAddress().getHostAddress(), sock.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                sock = tls;
                in = new XmlIn(tls.getInputStream());
                out = tls.getOutputStream();
                openStream();
                // Only PLAIN is offered, with no other SASL mechanism a real server may list.
                write("<stream:features><mechanisms xmlns='" + NS_SASL + "'><mechanism>PLAIN</mechanism>"
                        + "</mechanisms></stream:features>");
                while (uid < 0) {
                    El a = in.next();
                    if (a == null) return;
                    if (!a.name.equals("auth")) continue;
                    if (!"PLAIN".equals(a.attrs.get("mechanism"))) {
                        write("<failure xmlns='" + NS_SASL + "'><invalid-mechanism/></failure>");
                        continue;
                    }
                    String[] p = new String(Base64.getMimeDecoder().decode(a.text().trim()),
                            StandardCharsets.UTF_8).split("\0", -1);
                    // The authorization identity in p[0] is ignored, whereas a real PLAIN server
                    // refuses one that differs from the user unless it is allowed.
                    if (p.length == 3 && p[1].matches("\\d{1,18}") && auth.check(p[1], p[2])) {
                        uid = Long.parseLong(p[1]);
                        write("<success xmlns='" + NS_SASL + "'/>");
                    } else {
                        write("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
                    }
                }
                openStream(); // same byte stream: the client restarts it after <success/>
                write("<stream:features><bind xmlns='" + NS_BIND + "'/><session xmlns='" + NS_SESSION
                        + "'/></stream:features>");
                for (El s; (s = in.next()) != null; ) {
                    // Presence stanzas are read and dropped, whereas a real server broadcasts them
                    // to subscribed contacts.
                    if (s.name.equals("iq")) iq(s);
                    else if (s.name.equals("message") && jid != null) message(s);
                }
                write("</stream:stream>");
            } catch (Exception e) {
                // connection lost or bad input: drop the session
            } finally {
                close();
            }
        }

        private void openStream() throws IOException {
            El h = in.next();
            if (h == null || !h.name.equals("stream:stream")) throw new IOException("no stream header");
            // Any domain named in the header is accepted and echoed back, whereas a real server
            // ends the stream with host-unknown for a domain it does not serve.
            if (h.attrs.get("to") != null) domain = h.attrs.get("to");
            write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " from='" + esc(domain) + "' id='s" + ids.incrementAndGet() + "' version='1.0'>");
        }

        /** Ended by a newer login with the same resource. */
        void conflict() {
            try { fail("conflict"); } catch (IOException ignored) { }
            close();
        }

        private void fail(String condition) throws IOException {
            write("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
        }

        private void iq(El iq) throws IOException {
            String type = iq.attrs.get("type");
            // IQ results and errors are dropped here, whereas a real server routes them to the
            // address in "to".
            if (!"get".equals(type) && !"set".equals(type)) return; // results/errors: nothing to do
            El q = iq.kids.stream().filter(o -> o instanceof El).map(o -> (El) o).findFirst().orElse(null);
            String ns = q == null ? "" : q.attrs.getOrDefault("xmlns", "");
            String payload;
            if (ns.equals(NS_BIND) && jid == null) {
                String res = q.childText("resource");
                if (res == null || res.isBlank()) res = "r" + ids.incrementAndGet();
                jid = uid + "@" + domain + "/" + res;
                reply(iq, "<bind xmlns='" + NS_BIND + "'><jid>" + esc(jid) + "</jid></bind>");
                bound(this);
                return;
            } else if (ns.equals(NS_SESSION) || ns.equals("urn:xmpp:ping")) {
                payload = "";
            } else if (ns.equals("jabber:iq:roster") && "get".equals(type)) {
                // The roster is always empty, unlike a real server, which returns the user's
                // stored contacts.
                payload = "<query xmlns='jabber:iq:roster'/>";
            } else if (ns.equals("http://jabber.org/protocol/disco#info") && "get".equals(type)
                    && userOf(iq.attrs.get("to")) < 0) {
                payload = "<query xmlns='http://jabber.org/protocol/disco#info'><identity category='server' type='im'/>"
                        + "<feature var='http://jabber.org/protocol/disco#info'/><feature var='urn:xmpp:ping'/>"
                        + "<feature var='urn:xmpp:receipts'/></query>";
            } else {
                payload = null;
            }
            if (payload != null) { reply(iq, payload); return; }
            // A get or set addressed to another user gets service-unavailable here, whereas a real
            // server forwards it to that user's session.
            write("<iq type='error'" + idTo(iq) + ">" + "<error type='cancel'><service-unavailable "
                    + "xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }

        private String idTo(El iq) {
            String id = iq.attrs.get("id"), to = iq.attrs.get("to");
            return (id == null ? "" : " id='" + esc(id) + "'") + (to == null ? "" : " from='" + esc(to) + "'")
                    + (jid == null ? "" : " to='" + esc(jid) + "'");
        }

        private void reply(El iq, String payload) throws IOException {
            write("<iq type='result'" + idTo(iq) + ">" + payload + "</iq>");
        }

        private void message(El m) throws IOException {
            long to = userOf(m.attrs.get("to"));
            // Messages to an address without a numeric user part are dropped with no error reply,
            // unlike a real server.
            if (to < 0 || "error".equals(m.attrs.get("type"))) return;
            m.attrs.put("from", jid);
            long now = System.currentTimeMillis();
            String msgType = property(m, "msgType"), id = m.attrs.get("id");
            Chat chat = null;
            if (msgType != null) {
                El props = m.child("properties");
                if (property(m, "date") == null)
                    props.add(new El("property").add(new El("name").text("date"))
                            .add(new El("value").attr("type", "string").text(Long.toString(now))));
                String sid = property(m, "sId"), body = m.childText("body");
                try {
                    chat = new Chat(uid, to, body == null ? "" : body, id, now, sid == null ? "" : sid,
                            Integer.parseInt(msgType.trim()));
                } catch (NumberFormatException e) { chat = null; }
            }
            XmppServer.this.deliver(to, m, chat);
            if (msgType != null && id != null) {
                El ack = new El("message").attr("from", ACK_FROM).attr("to", jid)
                        .attr("id", "ack-" + ids.incrementAndGet());
                ack.add(new El("subject").text("ok;" + now)).add(new El("body").text(id));
                deliver(ack);
            }
        }

        /** Writes a routed stanza here; "to" defaults to this session's JID. False if the write failed. */
        boolean deliver(El stanza) {
            StringBuilder sb = new StringBuilder();
            stanza.xml(sb, stanza.attrs.containsKey("to") ? null : jid);
            try { write(sb.toString()); return true; } catch (IOException e) { close(); return false; }
        }

        synchronized void write(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            if (uid >= 0 && jid != null) gone(this);
            all.remove(this);
            try { sock.close(); } catch (IOException ignored) { }
        }
    }

    // ---------------------------------------------------------------- XML

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) return s;
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|lt|gt|amp|quot|apos);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = switch (e) {
                case "lt" -> "<"; case "gt" -> ">"; case "amp" -> "&"; case "quot" -> "\""; case "apos" -> "'";
                default -> new String(Character.toChars(e.startsWith("#x")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            };
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    /** An element: name as written (with prefix), attributes as written (xmlns included), children. */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> kids = new ArrayList<>(); // El or String
        boolean open; // start tag not self-closed (used while parsing)

        El(String name) { this.name = name; }
        El attr(String k, String v) { attrs.put(k, v); return this; }
        El add(Object kid) { kids.add(kid); return this; }
        El text(String t) { if (t != null) kids.add(t); return this; }

        El child(String n) {
            for (Object o : kids) if (o instanceof El e && e.name.equals(n)) return e;
            return null;
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : kids) if (o instanceof String s) sb.append(s);
            return sb.toString();
        }

        String childText(String n) { El c = child(n); return c == null ? null : c.text(); }

        void xml(StringBuilder sb, String extraTo) {
            sb.append('<').append(name);
            if (extraTo != null) sb.append(" to=\"").append(esc(extraTo)).append('"');
            attrs.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
            if (kids.isEmpty()) { sb.append("/>"); return; }
            sb.append('>');
            for (Object o : kids) {
                if (o instanceof El e) e.xml(sb, null);
                else sb.append(esc((String) o));
            }
            sb.append("</").append(name).append('>');
        }
    }

    /**
     * A small pull parser over the socket: next() gives the stream header (an El named
     * stream:stream with its attributes), then each top-level stanza as a whole tree, and null at
     * </stream:stream> or end of input. Bytes are split on '<' and '>' (never inside UTF-8
     * sequences) and decoded per token.
     */
    static final class XmlIn {
        private static final Pattern ATTR = Pattern.compile("([^\\s=/]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
        private final InputStream in;
        private int pushed = -1;

        XmlIn(InputStream in) { this.in = new BufferedInputStream(in); }

        El next() throws IOException {
            while (true) {
                Object t = token();
                if (t == null) return null;
                if (t instanceof String) continue; // whitespace keep-alives between stanzas
                El e = (El) t;
                if (e.name.startsWith("/")) return null; // </stream:stream>
                if (e.name.equals("stream:stream")) return e;
                return fill(e);
            }
        }

        private El fill(El e) throws IOException {
            if (!e.open) return e;
            while (true) {
                Object t = token();
                if (t == null) throw new EOFException();
                if (t instanceof String s) { e.kids.add(s); continue; }
                El k = (El) t;
                if (k.name.startsWith("/")) return e;
                e.kids.add(fill(k));
            }
        }

        private int read() throws IOException {
            if (pushed >= 0) { int c = pushed; pushed = -1; return c; }
            return in.read();
        }

        /** A start tag (El, open unless self-closed), an end tag (El named "/name"), text, or null at EOF. */
        private Object token() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c = read();
            if (c < 0) return null;
            if (c != '<') {
                while (c >= 0 && c != '<') { buf.write(c); c = read(); }
                pushed = c;
                return unesc(buf.toString(StandardCharsets.UTF_8));
            }
            int quote = 0;
            while (true) {
                c = read();
                if (c < 0) throw new EOFException();
                if (quote != 0) { if (c == quote) quote = 0; }
                else if (c == '"' || c == '\'') quote = c;
                else if (c == '>') break;
                buf.write(c);
            }
            String tag = buf.toString(StandardCharsets.UTF_8).trim();
            // Comments and CDATA sections end at the first '>' and are dropped, whereas an XML
            // parser keeps CDATA content as text.
            if (tag.startsWith("?") || tag.startsWith("!")) return token(); // prolog, comment
            if (tag.startsWith("/")) return new El("/" + tag.substring(1).trim());
            boolean selfClosed = tag.endsWith("/");
            if (selfClosed) tag = tag.substring(0, tag.length() - 1);
            int sp = 0;
            while (sp < tag.length() && !Character.isWhitespace(tag.charAt(sp))) sp++;
            El e = new El(tag.substring(0, sp));
            e.open = !selfClosed;
            Matcher m = ATTR.matcher(tag.substring(sp));
            while (m.find()) e.attrs.put(m.group(1), unesc(m.group(2) != null ? m.group(2) : m.group(3)));
            return e;
        }
    }
}
