/*
 * Fetches the current ICY stream title with a single request. getStreamTitle asks for metadata,
 * reads the interval from the icy-metaint header, skips that much audio with skipFully, and reads
 * the length byte and the block it announces. The title is then taken from the block with a
 * regular expression. The stream is closed on every path.
 */
package com.miravo.utility;

import com.miravo.library.utility.General;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title a Shoutcast/Icecast (ICY) stream announces in its in-band metadata. The server
 * sends the metadata only when asked with the "Icy-MetaData: 1" header; it then puts a metadata
 * block after every icy-metaint bytes of audio: one length byte (in units of 16 bytes) followed by
 * text such as "StreamTitle='Artist - Song';StreamUrl='';".
 */
public class IcyStreamMetadata {

    /**
     * The lazy group stops at the first "';", so later fields such as StreamUrl are not swallowed.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private URL mStreamURL;

    public IcyStreamMetadata(URL streamURL) {
        try { General.Log.v(); } catch (Exception ex) { }

        mStreamURL = streamURL;
    }

    /**
     * Opens the stream, skips the first block of audio and returns the title of the first metadata
     * block, or null when the server sends no metadata or an empty title.
     */
    public String getStreamTitle() throws IOException {
        try { General.Log.v(); } catch (Exception ex) { }

        URLConnection connection = mStreamURL.openConnection();
        // Request properties must be set before getInputStream connects, since a connected
        // URLConnection rejects them.
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        InputStream stream = connection.getInputStream();
        try {
            // Headers are read after getInputStream, once the response has arrived. A header that
            // is not a number makes parseInt throw, and the stream is still closed.
            String metaInterval = connection.getHeaderField("icy-metaint");
            if (metaInterval == null) {
                return null;
            }

            skipFully(stream, Integer.parseInt(metaInterval.trim()));

            // Example: a length byte of 2 means 32 bytes of metadata. At the end of the stream
            // read gives -1, so length is -16, and the method returns null like an empty block.
            int length = stream.read() * 16;
            if (length <= 0) {
                return null;
            }

            byte[] metadata = new byte[length];
            int read = 0;
            // A single read may return fewer bytes than asked, hence the loop; an early end keeps
            // only the bytes read.
            while (read < length) {
                int count = stream.read(metadata, read, length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }

            Matcher matcher = STREAM_TITLE.matcher(new String(metadata, 0, read, "UTF-8"));
            String title = matcher.find() ? matcher.group(1).trim() : null;
            // A title of only spaces, once trimmed, also gives null.
            return (title == null || title.isEmpty()) ? null : title;
        } finally {
            stream.close();
        }
    }

    private static void skipFully(InputStream stream, long count) throws IOException {
        while (count > 0) {
            // Example: skipping 16000 bytes may take several calls, each subtracting what was
            // actually skipped.
            long skipped = stream.skip(count);
            if (skipped <= 0) {
                // skip may return 0 before the end of the stream, so one byte is read to find out.
                if (stream.read() < 0) {
                    throw new IOException("Stream ended before its metadata");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
