/* Stand-in for the Wi-Fi dash camera (a device, not rebuilt): see the class comment below. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the Wi-Fi dash camera. The camera is a device and is not rebuilt: this plain
 * stand-in answers the app the way the camera does, from its own state, so the app's own code
 * can run against it on this machine.
 * <p>
 * It listens on System.getProperty("device.ip", "127.0.0.1"):
 * <ul>
 * <li>2222 command channel: frames of writeUTF(ctp) writeUTF(cmd) writeShort(n) n x writeUTF(param)
 * both ways; on each connection it reports 0029 ["0"] at once (["-1"] and closes when another
 * phone is already connected), then answers every command with the same command number.</li>
 * <li>8080 HTTP: vermatch.txt, the video list file built from the SD card, and the card's other
 * files (such as DCIMA/CAPTURE.TXT).</li>
 * <li>21 FTP: user FTPX with any password, home = the SD card root (vf_order.txt, firmware).</li>
 * <li>2223 playback and 2225 thumbnails through {@link Streams}; live frames go to the phone's
 * port 2224.</li>
 * </ul>
 */
public class Camera {
    public static final int COMMAND_PORT = 2222;
    public static final int HTTP_PORT = 8080;
    public static final int FTP_PORT = 21;
    public static final String FTP_USER = "FTPX";
    /** Where 0041 points the app: the video list, served over HTTP. */
    public static final String VIDEO_LIST = "DCIMA/VLIST.TXT";
    public static final String VERSION_FILE = "vermatch.txt";

