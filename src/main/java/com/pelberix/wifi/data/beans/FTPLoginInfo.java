/*
 * Immutable FTP connection details that FtpHandlerThread's upload reads for connect() and login();
 * all four values are fixed when the object is constructed.
 */
package com.pelberix.wifi.data.beans;

/**
 * Where and as whom to log in to an FTP server.
 */
public class FTPLoginInfo {
    private final String host;
    private final int port;
    private final String user;
    private final String password;

    /**
     * Values are stored as given, without checks; port is the control-connection port passed to
     * connect().
     */
    public FTPLoginInfo(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
