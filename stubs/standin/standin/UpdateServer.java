/* Stand-in for the app and firmware update server (a server that can't be had): see the class comment below. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.listing.DirectoryLister;
import org.apache.ftpserver.command.impl.listing.FileFormater;
import org.apache.ftpserver.command.impl.listing.ListArgument;
import org.apache.ftpserver.command.impl.listing.ListArgumentParser;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.impl.LocalizedFtpReply;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the update server: the maker's server from which the app learns of and downloads
 * new app releases and camera firmware. It is a server, not part of the app: this plain stand-in
 * serves a folder ("home") so the app's own update code can run against it on this machine.
 * <p>
 * It binds System.getProperty("update.host", "127.0.0.2") (the app reads the same property,
 * default "ftp.updates.example") and listens on:
 * <ul>
 * <li>21 FTP (Apache FtpServer; PersonalSettingActivity's app and firmware update): any user name
 * and password (also anonymous) log in, read only, login folder = home. Layout, as
 * AppUtil.getDeviceFirmwarePath / getDeviceVersionInfo read it:
 * <pre>
 * home/&lt;product_type&gt;/               product_type from the camera's vermatch.txt, e.g. DVR
 *     APP_V&lt;version&gt;/DVRunning.apk      an app release, e.g. APP_V1.0.1
 *     APP_V&lt;version&gt;/Release Notes.txt  its notes, GBK text
 *     FW_V&lt;version&gt;/JL_AC51.bfu         a firmware release, e.g. FW_V1.0.1, whose software id
 *                                       (the camera's 0550 answer when it runs it) is
 *                                       "R168-5201N84-" + version, e.g. R168-5201N84-1.0.1
 *     FW_V&lt;version&gt;/Release Notes.txt
 * </pre>
 * The app logs in, PWD ("/"), CWD "/" + "/&lt;product_type&gt;", NLST (release folder names),
 * CWD into the newest release, NLST &lt;that folder&gt; and RETR the files. NLST with a folder
 * argument answers each entry as the argument + "/" + name (as common Unix FTP servers do; the app
 * compares the entries with full paths); NLST without one answers bare names.</li>
 * <li>80 HTTP (UpdateChecker, VersionActivity's app update check), GET only:
 * <pre>
 * /app/version.json   {"versionCode":N,"url":"http://&lt;host&gt;/app/N/DVRunning.apk",
 *                      "desc":"http://&lt;host&gt;/app/N/cwcex_version_desc_N.xml"}
 *                     N = the greatest number among the folders home/app/&lt;N&gt;/; 404 when
 *                     there is none; "desc" only when that file exists; &lt;host&gt; = the
 *                     request's Host header
 * /app/&lt;path&gt;         the file home/app/&lt;path&gt;, 404 when missing
 * </pre>
 * with home/app/&lt;N&gt;/DVRunning.apk (the release of versionCode N) and
 * home/app/&lt;N&gt;/cwcex_version_desc_N.xml, UTF-8, in the form UpDateTool reads:
 * <pre>
 * &lt;version_desc&gt;
 *     &lt;desc&gt;text for any other language&lt;/desc&gt;
 *     &lt;desc lang="zh_CN"&gt;...&lt;/desc&gt;
 *     &lt;desc lang="en_US"&gt;...&lt;/desc&gt;
 * &lt;/version_desc&gt;
 * </pre></li>
 * </ul>
 * The camera stand-in also takes port 21 on its own address (device.ip), so the two run on
 * different addresses.
 */
public class UpdateServer {
    public static final int HTTP_PORT = 80;
    public static final String APP_FOLDER = "app";
    public static final String VERSION_JSON = "/app/version.json";
    public static final String APK_NAME = "DVRunning.apk";
    public static final String FIRMWARE_NAME = "JL_AC51.bfu";
    public static final String NOTES_NAME = "Release Notes.txt";
    public static final String DESC_PREFIX = "cwcex_version_desc_";

    private final File home;
    private final InetAddress bindAddress;
    private HttpServer httpServer;
    private FtpServer ftpServer;
    private volatile boolean stopped;

    private UpdateServer(File home, InetAddress bindAddress) {
        this.home = home;
        this.bindAddress = bindAddress;
    }

