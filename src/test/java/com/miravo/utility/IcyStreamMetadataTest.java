/*
 * Checks IcyStreamMetadata against a JDK HttpServer on loopback that sends one ICY metadata block
 * between two 16-byte stretches of silent audio. A quoted StreamTitle comes back as the title, and
 * an empty one as null.
 */
package com.miravo.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/**
 * The title of a live stream, read from its in-band ICY metadata on a server on loopback.
 */
public class IcyStreamMetadataTest {

    private HttpServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) mServer.stop(0);
    }

    /** Serves 16 bytes of "audio", then one metadata block holding the given text. */
    private URL serve(final String metadata) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(new byte[16]);
            byte[] text = metadata.getBytes(StandardCharsets.UTF_8);
            // The length byte counts 16-byte blocks, rounded up: "StreamTitle='';" is 15 bytes, so
            // (15 + 15) / 16 gives 1 block and one zero byte of padding.
            int blocks = (text.length + 15) / 16;
            body.write(blocks);
            body.write(text);
            body.write(new byte[blocks * 16 - text.length]);
            body.write(new byte[16]);
            // Metadata is sent only to a client that asks for it.
            boolean asked = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            // icy-metaint tells the client that a metadata block follows every 16 audio bytes; the
            // body is the same either way.
            if (asked) exchange.getResponseHeaders().add("icy-metaint", "16");
            byte[] bytes = body.toByteArray();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        return new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + "/live");
    }

    @Test
    public void readsTheStreamTitle() throws Exception {
        URL url = serve("StreamTitle='The Band - The Song';StreamUrl='';");

        assertEquals("The Band - The Song", new IcyStreamMetadata(url).getStreamTitle());
    }

    @Test
    public void anEmptyTitleIsNoTitle() throws Exception {
        assertNull(new IcyStreamMetadata(serve("StreamTitle='';")).getStreamTitle());
    }
}
