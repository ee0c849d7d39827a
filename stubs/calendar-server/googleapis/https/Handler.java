// Part of the stand-in for the Google Calendar API v3; see googleapis.CalendarServer.
package googleapis.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * The https handler while -Djava.protocol.handler.pkgs=googleapis is set: a request to
 * www.googleapis.com goes, with the same path and query, to the CalendarServer on 127.0.0.1 whose
 * port is in the property googleapis.port. Any other host fails as unreachable.
 */
public class Handler extends URLStreamHandler {
    @Override protected URLConnection openConnection(URL u) throws IOException {
        String port = System.getProperty("googleapis.port");
        if (port == null || !"www.googleapis.com".equals(u.getHost())) {
            throw new UnknownHostException(u.getHost());
        }
        // Unlike the JDK's https handler, which gives an HttpsURLConnection, this gives a plain
        // HTTP connection.
        return new URL("http://127.0.0.1:" + port + u.getFile()).openConnection();
    }
}