    private static final String PRODUCT_TYPE = "DVR";
    private static final String FIRMWARE_VERSION = "1.0.0";
    private static final String SOFTWARE_ID_PREFIX = "R168-5201N84-";
    private static final String APP_VERSION = "1.0.0";
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Factory values of the settings the app reads and changes (0004 restores them).
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("1003", "0"); // white balance: auto
        DEFAULTS.put("2000", "0"); // video size: 720P
        DEFAULTS.put("2002", "1"); // loop recording: 1 minute
        DEFAULTS.put("2008", "1"); // SOS on shock: on
        DEFAULTS.put("2009", "2"); // shock sensitivity: middle
        DEFAULTS.put("3000", "3"); // exposure: 0
        DEFAULTS.put("3001", "0"); // auto power off: off
        DEFAULTS.put("3002", "0"); // screen saver: off
        DEFAULTS.put("3006", "0"); // language: simplified Chinese
        DEFAULTS.put("3008", "0"); // light frequency: 50Hz
        DEFAULTS.put("3010", "0"); // parking detection: off
        DEFAULTS.put("3100", "1"); // key beep: on
        DEFAULTS.put("3101", "1"); // record sound: on
    }

    /** Every frame received, as "ctp cmd p1|p2|...", in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * The values the camera keeps, by command number: the settings above, plus 0005 (SSID),
     * 0006 (Wi-Fi password, "0" for none), 0040 (clock as the app set it), 0050 (live
     * definition) and 0054 (live sound).
     */
    public final Map<String, String> settings = new ConcurrentHashMap<>();

    private final SdCard sd;
    private final InetAddress bindAddress;
    private final Streams streams;
    private final String uuid = UUID.randomUUID().toString();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private volatile boolean recording = true;
    private volatile boolean browsing = false;
    private volatile boolean stopped = false;
    private ServerSocket commandServer;
    private HttpServer httpServer;
    private FtpServer ftpServer;

    private Camera(File sdRoot, InetAddress bindAddress) {
        this.sd = new SdCard(sdRoot);
        this.bindAddress = bindAddress;
        this.streams = new Streams(sd, bindAddress);
        settings.putAll(DEFAULTS);
        settings.put("0005", "DASHCAM-STANDIN-01");
        settings.put("0006", "12345678");
        settings.put("0050", "5");
        settings.put("0054", "1");
    }

    /**
     * Starts the camera on the SD card folder sdRoot (created if missing). Every port is bound
     * when this returns.
     */
    public static Camera start(File sdRoot) throws IOException {
        Camera camera = new Camera(sdRoot, InetAddress.getByName(System.getProperty("device.ip", "127.0.0.1")));
        try {
            camera.open();
        } catch (IOException | RuntimeException e) {
            camera.stop();
            throw e;
        }
        return camera;
    }

    public SdCard sd() {
        return sd;
    }

    /**
     * Closes every port and connection. Safe to call more than once.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        closeQuietly(commandServer);
        for (Link link : links) {
            link.close();
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (ftpServer != null) {
            ftpServer.stop();
        }
        streams.stop();
        log("stopped");
    }

    private void open() throws IOException {
        makeCardFolders();

        commandServer = new ServerSocket();
        commandServer.setReuseAddress(true);
        commandServer.bind(new InetSocketAddress(bindAddress, COMMAND_PORT));
        Thread acceptor = new Thread(this::acceptLinks, "camera-command");
        acceptor.setDaemon(true);
        acceptor.start();

        httpServer = HttpServer.create(new InetSocketAddress(bindAddress, HTTP_PORT), 0);
        httpServer.createContext("/", this::serveHttp);
        httpServer.start();

        ftpServer = createFtpServer();
        try {
            ftpServer.start();
        } catch (FtpException e) {
            throw new IOException("FTP server on port " + FTP_PORT + ": " + e.getMessage(), e);
        }

        streams.start();
        log("listening on " + bindAddress.getHostAddress() + ", SD card " + sd.root().getAbsolutePath());
    }

    private void makeCardFolders() {
        new File(sd.root(), SdCard.SOS_DIR).mkdirs();
    }

    // ------------------------------------------------------------------ command channel

    private void acceptLinks() {
        while (!stopped) {
            Socket socket;
            try {
                socket = commandServer.accept();
            } catch (IOException e) {
                return; // server socket closed by stop()
            }
            try {
                Link link = new Link(socket);
                links.add(link);
                link.start();
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
    }

    /**
     * One connected phone.
     */
    private class Link extends Thread {
        private final Socket socket;
        private final DataInputStream input;
        private final DataOutputStream output;

        Link(Socket socket) throws IOException {
            super("camera-link-" + socket.getPort());
            setDaemon(true);
            this.socket = socket;
            this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        @Override
        public void run() {
            try {
                // One phone at a time: refuse this one while another phone holds the channel.
                if (links.size() > 1) {
                    report("1", "0029", "-1");
                    return;
                }
                report("1", "0029", "0"); // accept the connection
                while (true) {
                    String ctp = input.readUTF();
                    String cmd = input.readUTF();
                    String[] params = new String[input.readUnsignedShort()];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = input.readUTF();
                    }
                    String line = ctp + " " + cmd + " " + String.join("|", params);
                    received.add(line);
                    log("<- " + line);
                    String[] reply;
                    try {
                        reply = handle(this, cmd, params);
                    } catch (RuntimeException e) {
                        log("bad request " + line + ": " + e);
                        reply = new String[]{"-1"};
                    }
                    report(ctp, cmd, reply);
                }
            } catch (IOException e) {
                // the phone closed the connection, or stop() did
            } finally {
                close();
                links.remove(this);
            }
        }

        void report(String ctp, String cmd, String... params) throws IOException {
            synchronized (output) {
                output.writeUTF(ctp);
                output.writeUTF(cmd);
                output.writeShort(params.length);
                for (String param : params) {
                    output.writeUTF(param);
                }
                output.flush();
            }
            log("-> " + ctp + " " + cmd + " " + String.join("|", params));
        }

        InetAddress phone() {
            return socket.getInetAddress();
        }

        void close() {
            closeQuietly(socket);
        }
    }

    /**
     * Does what cmd asks and returns the params of the report that answers it.
     */
    private String[] handle(Link link, String cmd, String[] p) throws IOException {
        String first = p.length > 0 ? p[0] : null;
        switch (cmd) {
            case "0598": // token check, step 1
                return new String[]{"0"};
            case "0599": // token check, step 2: ["<length as 4 digits>", token]
                boolean tokenOk = p.length >= 2 && Integer.parseInt(p[0]) == p[1].length();
                return new String[]{tokenOk ? "0" : "-1"};
            case "0037": // language, the same value as setting 3006
                return new String[]{settings.get("3006")};
            case "0040": // phone clock, "yyyy MM dd HH mm ss"
                settings.put("0040", first);
                return new String[]{"0"};
            case "1003":
            case "2000":
            case "2002":
            case "2008":
            case "2009":
            case "3000":
            case "3001":
            case "3002":
            case "3006":
            case "3008":
            case "3010":
            case "3100":
            case "3101":
                if (hasValue(first)) {
                    Integer.parseInt(first.trim()); // settings are numbers
                    settings.put(cmd, first.trim());
                }
                return new String[]{settings.get(cmd)};
            case "0001": // mode: 0 video, 2 playback (browsing files)
                return new String[]{browsing ? "2" : "0"};
            case "0004": // factory settings
                settings.putAll(DEFAULTS);
                return new String[]{"1"};
            case "0005": // SSID: a value sets it, a blank asks for it
                if (hasValue(first)) {
                    settings.put("0005", first);
                }
                return new String[]{settings.get("0005")};
            case "0006": // Wi-Fi password: a value sets it, a blank asks for it
                if (hasValue(first)) {
                    settings.put("0006", first);
                }
                return new String[]{settings.get("0006")};
            case "0010": // format
                format();
                return new String[]{"1"};
            case "0011": // SD card: 1 online, 0 offline
                return new String[]{cardOnline() ? "1" : "0"};
            case "0014": // start recording
                recording = true;
                browsing = false;
                return new String[]{"1"};
            case "0015": // stop recording
                recording = false;
                return new String[]{"0"};
            case "0026":
                return new String[]{"0", uuid, PROTOCOL_VERSION};
            case "0027": // recording state
                return new String[]{recording ? "1" : "0"};
            case "0031": // browse files: refused while recording, else the count of phones browsing (this one)
                if (recording || !cardOnline()) {
                    return new String[]{"-1"};
                }
                browsing = true;
                return new String[]{"1"};
            case "0032": // leave browsing
                browsing = false;
                return new String[]{"0"};
            case "0033": // firmware upgrade allowed
                return new String[]{"0"};
            case "0034": // Wi-Fi off
                return new String[]{"0"};
            case "0035": // restart
                return new String[]{"0"};
            case "0041": // video list
                if (!cardOnline()) {
                    return new String[]{"-1"};
                }
                return new String[]{"0", VIDEO_LIST};
            case "0550":
                return new String[]{SOFTWARE_ID_PREFIX + FIRMWARE_VERSION};
            case "0551":
                return new String[]{deviceId()};
            case "0553":
                return new String[]{sosStorage()};
            case "0554":
                return new String[]{unlock(first == null ? "" : first) > 0 ? "1" : "0"};
            case "0050": // open live view, optionally with a new definition (1, 5, 9)
                if (hasValue(first)) {
                    settings.put("0050", first);
                }
                streams.openLive(link.phone());
                return new String[]{"0", settings.get("0050"), "1"};
            case "0051":
                streams.closeLive();
                return new String[]{"0"};
            case "0054": // live sound
                if (hasValue(first)) {
                    settings.put("0054", first);
                }
                return new String[]{"0", settings.get("0054")};
            case "0043": { // path, offsetMs, mode "0" play / "1" download, index[, spanMs]
                String path = p[0];
                long offsetMs = Long.parseLong(p[1]);
                boolean download = "1".equals(p[2]);
                long spanMs = p.length > 4 ? Long.parseLong(p[4]) : 0;
                File rec = sd.resolve(path);
                if (!rec.isFile()) {
                    return new String[]{"-1"};
                }
                streams.play(rec, offsetMs, download, spanMs);
                return new String[]{"0", String.valueOf(1000000 / Streams.PLAY_FPS), path, p[1], p[2]}; // frame interval, us
            }
            case "0046":
                streams.stopPlay();
                return new String[]{"0"};
            case "0058": { // playback speed level 0..3
                int level = Integer.parseInt(first.trim());
                streams.setSpeed(level);
                return new String[]{String.valueOf(level)};
            }
            default:
                return new String[]{"-3"}; // not implemented
        }
    }

    private static boolean hasValue(String param) {
        return param != null && !param.trim().isEmpty();
    }

    private boolean cardOnline() {
        return sd.root().isDirectory();
    }

    private String deviceId() {
        return "DV" + uuid.replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT);
    }

    /**
     * "usedMB,totalMB,percent": the locked recordings' size against all recordings on the card.
     */
    private String sosStorage() {
        if (!cardOnline()) {
            return "0,0,-1";
        }
        long used = 0;
        long total = 0;
        for (File rec : sd.recordings()) {
            total += rec.length();
            if (isLocked(rec)) {
                used += rec.length();
            }
        }
        int percent = total == 0 ? 0 : (int) Math.ceil(used * 100.0 / total);
        return String.format(Locale.ROOT, "%.2f,%.2f,%d", used / 1048576.0, total / 1048576.0, percent);
    }

    private boolean isLocked(File rec) {
        return rec.getParentFile().equals(new File(sd.root(), SdCard.SOS_DIR));
    }

    /**
     * Moves locked recordings back to DCIMA/: all of them for "", else the one whose name without
     * extension is baseName. Returns how many moved.
     */
    private int unlock(String baseName) throws IOException {
        int moved = 0;
        for (File rec : sd.recordings()) {
            if (!isLocked(rec)) {
                continue;
            }
            String name = rec.getName();
            if (baseName.isEmpty() || name.substring(0, name.lastIndexOf('.')).equals(baseName)) {
                Files.move(rec.toPath(), new File(new File(sd.root(), SdCard.DIR), name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                moved++;
            }
        }
        return moved;
    }

    /**
     * Empties the card; the camera then makes its folders again.
     */
    private void format() throws IOException {
        File[] children = sd.root().listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        makeCardFolders();
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    // ------------------------------------------------------------------ HTTP

    private void serveHttp(HttpExchange exchange) throws IOException {
        try {
            // A request target such as "//DCIMA/CAPTURE.TXT" parses as an authority, so the path
            // is taken from the raw target; repeated slashes count as one.
            URI uri = exchange.getRequestURI();
            String target = uri.getScheme() != null ? uri.getRawPath() : uri.toString();
            int query = target.indexOf('?');
            if (query >= 0) {
                target = target.substring(0, query);
            }
            String path = target.replaceAll("/+", "/").replaceFirst("^/", "");
            log("HTTP " + exchange.getRequestMethod() + " " + target);

            String body = null;
            if (VERSION_FILE.equals(path)) {
                body = versionText();
            } else if (VIDEO_LIST.equals(path) && cardOnline()) {
                body = videoListText();
            } else if (!path.contains("..") && new File(sd.root(), path).isFile()) {
                body = new String(Files.readAllBytes(new File(sd.root(), path).toPath()), StandardCharsets.UTF_8);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private String versionText() {
        return "{\"product_type\":" + quote(PRODUCT_TYPE)
                + ",\"firmware_version\":" + quote(FIRMWARE_VERSION)
                + ",\"match_app_type\":[" + quote(PRODUCT_TYPE) + "]"
                + ",\"match_android_version\":[" + quote(APP_VERSION) + "]}";
    }

    /**
     * {"file_list":[{"f":device path,"t":name stamp,"d":"seconds","y":1 locked|0}, ...]}, oldest
     * first.
     */
    private String videoListText() {
        StringBuilder builder = new StringBuilder("{\"file_list\":[");
        List<File> recordings = sd.recordings();
        for (int i = 0; i < recordings.size(); i++) {
            File rec = recordings.get(i);
            String name = rec.getName();
            if (i > 0) {
                builder.append(',');
            }
            builder.append("{\"f\":").append(quote(devicePath(rec)))
                    .append(",\"t\":").append(quote(name.substring(0, name.lastIndexOf('.'))))
                    .append(",\"d\":").append(quote(String.valueOf(SdCard.durationSec(rec))))
                    .append(",\"y\":").append(isLocked(rec) ? 1 : 0)
                    .append('}');
        }
        return builder.append("]}").toString();
    }

    /**
     * The path the camera shows for a file on its card: "/DCIMA/SOS/20240101120000.MOV".
     */
    private String devicePath(File file) {
        return "/" + sd.root().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ------------------------------------------------------------------ FTP

    private FtpServer createFtpServer() {
        FtpServerFactory factory = ftpServerOn(bindAddress);
        factory.setUserManager(new FtpUsers(FTP_USER, sd.root(), "camera"));
        return factory.createServer();
    }

    /** An FTP server on bind:21, passive transfers on the same address (the update server's too). */
    static FtpServerFactory ftpServerOn(InetAddress bind) {
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(bind.getHostAddress());
        data.setPassiveExternalAddress(bind.getHostAddress());

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(bind.getHostAddress());
        listener.setPort(FTP_PORT);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        return factory;
    }

    /**
     * FTP accounts, any password: only the given name (the camera's FTPX, home = the SD card root,
     * writable), or with none any name and anonymous, read only (the update server's).
     */
    static class FtpUsers implements UserManager {
        private final String only;
        private final File home;
        private final String owner;

        FtpUsers(String only, File home, String owner) {
            this.only = only;
            this.home = home;
            this.owner = owner;
        }

        private User user(String name) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setHomeDirectory(home.getAbsolutePath());
            user.setEnabled(true);
            List<Authority> authorities = new ArrayList<>();
            if (only != null) {
                authorities.add(new WritePermission());
            }
            authorities.add(new ConcurrentLoginPermission(0, 0));
            authorities.add(new TransferRatePermission(0, 0));
            user.setAuthorities(authorities);
            return user;
        }

        @Override
        public User getUserByName(String name) {
            return doesExist(name) ? user(name) : null;
        }

        @Override
        public String[] getAllUserNames() {
            return only == null ? new String[0] : new String[]{only};
        }

        @Override
        public void delete(String name) throws FtpException {
            throw new FtpException("The " + owner + "'s accounts cannot be deleted");
        }

        @Override
        public void save(User user) throws FtpException {
            throw new FtpException("The " + owner + "'s accounts cannot be changed");
        }

        @Override
        public boolean doesExist(String name) {
            return only == null || only.equals(name);
        }

        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            String name = authentication instanceof UsernamePasswordAuthentication
                    ? ((UsernamePasswordAuthentication) authentication).getUsername()
                    : only == null && authentication instanceof AnonymousAuthentication ? "anonymous" : null;
            if (name == null || !doesExist(name)) {
                throw new AuthenticationFailedException("No such " + owner + " account");
            }
            System.out.println("[" + owner + "] FTP login " + name);
            return user(name);
        }

        @Override
        public String getAdminName() {
            return only == null ? "admin" : only;
        }

        @Override
        public boolean isAdmin(String name) {
            return only != null && only.equals(name);
        }
    }

    // ------------------------------------------------------------------ run from the command line

    /**
     * Runs the camera until the process is killed. The SD card folder is args[0], or a temporary
     * folder holding a few sample recordings (the latest of them locked).
     */
    public static void main(String[] args) throws Exception {
        File root;
        if (args.length > 0) {
            root = new File(args[0]);
        } else {
            root = Files.createTempDirectory("camera-sd").toFile();
            writeSampleRecordings(root);
        }
        final Camera camera = start(root);
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        new CountDownLatch(1).await();
    }

    public static void writeSampleRecordings(File root) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        long minute = 60_000L;
        long first = (System.currentTimeMillis() / minute - 10) * minute;
        List<Integer> locked = Arrays.asList(3, 7);
        for (int i = 0; i < 8; i++) {
            String dir = locked.contains(i) ? SdCard.SOS_DIR : SdCard.DIR;
            File rec = new File(new File(root, dir), format.format(new Date(first + i * minute)) + ".MOV");
            rec.getParentFile().mkdirs();
            Files.write(rec.toPath(), "60".getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void log(String message) {
        System.out.println("[camera] " + message);
    }
}