    /**
     * Starts serving home (see the class comment for its layout) on update.host, FTP 21 and
     * HTTP 80.
     */
    public static UpdateServer start(File home) throws IOException {
        InetAddress address = InetAddress.getByName(System.getProperty("update.host", "127.0.0.2"));
        UpdateServer server = new UpdateServer(home.getAbsoluteFile(), address);
        try {
            server.open();
        } catch (IOException | RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /**
     * Closes both ports at once. Safe to call more than once.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (ftpServer != null) {
            ftpServer.stop();
        }
        log("stopped");
    }

    private void open() throws IOException {
        if (!home.isDirectory()) {
            throw new IOException("no such folder: " + home);
        }
        httpServer = HttpServer.create(new InetSocketAddress(bindAddress, HTTP_PORT), 0);
        httpServer.createContext("/", this::serveHttp);
        httpServer.start();

        ftpServer = createFtpServer();
        try {
            ftpServer.start();
        } catch (FtpException e) {
            throw new IOException("FTP server did not start: " + e.getMessage(), e);
        }
        log("serving " + home + " on " + bindAddress.getHostAddress() + " (FTP " + Camera.FTP_PORT + ", HTTP " + HTTP_PORT + ")");
    }

    // ------------------------------------------------------------------ HTTP

    private void serveHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            log("HTTP " + exchange.getRequestMethod() + " " + path);
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (VERSION_JSON.equals(path)) {
                serveVersion(exchange);
                return;
            }
            File file = appFile(path);
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private void serveVersion(HttpExchange exchange) throws IOException {
        int newest = newestAppVersionCode();
        if (newest < 0) {
            send(exchange, 404, "text/plain", "no app release".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = bindAddress.getHostAddress();
        }
        String base = "http://" + host + "/" + APP_FOLDER + "/" + newest + "/";
        StringBuilder json = new StringBuilder();
        json.append("{\"versionCode\":").append(newest);
        json.append(",\"url\":\"").append(base).append(APK_NAME).append('"');
        String descName = DESC_PREFIX + newest + ".xml";
        if (new File(new File(new File(home, APP_FOLDER), String.valueOf(newest)), descName).isFile()) {
            json.append(",\"desc\":\"").append(base).append(descName).append('"');
        }
        json.append('}');
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The greatest N among the folders home/app/N, -1 when there is none. */
    private int newestAppVersionCode() {
        File[] releases = new File(home, APP_FOLDER).listFiles(File::isDirectory);
        int newest = -1;
        if (releases != null) {
            for (File release : releases) {
                try {
                    newest = Math.max(newest, Integer.parseInt(release.getName()));
                } catch (NumberFormatException e) {
                    // not a release folder
                }
            }
        }
        return newest;
    }

    /** The file under home/app that an HTTP path names, null when it names none there. */
    private File appFile(String path) throws IOException {
        String prefix = "/" + APP_FOLDER + "/";
        if (path == null || !path.startsWith(prefix)) {
            return null;
        }
        File appRoot = new File(home, APP_FOLDER).getCanonicalFile();
        File file = new File(appRoot, path.substring(prefix.length())).getCanonicalFile();
        return file.toPath().startsWith(appRoot.toPath()) ? file : null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        }
        if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ FTP

    private FtpServer createFtpServer() {
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("NLST", new PathNlst());

        FtpServerFactory factory = Camera.ftpServerOn(bindAddress);
        factory.setCommandFactory(commands.createCommandFactory());
        factory.setUserManager(new Camera.FtpUsers(null, home, "update-server"));
        return factory.createServer();
    }

    /**
     * NLST as common Unix FTP servers answer it: with a folder argument each entry is the argument
     * + "/" + name, with a file argument the argument itself, without one the bare names.
     */
    private static class PathNlst extends AbstractCommand {
        @Override
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
                throws IOException, FtpException {
            session.resetState();
            ListArgument argument;
            try {
                argument = ListArgumentParser.parse(request.getArgument());
            } catch (IllegalArgumentException e) {
                session.write(LocalizedFtpReply.translate(session, request, context,
                        FtpReply.REPLY_501_SYNTAX_ERROR_IN_PARAMETERS_OR_ARGUMENTS, "LIST", null));
                return;
            }
            // Without a path the parser answers "./": only a path the client sent counts.
            boolean pathSent = false;
            if (request.getArgument() != null) {
                for (String token : request.getArgument().trim().split(" ")) {
                    if (!token.isEmpty() && !token.startsWith("-")) {
                        pathSent = true;
                    }
                }
            }
            final String given = pathSent ? argument.getFile() : null;
            FtpFile named = given == null ? null : session.getFileSystemView().getFile(given);
            final boolean folderGiven = named != null && named.isDirectory();
            final String prefix = given == null ? "" : (given.endsWith("/") ? given : given + "/");

            session.write(LocalizedFtpReply.translate(session, request, context,
                    FtpReply.REPLY_150_FILE_STATUS_OKAY, "NLST", null));
            DataConnection connection;
            try {
                connection = session.getDataConnection().openConnection();
            } catch (Exception e) {
                session.write(LocalizedFtpReply.translate(session, request, context,
                        FtpReply.REPLY_425_CANT_OPEN_DATA_CONNECTION, "NLST", null));
                session.getDataConnection().closeDataConnection();
                return;
            }
            try {
                String listing = new DirectoryLister().listFiles(argument, session.getFileSystemView(),
                        new FileFormater() {
                            @Override
                            public String format(FtpFile file) {
                                String entry = folderGiven ? prefix + file.getName()
                                        : (given != null ? given : file.getName());
                                return entry + "\r\n";
                            }
                        });
                connection.transferToClient(session.getFtpletSession(), listing);
                session.write(LocalizedFtpReply.translate(session, request, context,
                        FtpReply.REPLY_226_CLOSING_DATA_CONNECTION, "NLST", null));
            } catch (IOException e) {
                session.write(LocalizedFtpReply.translate(session, request, context,
                        FtpReply.REPLY_426_CONNECTION_CLOSED_TRANSFER_ABORTED, "NLST", null));
            } finally {
                session.getDataConnection().closeDataConnection();
            }
        }
    }

    private static void log(String message) {
        System.out.println("[update-server] " + message);
    }
}
