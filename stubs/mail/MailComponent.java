/*
 * Stands in for: the mail service the client's MailList / MessageView / AttachSender talk to over
 * XMPP (the mail component JID they name, plus its "lastmail." new-mail sender). A small working
 * XEP-0114 component: it connects to prosody's component port (127.0.0.1:5347) with a shared
 * secret and does the real work on a mailbox kept on disk, seeded from seed.txt in this folder.
 * It serves the folder list and folder pages (disco#items with paging), the mail body (mailrq),
 * delete, mark read/unread, spam/not spam, move, the search form and its results (jabber:x:data),
 * attachments and image previews in chunks (attach-partial), and mail sent as a message to it
 * (stored in sent, or in draft with draft/overwrite; delivered to the inbox of a local recipient,
 * who then gets the new-mail headline).
 *
 * Run:  java MailComponent [jid] [secret] [seedFile] [mailboxFile] [host] [port]
 * Defaults: mail.ya.ru stubsecret stubs/mail/seed.txt /tmp/mail-stub/mailbox.txt 127.0.0.1 5347
 * (from the project folder: java stubs/mail/MailComponent.java, or compiled with javac).
 * The mailbox file is created from the seed on the first run and rewritten after every change.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class MailComponent {
    /** The client's wire names (MailList, MessageView): the namespace root of its mail protocol. */
    static final String NS = "yandex:mail";
    static final String NS_RSM = NS + ":rsm", NS_FOLDER = NS + ":folder", NS_SEARCH = NS + ":search",
            NS_ATTACH = NS + ":attach";
    static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final int PAGE_SIZE = 10;
    static final String[][] FOLDERS = { { "1", "inbox", "Inbox" }, { "2", "sent", "Sent" },
            { "3", "draft", "Drafts" }, { "4", "spam", "Spam" }, { "5", "trash", "Trash" } };

    // ------------------------------------------------------------------ a minimal XML tree
    static final class El {
        String name;
        LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
        List<El> children = new ArrayList<>();
        StringBuilder text = new StringBuilder();

        El(String name) { this.name = name; }
        El attr(String k, String v) { if (v != null) attrs.put(k, v); return this; }
        String attr(String k) { return attrs.get(k); }
        El add(El c) { children.add(c); return c; }
        El add(String n) { return add(new El(n)); }
        El add(String n, String t) { El c = add(n); if (t != null) c.text.append(t); return c; }
        El child(String n) { for (El c : children) if (c.name.equals(n)) return c; return null; }
        El child(String n, String ns) {
            for (El c : children) if (c.name.equals(n) && ns.equals(c.attr("xmlns"))) return c;
            return null;
        }
        String childText(String n) { El c = child(n); return c == null ? null : c.text.toString(); }

        void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> e : attrs.entrySet())
                sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
            if (children.isEmpty() && text.length() == 0) { sb.append("/>"); return; }
            sb.append('>').append(esc(text.toString()));
            for (El c : children) c.write(sb);
            sb.append("</").append(name).append('>');
        }
        public String toString() { StringBuilder sb = new StringBuilder(); write(sb); return sb.toString(); }
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ the mailbox
    static final class Attach {
        String name, mime;
        byte[] data;
    }

    static final class Mail {
        int id;
        String folder, from, fromTitle, to, toTitle, subject, date, type = "text/plain", body = "";
        boolean unread;
        List<Attach> attachments = new ArrayList<>();

        String node() { return folder + "/" + id; }
    }

    /** user bare JID -> mails (newest last in the list; pages show newest first) */
    final Map<String, List<Mail>> boxes = new LinkedHashMap<>();
    int nextId = 1;
    final File store;

    MailComponent(File seed, File store) throws IOException {
        this.store = store;
        load(store.exists() ? store : seed);
        if (!store.exists()) save();
    }

    List<Mail> box(String user) {
        return boxes.computeIfAbsent(user, k -> new ArrayList<>());
    }

    /**
     * Format: blocks separated by a line "." ; each block is "user: jid", "folder: type", header
     * lines "key: value" (from, to, subject, date, unread, type, attach: name mime base64), then
     * "body:" and the body lines up to ".".
     */
    void load(File f) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        Mail m = null;
        String user = null;
        StringBuilder body = null;
        for (String line; (line = r.readLine()) != null;) {
            if (body != null) {
                if (line.equals(".")) {
                    m.body = body.toString();
                    box(user).add(m);
                    nextId = Math.max(nextId, m.id + 1);
                    m = null;
                    body = null;
                } else {
                    if (body.length() > 0) body.append('\n');
                    body.append(line.startsWith("..") ? line.substring(1) : line);
                }
                continue;
            }
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            int c = line.indexOf(':');
            String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim();
            if (m == null) { m = new Mail(); m.id = nextId++; }
            switch (k) {
                case "user": user = v; break;
                case "id": m.id = Integer.parseInt(v); break;
                case "folder": m.folder = folderId(v); break;
                case "from": { String[] a = addr(v); m.fromTitle = a[0]; m.from = a[1]; break; }
                case "to": { String[] a = addr(v); m.toTitle = a[0]; m.to = a[1]; break; }
                case "subject": m.subject = v; break;
                case "date": m.date = v; break;
                case "unread": m.unread = v.equals("yes"); break;
                case "type": m.type = v; break;
                case "attach": {
                    String[] p = v.split(" ", 3);
                    Attach a = new Attach();
                    a.name = p[0];
                    a.mime = p[1];
                    a.data = Base64.getDecoder().decode(p[2]);
                    m.attachments.add(a);
                    break;
                }
                case "body": body = new StringBuilder(); break;
                default: throw new IOException("bad line in " + f + ": " + line);
            }
        }
        r.close();
    }

    synchronized void save() throws IOException {
        store.getParentFile().mkdirs();
        StringBuilder sb = new StringBuilder("# mailbox of the mail stub (MailComponent)\n");
        for (Map.Entry<String, List<Mail>> e : boxes.entrySet()) {
            for (Mail m : e.getValue()) {
                sb.append("user: ").append(e.getKey()).append('\n');
                sb.append("id: ").append(m.id).append('\n');
                sb.append("folder: ").append(folderType(m.folder)).append('\n');
                sb.append("from: ").append(fmtAddr(m.fromTitle, m.from)).append('\n');
                sb.append("to: ").append(fmtAddr(m.toTitle, m.to)).append('\n');
                sb.append("subject: ").append(m.subject).append('\n');
                sb.append("date: ").append(m.date).append('\n');
                sb.append("unread: ").append(m.unread ? "yes" : "no").append('\n');
                sb.append("type: ").append(m.type).append('\n');
                for (Attach a : m.attachments)
                    sb.append("attach: ").append(a.name).append(' ').append(a.mime).append(' ')
                            .append(Base64.getEncoder().encodeToString(a.data)).append('\n');
                sb.append("body:\n");
                for (String l : m.body.split("\n", -1)) sb.append(l.startsWith(".") ? "." + l : l).append('\n');
                sb.append(".\n");
            }
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(store), StandardCharsets.UTF_8);
        w.write(sb.toString());
        w.close();
    }

    static String[] addr(String v) {
        int lt = v.indexOf('<');
        if (lt < 0) return new String[] { null, v };
        String title = v.substring(0, lt).trim();
        return new String[] { title.isEmpty() ? null : title, v.substring(lt + 1, v.indexOf('>', lt)).trim() };
    }

    static String fmtAddr(String title, String a) { return title == null ? a : title + " <" + a + ">"; }

    static String folderId(String type) {
        for (String[] f : FOLDERS) if (f[1].equals(type)) return f[0];
        throw new IllegalArgumentException("no folder " + type);
    }

    static String folderType(String id) {
        for (String[] f : FOLDERS) if (f[0].equals(id)) return f[1];
        return null;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    List<Mail> inFolder(String user, String folder) {
        List<Mail> r = new ArrayList<>();
        for (Mail m : box(user)) if (m.folder.equals(folder)) r.add(m);
        // newest first
        r.sort((a, b) -> a.date.equals(b.date) ? b.id - a.id : b.date.compareTo(a.date));
        return r;
    }

    Mail find(String user, String node) {
        for (Mail m : box(user)) if (m.node().equals(node)) return m;
        return null;
    }

    // ------------------------------------------------------------------ replies
    El folderInfo(String user, String[] f) {
        El x = new El("x").attr("xmlns", NS_FOLDER);
        List<Mail> mails = inFolder(user, f[0]);
        int unread = 0;
        long bytes = 0;
        for (Mail m : mails) {
            if (m.unread) unread++;
            bytes += m.body.length();
            for (Attach a : m.attachments) bytes += a.data.length;
        }
        x.add("name", f[2]);
        x.add("type", f[1]);
        x.add("unread", String.valueOf(unread));
        x.add("messages", String.valueOf(mails.size()));
        x.add("bytes", String.valueOf(bytes));
        return x;
    }

    static El mailItem(Mail m) {
        El item = new El("item").attr("node", m.node()).attr("name", m.subject);
        El x = item.add("x").attr("xmlns", NS);
        x.add("from", m.from).attr("title", m.fromTitle);
        x.add("to", m.to).attr("title", m.toTitle);
        if (m.unread) x.add("unread");
        if (!m.attachments.isEmpty()) x.add("attach");
        item.add("delay").attr("xmlns", "urn:xmpp:delay").attr("stamp", m.date);
        return item;
    }

    static El result(El iq) {
        return new El("iq").attr("type", "result").attr("id", iq.attr("id")).attr("to", iq.attr("from"))
                .attr("from", iq.attr("to"));
    }

    static El error(El iq, String type, String cond, String text) {
        El e = new El("iq").attr("type", "error").attr("id", iq.attr("id")).attr("to", iq.attr("from"))
                .attr("from", iq.attr("to"));
        El q = iq.child("query");
        if (q != null) e.add(new El("query").attr("xmlns", q.attr("xmlns")).attr("attach", q.attr("attach")));
        El err = e.add("error").attr("type", type);
        err.add(cond).attr("xmlns", STANZAS);
        if (text != null) err.add("text", text).attr("xmlns", STANZAS);
        return e;
    }

    /** Handles one stanza from the server; returns the stanzas to send back. */
    synchronized List<El> handle(El st) throws IOException {
        List<El> out = new ArrayList<>();
        String from = st.attr("from");
        if (from == null) return out;
        String user = from.indexOf('/') < 0 ? from : from.substring(0, from.indexOf('/'));
        if (st.name.equals("message")) {
            received(user, st, out);
            return out;
        }
        if (!st.name.equals("iq") || !("get".equals(st.attr("type")) || "set".equals(st.attr("type")))) return out;
        El q = st.child("query");
        String ns = q == null ? "" : q.attr("xmlns");
        if (DISCO_ITEMS.equals(ns)) {
            out.add(disco(user, st, q));
        } else if (NS_SEARCH.equals(ns)) {
            out.add(search(user, st, q));
        } else if (NS.equals(ns)) {
            mailOp(user, st, q, out);
        } else if (NS_ATTACH.equals(ns)) {
            out.add(attach(user, st, q));
        } else {
            out.add(error(st, "cancel", "service-unavailable", null));
        }
        return out;
    }

    El disco(String user, El iq, El q) {
        String node = q.attr("node") == null ? "" : q.attr("node");
        El r = result(iq);
        El rq = r.add("query").attr("xmlns", DISCO_ITEMS).attr("node", node);
        if (node.isEmpty()) {
            for (String[] f : FOLDERS) rq.add("item").attr("node", f[0]).attr("name", f[2]).add(folderInfo(user, f));
            return r;
        }
        String type = folderType(node);
        if (type == null) return error(iq, "cancel", "item-not-found", "No such folder");
        List<Mail> mails = inFolder(user, node);
        int page = 1;
        El set = q.child("set", NS_RSM);
        if (set != null && set.childText("page") != null) page = Integer.parseInt(set.childText("page").trim());
        int pages = Math.max(1, (mails.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        page = Math.max(1, Math.min(page, pages));
        rq.add(folderInfo(user, FOLDERS[Integer.parseInt(node) - 1]));
        El rs = rq.add("set").attr("xmlns", NS_RSM);
        rs.add("page", String.valueOf(page));
        rs.add("pages", String.valueOf(pages));
        rs.add("items", String.valueOf(PAGE_SIZE));
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mails.size(), page * PAGE_SIZE); i++) rq.add(mailItem(mails.get(i)));
        return r;
    }

    El search(String user, El iq, El q) {
        El r = result(iq);
        El rq = r.add("query").attr("xmlns", NS_SEARCH).attr("node", "search").attr("sessionid", "s" + System.nanoTime());
        El x = q.child("x", "jabber:x:data");
        if ("get".equals(iq.attr("type"))) {
            r.attr("from", iq.attr("to"));
            El form = rq.add("x").attr("xmlns", "jabber:x:data").attr("type", "form");
            form.add("title", "Mail search");
            form.add("instructions", "Words to look for in the sender, subject or text");
            form.add("field").attr("var", "text").attr("type", "text-single").attr("label", "Text");
            return r;
        }
        String text = "";
        for (El f : (x != null ? x : q).children)
            if (f.name.equals("field") && "text".equals(f.attr("var")) && f.childText("value") != null) text = f.childText("value");
        String needle = text.trim().toLowerCase();
        List<Mail> all = new ArrayList<>(box(user));
        Collections.reverse(all);
        for (Mail m : all) {
            if (m.folder.equals(folderId("trash")) || needle.isEmpty()) continue;
            String hay = (m.subject + "\n" + m.body + "\n" + fmtAddr(m.fromTitle, m.from)).toLowerCase();
            if (hay.contains(needle)) rq.add(mailItem(m));
        }
        return r;
    }

    void mailOp(String user, El iq, El q, List<El> out) throws IOException {
        Mail m = find(user, q.attr("node") == null ? "" : q.attr("node"));
        if (q.child("bodylimit") != null) {
            if (m == null) { out.add(error(iq, "cancel", "item-not-found", "No such mail")); return; }
            out.add(result(iq));
            int limit = Integer.parseInt(q.childText("bodylimit").trim());
            El msg = new El("message").attr("id", iq.attr("id")).attr("from", iq.attr("to")).attr("to", iq.attr("from"));
            msg.add("body", m.body.length() > limit ? m.body.substring(0, limit) : m.body).attr("type", m.type);
            msg.add("x").attr("xmlns", NS).attr("node", m.node());
            for (int i = 0; i < m.attachments.size(); i++) {
                Attach a = m.attachments.get(i);
                El ax = msg.add("x").attr("xmlns", NS_ATTACH).attr("attach", m.id + "." + i);
                ax.add("name", a.name);
                ax.add("type", a.mime);
                ax.add("content_id", "c" + m.id + "." + i);
                ax.add("bytes", String.valueOf(a.data.length));
            }
            out.add(msg);
            return;
        }
        if (m == null) { out.add(error(iq, "cancel", "item-not-found", "No such mail")); return; }
        if (q.child("delete") != null) {
            if (m.folder.equals(folderId("trash"))) box(user).remove(m);
            else m.folder = folderId("trash");
        } else if (q.child("mark") != null) {
            String a = q.childText("mark").trim();
            if (a.equals("mark_read")) m.unread = false;
            else if (a.equals("mark_not_read")) m.unread = true;
            else if (a.equals("tospam")) m.folder = folderId("spam");
            else if (a.equals("anti_tospam")) m.folder = folderId("inbox");
            else { out.add(error(iq, "modify", "bad-request", "Unknown mark " + a)); return; }
        } else if (q.child("move") != null) {
            String to = q.child("move").attr("node");
            if (folderType(to == null ? "" : to) == null) { out.add(error(iq, "cancel", "item-not-found", "No such folder")); return; }
            m.folder = to;
        } else {
            out.add(error(iq, "modify", "bad-request", null));
            return;
        }
        save();
        out.add(result(iq));
    }

    El attach(String user, El iq, El q) throws IOException {
        String id = q.attr("attach") == null ? "" : q.attr("attach");
        Attach a = null;
        int dot = id.indexOf('.');
        if (dot > 0) {
            try {
                int mailId = Integer.parseInt(id.substring(0, dot)), idx = Integer.parseInt(id.substring(dot + 1));
                for (Mail m : box(user)) if (m.id == mailId && idx < m.attachments.size()) a = m.attachments.get(idx);
            } catch (NumberFormatException e) {
            }
        }
        if (a == null) return error(iq, "cancel", "item-not-found", "No such attachment");
        byte[] data = a.data;
        El resize = q.child("resize");
        if (resize != null && a.mime.startsWith("image")) data = thumbnail(data, Integer.parseInt(resize.attr("width")),
                Integer.parseInt(resize.attr("height")));
        El inband = q.child("inband");
        int off = inband == null ? 0 : Integer.parseInt(inband.attr("offset"));
        int size = inband == null ? data.length : Integer.parseInt(inband.attr("size"));
        off = Math.min(off, data.length);
        int len = Math.min(size, data.length - off);
        El r = result(iq);
        El rq = r.add("query").attr("xmlns", NS_ATTACH).attr("attach", id);
        rq.add("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, off, off + len)));
        return r;
    }

    /** The image scaled to fit width x height, as JPEG. */
    static byte[] thumbnail(byte[] data, int w, int h) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        if (src == null) return data;
        double k = Math.min(1.0, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
        int tw = Math.max(1, (int) (src.getWidth() * k)), th = Math.max(1, (int) (src.getHeight() * k));
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpeg", out);
        return out.toByteArray();
    }

    /** A mail sent to the component: kept in sent (or draft), delivered to local recipients. */
    void received(String user, El msg, List<El> out) throws IOException {
        El x = msg.child("x", NS);
        if (x == null || msg.attr("type") != null && msg.attr("type").equals("error")) return;
        Mail m = new Mail();
        m.from = user;
        m.to = x.childText("to") == null ? "" : x.childText("to").trim();
        m.subject = msg.childText("subject") == null ? "" : msg.childText("subject");
        m.body = msg.childText("body") == null ? "" : msg.childText("body");
        m.date = now();
        if (x.child("draft") != null) {
            m.folder = folderId("draft");
            String over = x.childText("overwrite");
            m.id = nextId++;
            if (over != null) {
                for (Mail d : new ArrayList<>(box(user)))
                    if (d.folder.equals(m.folder) && String.valueOf(d.id).equals(over.trim())) {
                        box(user).remove(d);
                        m.id = d.id;
                    }
            }
            box(user).add(m);
            save();
            return;
        }
        if (m.to.isEmpty()) return;
        m.id = nextId++;
        m.folder = folderId("sent");
        box(user).add(m);
        String domain = user.substring(user.indexOf('@') + 1);
        for (String rcpt : m.to.split("[,;]")) {
            String to = addr(rcpt.trim())[1].toLowerCase();
            if (!to.endsWith("@" + domain)) continue;
            Mail in = new Mail();
            in.id = nextId++;
            in.folder = folderId("inbox");
            in.from = m.from;
            in.to = to;
            in.subject = m.subject;
            in.body = m.body;
            in.date = m.date;
            in.unread = true;
            box(to).add(in);
            headlines.add(new El("message").attr("type", "headline").attr("to", to));
        }
        save();
    }

    final List<El> headlines = new ArrayList<>();

    // ------------------------------------------------------------------ XEP-0114 connection
    static final class Conn {
        final Socket socket;
        final Writer out;
        final XMLStreamReader in;

        Conn(String host, int port, String jid, String secret) throws Exception {
            socket = new Socket(host, port);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + jid + "'>");
            XMLInputFactory f = XMLInputFactory.newInstance();
            f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            in = f.createXMLStreamReader(socket.getInputStream(), "UTF-8");
            while (in.next() != XMLStreamConstants.START_ELEMENT) { }
            String id = null;
            for (int i = 0; i < in.getAttributeCount(); i++) if (in.getAttributeLocalName(i).equals("id")) id = in.getAttributeValue(i);
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : sha1.digest((id + secret).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            send("<handshake>" + hex + "</handshake>");
            El ack = read();
            if (ack == null || !ack.name.equals("handshake")) throw new IOException("handshake refused for " + jid + ": " + ack);
        }

        synchronized void send(String s) throws IOException {
            out.write(s);
            out.flush();
        }

        /** The next top-level stanza, or null at the end of the stream. */
        El read() throws Exception {
            Deque<El> stack = new ArrayDeque<>();
            while (in.hasNext()) {
                int ev = in.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    El e = new El(in.getLocalName());
                    for (int i = 0; i < in.getAttributeCount(); i++) e.attrs.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
                    if (!stack.isEmpty()) stack.peek().add(e);
                    stack.push(e);
                } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
                    if (!stack.isEmpty()) stack.peek().text.append(in.getText());
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    if (stack.isEmpty()) return null;
                    El e = stack.pop();
                    if (stack.isEmpty()) return e;
                }
            }
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        String jid = args.length > 0 ? args[0] : "mail.ya.ru";
        String secret = args.length > 1 ? args[1] : "stubsecret";
        File seed = new File(args.length > 2 ? args[2] : "stubs/mail/seed.txt");
        File store = new File(args.length > 3 ? args[3] : "/tmp/mail-stub/mailbox.txt");
        String host = args.length > 4 ? args[4] : "127.0.0.1";
        int port = args.length > 5 ? Integer.parseInt(args[5]) : 5347;
        MailComponent mail = new MailComponent(seed, store);
        // When the server goes away (a restart), connect again once it is back.
        while (true) {
            Conn conn = null;
            try {
                conn = new Conn(host, port, jid, secret);
                serve(mail, conn, new Conn(host, port, "last" + jid, secret), jid);
            } catch (Exception e) {
                System.out.println("connection: " + e);
                if (conn != null) conn.socket.close();
            }
            Thread.sleep(1000);
        }
    }

    static void serve(MailComponent mail, Conn conn, Conn notifier, String jid) throws Exception {
        System.out.println("mail component " + jid + " connected");
        for (El st; (st = conn.read()) != null;) {
            List<El> replies;
            try {
                replies = mail.handle(st);
            } catch (Exception e) {
                e.printStackTrace();
                replies = Collections.singletonList(error(st, "wait", "internal-server-error", String.valueOf(e)));
                if (!st.name.equals("iq")) replies = Collections.emptyList();
            }
            for (El r : replies) conn.send(r.toString());
            synchronized (mail) {
                for (El h : mail.headlines) notifier.send(h.attr("from", "last" + jid).toString());
                mail.headlines.clear();
            }
        }
        System.out.println("stream closed");
        conn.socket.close();
        notifier.socket.close();
    }
}
