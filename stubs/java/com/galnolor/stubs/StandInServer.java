/*
 * StandInServer: a stand-in for the company's server, for the tests and the start only; not part
 * of the app. It serves a folder over FTPS (explicit TLS: AUTH TLS, PBSZ, PROT P/C, CCC) and the
 * messages of <root>/mailbox over POP3 with STLS, on 127.0.0.1, with the few commands the app's
 * FTPClient and POP3Client use; JDK only.
 *
 * Settings (stubs/server.properties): ftp.port (21021), pop3.port (21110), root (stubs/data),
 * user.<name>=<password>, log (yes: commands to stderr). At start the root is copied into
 * <workDir>/data (uploads and generated files stay out of git), each plain file of upd/ (such as
 * galnolor-droid.conf) is gzipped into upd/<name>+1.gz, upd/__unlocked__ and sync/zztop (the
 * export time) are made, {today}/{tomorrow} in the sync files become those dates, and a message
 * of mailbox/ without a Date gets the time of the start.
 * A self-signed key (keytool, CN=127.0.0.1, SAN ip:127.0.0.1) is made into
 * <workDir>/keystore.p12 once and kept, so a JVM that trusts trustStore() keeps trusting it across
 * restarts.
 *
 * A user may have a home of his own, <root>/home/<user>: a path found there is served from there,
 * any other from the root (a second configuration in home/<user>/upd, gzipped likewise at start;
 * the rest shared).
 *
 * Names starting with '.' are not listed; transfers are always binary (TYPE is accepted);
 * NLST gives bare names; active mode (PORT) is not served.
 */
