package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for the spoledge AAC decoder's handler of SHOUTcast "icy:" addresses, which no
 * registry here serves. An icy: address names an HTTP stream, so it is opened as the http:
 * address with the same host, port, path and query, and answers with an HttpURLConnection.
 */
public class IcyURLStreamHandler extends URLStreamHandler {

    public IcyURLStreamHandler() {
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The real handler's own connection also reads an "ICY 200 OK" status line.
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