package com.galnolor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {
    private static final String PASS = "stand-in";
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();
    private static final Set<String> OPEN_FTP = Set.of("USER", "PASS", "AUTH", "PBSZ", "PROT", "CCC", "FEAT", "SYST", "NOOP", "QUIT");

    private final File root, keyStore, trustStore;
    private final Properties settings;
    private final SSLContext tls;
    private final boolean log;
    private final ServerSocket ftp, pop3;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();

    public static StandInServer start(File settings, File workDir) throws Exception {
        return new StandInServer(settings, workDir);
    }

    public File root() { return root; }
    public File trustStore() { return trustStore; }
    public String trustStorePassword() { return PASS; }
    public int ftpPort() { return ftp.getLocalPort(); }
    public int pop3Port() { return pop3.getLocalPort(); }

    public void stop() {
        close(ftp);
        close(pop3);
        for (Closeable c : open) close(c);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(new File(args.length > 0 ? args[0] : "stubs/server.properties"),
                new File(args.length > 1 ? args[1] : "target/stand-in"));
        System.out.printf("stand-in: FTPS 127.0.0.1:%d, POP3 127.0.0.1:%d, root %s%n  -Djavax.net.ssl.trustStore=%s -Djavax.net.ssl.trustStorePassword=%s%n",
                s.ftpPort(), s.pop3Port(), s.root(), s.trustStore(), s.trustStorePassword());
        Thread.sleep(Long.MAX_VALUE);
    }

    private StandInServer(File settingsFile, File workDir) throws Exception {
        settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) { settings.load(in); }
        log = "yes".equalsIgnoreCase(settings.getProperty("log", "no").trim());
        File src = new File(settings.getProperty("root", "stubs/data").trim());
        if (!src.isAbsolute() && !src.isDirectory()) // relative to the project, stubs/.. from the settings
            src = new File(settingsFile.getAbsoluteFile().getParentFile().getParentFile(), src.getPath());
        if (!src.isDirectory()) throw new IOException("no root folder " + src);

        root = new File(workDir, "data").getAbsoluteFile();
        delete(root);
        copy(src, root);
        // Each plain module of upd/ (the configuration, logo.png...), and of a user's home/<user>/upd,
        // is served gzipped as <name>+1.gz.
        List<File> upds = new ArrayList<>(List.of(new File(root, "upd")));
        File[] homes = new File(root, "home").listFiles();
        if (homes != null) for (File h : homes) if (new File(h, "upd").isDirectory()) upds.add(new File(h, "upd"));
        for (File upd : upds) {
            for (String name : names(upd)) {
                File module = new File(upd, name);
                if (name.endsWith(".gz") || !module.isFile()) continue;
                try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(upd, name + "+1.gz")))) {
                    Files.copy(module.toPath(), out);
                }
                Files.delete(module.toPath()); // a plain copy beside the .gz would be taken for the module
            }
            new File(upd, "__unlocked__").createNewFile();
        }
        // The day's data (the route) is exported for today: {today} and {tomorrow} in sync/ become dates.
        Date now = new Date();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (File f : new File(root, "sync").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (text.contains("{to"))
                Files.write(f.toPath(), text.replace("{today}", day.format(now)).replace("{tomorrow}", day.format(new Date(now.getTime() + 86400000L))).getBytes(StandardCharsets.UTF_8));
        }
        // sync/zztop: when the data was exported (now), with the zone, then in UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Files.write(new File(root, "sync/zztop").toPath(), ("tzdatetime;utcdatetime\n"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(now) + ";" + utc.format(now) + "\n").getBytes(StandardCharsets.UTF_8));
        new File(root, "mailbox").mkdirs();
        // A message without a Date gets the time of the start, as a mail server stamps one.
        for (String name : names(new File(root, "mailbox"))) {
            Path msg = new File(root, "mailbox/" + name).toPath();
            String text = new String(Files.readAllBytes(msg), StandardCharsets.ISO_8859_1);
            if (!text.startsWith("Date:") && !text.contains("\nDate:"))
                Files.write(msg, ("Date: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(now) + "\n" + text).getBytes(StandardCharsets.ISO_8859_1));
        }

        keyStore = new File(workDir, "keystore.p12").getAbsoluteFile();
        trustStore = new File(workDir, "truststore.p12").getAbsoluteFile();
        tls = makeTls();
        ftp = listen(settings.getProperty("ftp.port", "21021"), this::ftpSession);
        pop3 = listen(settings.getProperty("pop3.port", "21110"), this::pop3Session);
    }

    // ---------------------------------------------------------------- TLS, sockets, files

    private SSLContext makeTls() throws Exception {
        if (!keyStore.isFile() || !trustStore.isFile()) {
            keyStore.delete();
            keyStore.getParentFile().mkdirs();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", PASS, "-keypass", PASS)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
            KeyStore ks = load(keyStore), ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("stand-in", ks.getCertificate("stand-in"));
            try (OutputStream o = new FileOutputStream(trustStore)) { ts.store(o, PASS.toCharArray()); }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, PASS.toCharArray()); }
        return ks;
    }

    private interface Session { void run(Conn c) throws IOException; }

    private ServerSocket listen(String port, Session session) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(HOST, Integer.parseInt(port.trim())), 50);
        daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    open.add(s);
                    daemon(() -> {
                        try (Conn c = new Conn(s)) {
                            session.run(c);
                        } catch (IOException e) {
                            if (log) System.err.println("stand-in: " + e);
                        } finally {
                            open.remove(s);
                        }
                    });
                } catch (IOException e) { /* closed by stop() */ }
            }
        });
        return ss;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* nothing to do */ }
    }

    private static void delete(File f) throws IOException {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        Files.deleteIfExists(f.toPath());
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String n : from.list()) copy(new File(from, n), new File(to, n));
        } else Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Names of a folder, sorted, without those starting with '.'. */
    private static List<String> names(File dir) {
        String[] n = dir.list();
        List<String> out = new ArrayList<>();
        if (n != null) for (String s : n) if (!s.startsWith(".")) out.add(s);
        out.sort(null);
        return out;
    }

    /** A control connection: lines in and out over the raw socket or over TLS layered on it. */
    private final class Conn implements Closeable {
        final Socket raw;
        SSLSocket ssl;
        InputStream in;
        OutputStream out;

        Conn(Socket s) throws IOException {
            raw = s;
            raw.setSoTimeout(300_000);
            in = s.getInputStream();
            out = s.getOutputStream();
        }

        /** Byte by byte, so nothing past the line (a TLS hello) is taken from the stream. */
        String readLine() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') b.write(c);
            if (c == -1 && b.size() == 0) return null;
            String s = b.toString(StandardCharsets.UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        void reply(String s) throws IOException {
            out.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void startTls() throws IOException {
            ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, HOST.getHostAddress(), raw.getPort(), false);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            in = ssl.getInputStream();
            out = ssl.getOutputStream();
        }

        /** CCC: our close_notify, then the client's, then plain text on the raw socket. */
        void endTls() throws IOException {
            ssl.shutdownOutput();
            byte[] b = new byte[512];
            while (ssl.getInputStream().read(b) != -1) { /* to the client's close_notify */ }
            ssl = null;
            in = raw.getInputStream();
            out = raw.getOutputStream();
        }

        public void close() throws IOException { raw.close(); }
    }

    // ---------------------------------------------------------------- FTP

    private void ftpSession(Conn c) throws IOException {
        String user = null, cwd = "/";
        boolean in = false, protP = false;
        ServerSocket pasv = null;
        c.reply("220 stand-in FTPS ready");
        try {
            for (String line; (line = c.readLine()) != null; ) {
                int sp = line.indexOf(' ');
                String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
                String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
                if (log) System.err.println("stand-in ftp< " + (cmd.equals("PASS") ? "PASS ***" : line));
                if (!in && !OPEN_FTP.contains(cmd)) { c.reply("530 Please log in"); continue; }
                String path = cmd.equals("CDUP") ? path(cwd, "..") : path(cwd, arg);
                File f = path == null ? null : file(user, path);
                switch (cmd) {
                    case "AUTH":
                        if (c.ssl != null) c.reply("503 Already in TLS");
                        else if (!arg.equalsIgnoreCase("TLS") && !arg.equalsIgnoreCase("SSL")) c.reply("504 AUTH TLS only");
                        else { c.reply("234 AUTH TLS OK"); c.startTls(); }
                        break;
                    case "PBSZ": c.reply("200 PBSZ=0"); break;
                    case "PROT":
                        if (arg.equalsIgnoreCase("P") || arg.equalsIgnoreCase("C")) {
                            protP = arg.equalsIgnoreCase("P");
                            c.reply("200 PROT " + arg.toUpperCase(Locale.ROOT));
                        } else c.reply("504 PROT P or C only");
                        break;
                    case "CCC":
                        if (c.ssl == null) c.reply("533 Control channel is not protected");
                        else { c.reply("200 CCC OK, control channel in plain text"); c.endTls(); }
                        break;
                    case "USER": user = arg; in = false; c.reply("331 Password required"); break;
                    case "PASS":
                        in = user != null && arg.equals(settings.getProperty("user." + user));
                        c.reply(in ? "230 Logged in" : "530 Login incorrect");
                        cwd = "/";
                        break;
                    case "FEAT":
                        c.reply("211-Features:\r\n AUTH TLS\r\n PBSZ\r\n PROT\r\n CCC\r\n EPSV\r\n PASV\r\n SIZE\r\n MDTM\r\n211 End");
                        break;
                    case "SYST": c.reply("215 UNIX Type: L8"); break;
                    case "TYPE": c.reply("200 Type set to " + arg); break;
                    case "NOOP": c.reply("200 OK"); break;
                    case "PWD": c.reply("257 \"" + cwd + "\" is the current directory"); break;
                    case "CWD": case "CDUP":
                        if (f != null && f.isDirectory()) { cwd = path; c.reply("250 Directory changed to " + cwd); }
                        else c.reply("550 No such directory");
                        break;
                    case "PASV": case "EPSV":
                        close(pasv);
                        pasv = new ServerSocket(0, 1, HOST);
                        pasv.setSoTimeout(30_000);
                        int p = pasv.getLocalPort();
                        c.reply(cmd.equals("EPSV") ? "229 Entering Extended Passive Mode (|||" + p + "|)"
                                : "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")");
                        break;
                    case "NLST": case "LIST": {
                        String a = arg.startsWith("-") ? "" : arg; // options such as -a are ignored
                        File d = a.isEmpty() ? file(user, cwd) : f;
                        if (d == null || !d.isDirectory()) { c.reply("550 No such directory"); break; }
                        StringBuilder sb = new StringBuilder();
                        SimpleDateFormat df = new SimpleDateFormat("MMM dd  yyyy", Locale.US);
                        for (String n : names(d)) {
                            File e = new File(d, n);
                            sb.append(cmd.equals("NLST") ? n : String.format(Locale.US, "%s 1 ftp ftp %12d %s %s",
                                    e.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--", e.length(), df.format(new Date(e.lastModified())), n)).append("\r\n");
                        }
                        byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
                        transfer(c, pasv, protP, "Here comes the listing", s -> s.getOutputStream().write(data));
                        pasv = null;
                        break;
                    }
                    case "SIZE":
                        if (f != null && f.isFile()) c.reply("213 " + f.length()); else c.reply("550 No such file");
                        break;
                    case "MDTM":
                        if (f != null && f.isFile()) {
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            c.reply("213 " + df.format(new Date(f.lastModified())));
                        } else c.reply("550 No such file");
                        break;
                    case "RETR":
                        if (f == null || !f.isFile()) { c.reply("550 No such file"); break; }
                        transfer(c, pasv, protP, "Sending " + f.getName(), s -> Files.copy(f.toPath(), s.getOutputStream()));
                        pasv = null;
                        break;
                    case "STOR": {
                        if (f == null || f.getName().isEmpty() || !f.getParentFile().isDirectory() || f.isDirectory()) {
                            c.reply("553 Cannot store there");
                            break;
                        }
                        File part = new File(f.getParentFile(), "." + f.getName() + ".part"); // unlisted until whole
                        transfer(c, pasv, protP, "Receiving " + f.getName(), s -> {
                            Files.copy(s.getInputStream(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        });
                        part.delete();
                        pasv = null;
                        break;
                    }
                    case "DELE":
                        if (f != null && f.isFile() && f.delete()) c.reply("250 Deleted"); else c.reply("550 No such file");
                        break;
                    case "QUIT": c.reply("221 Bye"); return;
                    default: c.reply("502 Command not implemented");
                }
            }
        } finally {
            close(pasv);
        }
    }

    /** The user's own copy of a server path when his home has one, else the root's. */
    private File file(String user, String path) {
        File own = new File(root, "home/" + user + path);
        return user != null && own.exists() ? own : new File(root, path);
    }

    /** A server path for arg seen from cwd, "/" being the root; null when it would leave the root. */
    private static String path(String cwd, String arg) {
        ArrayDeque<String> parts = new ArrayDeque<>();
        for (String s : ((arg.startsWith("/") ? "" : cwd + "/") + arg).split("/+")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (!s.equals("..")) parts.addLast(s);
            else if (parts.pollLast() == null) return null;
        }
        return "/" + String.join("/", parts);
    }

    private interface DataIo { void run(Socket s) throws IOException; }

    /** 150, the data connection of the last PASV/EPSV (TLS when PROT P), then 226 or 425/426. */
    private void transfer(Conn c, ServerSocket pasv, boolean protP, String what, DataIo io) throws IOException {
        if (pasv == null) { c.reply("425 Use PASV or EPSV first"); return; }
        c.reply("150 " + what);
        Socket d;
        try {
            d = pasv.accept();
        } catch (IOException e) {
            c.reply("425 No data connection");
            return;
        } finally {
            close(pasv);
        }
        try {
            if (protP) {
                SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(d, HOST.getHostAddress(), d.getPort(), true);
                s.setUseClientMode(false);
                s.startHandshake();
                d = s;
            }
            io.run(d);
        } catch (IOException e) {
            close(d);
            c.reply("426 Transfer failed: " + e.getMessage());
            return;
        }
        close(d);
        c.reply("226 Transfer complete");
    }

    // ---------------------------------------------------------------- POP3

    private void pop3Session(Conn c) throws IOException {
        String user = null;
        List<File> box = null; // the messages, fixed at logon
        Set<Integer> gone = new HashSet<>();
        c.reply("+OK stand-in POP3 ready");
        for (String line; (line = c.readLine()) != null; ) {
            int sp = line.indexOf(' ');
            String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
            String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
            if (log) System.err.println("stand-in pop3< " + (cmd.equals("PASS") ? "PASS ***" : line));
            if (box == null && Arrays.asList("STAT", "LIST", "RETR", "DELE", "RSET").contains(cmd)) {
                c.reply("-ERR Not logged in");
                continue;
            }
            Integer n = null;
            if (box != null && !arg.isEmpty()) {
                try {
                    int i = Integer.parseInt(arg);
                    if (i >= 1 && i <= box.size() && !gone.contains(i)) n = i;
                } catch (NumberFormatException e) { /* n stays null */ }
            }
            switch (cmd) {
                case "CAPA": c.reply("+OK\r\nUSER\r\nSTLS\r\n."); break;
                case "STLS":
                    if (c.ssl != null || box != null) c.reply("-ERR STLS not allowed now");
                    else { c.reply("+OK Begin TLS"); c.startTls(); }
                    break;
                case "USER": user = arg; c.reply("+OK"); break;
                case "PASS":
                    if (box == null && user != null && arg.equals(settings.getProperty("user." + user))) {
                        box = new ArrayList<>();
                        File dir = new File(root, "mailbox");
                        for (String name : names(dir)) if (new File(dir, name).isFile()) box.add(new File(dir, name));
                        c.reply("+OK " + box.size() + " messages");
                    } else c.reply("-ERR Invalid login");
                    break;
                case "STAT": {
                    int count = 0;
                    long size = 0;
                    for (int i = 1; i <= box.size(); i++) if (!gone.contains(i)) { count++; size += box.get(i - 1).length(); }
                    c.reply("+OK " + count + " " + size);
                    break;
                }
                case "LIST":
                    if (!arg.isEmpty()) {
                        c.reply(n == null ? "-ERR No such message" : "+OK " + n + " " + box.get(n - 1).length());
                        break;
                    }
                    StringBuilder sb = new StringBuilder("+OK\r\n");
                    for (int i = 1; i <= box.size(); i++) if (!gone.contains(i)) sb.append(i).append(' ').append(box.get(i - 1).length()).append("\r\n");
                    c.reply(sb.append('.').toString());
                    break;
                case "RETR":
                    if (n == null) { c.reply("-ERR No such message"); break; }
                    byte[] msg = Files.readAllBytes(box.get(n - 1).toPath());
                    StringBuilder m = new StringBuilder("+OK " + msg.length + " octets\r\n");
                    String text = new String(msg, StandardCharsets.ISO_8859_1); // bytes kept as they are
                    if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
                    for (String l : text.split("\r?\n", -1)) m.append(l.startsWith(".") ? "." : "").append(l).append("\r\n");
                    c.out.write(m.append(".\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                    c.out.flush();
                    break;
                case "DELE":
                    if (n == null) c.reply("-ERR No such message");
                    else { gone.add(n); c.reply("+OK Deleted"); }
                    break;
                case "RSET": gone.clear(); c.reply("+OK"); break;
                case "NOOP": c.reply("+OK"); break;
                case "QUIT":
                    if (box != null) for (int i : gone) box.get(i - 1).delete();
                    c.reply("+OK Bye");
                    return;
                default: c.reply("-ERR Unknown command");
            }
        }
    }
}
