/*
 * Static helpers. getURLConnection prepares HttpURLConnection objects with fixed timeouts and no
 * redirect following, and fetch reads a response body as text. The parse methods split a URL into
 * its command, path segments and decoded arguments. Callers trigger the connection by asking for a
 * response and disconnect it themselves.
 */
package com.miravo.library.utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the app's HTTP connections and reads and takes apart URLs. Connections follow no redirect
 * by themselves: the tasks handle 3xx answers, so that a token is not sent to another host.
 */
public class Network {

	/**
	 * Milliseconds: 15 seconds to connect, then 30 seconds allowed for each read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public static HttpURLConnection getURLConnection(String url) {
		return getURLConnection(url, "GET");
	}

	/**
	 * Returns an unconnected connection, or null when the URL cannot be opened.
	 */
	public static HttpURLConnection getURLConnection(String url, String method) {
		try { General.Log.v(url); } catch (Exception ex) { }

		HttpURLConnection connection = null;
		try {
			// openConnection does not contact the server yet; a URL whose scheme does not give an
			// HttpURLConnection fails the cast and yields null through the catch.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
		} catch (Exception e) {
			try { General.Log.w(e.getMessage()); } catch (Exception ex) { }
			connection = null;
		}
		return connection;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String fetch(InputStream inputStream) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1) body.write(buffer, 0, count);
		} finally {
			inputStream.close();
		}
		return body.toString("UTF-8");
	}

	/**
	 * The command of a URL is what follows "scheme:" or "scheme://" up to the query, for example
	 * "sharing/email" for "clip-api:sharing/email?subject=x" and "close" for "nielsen:close"; null
	 * when the URL has no scheme.
	 */
	public static String parseURLCommand(String url) {
		if (url == null) return null;
		int start = url.indexOf(':');
		if (start < 0) return null;
		String command = url.substring(url.startsWith("//", start + 1) ? start + 3 : start + 1);
		int query = command.indexOf('?');
		return query < 0 ? command : command.substring(0, query);
	}

	/**
	 * Splits a command into its path segments: "host/share/a/b" gives host, share, a and b.
	 */
	public static String[] parseURLPath(String command) {
		// String.split drops trailing empty segments, so "a/b/" gives a and b, while a leading
		// slash gives an empty first segment.
		return command == null ? null : command.split("/");
	}

	/**
	 * The query arguments of a URL, decoded, in their order; empty when there are none.
	 */
	public static Map<String, String> parseAndDecodeURLArguments(String url) {
		Map<String, String> arguments = new LinkedHashMap<String, String>();
		int query = url == null ? -1 : url.indexOf('?');
		if (query >= 0) {
			// Example: "?a=1&b&a=2" yields a=2 and b="": a repeated name keeps its first position
			// but takes the later value, and a name without "=" gets an empty value.
			for (String argument : url.substring(query + 1).split("&")) {
				if (argument.isEmpty()) continue;
				int equals = argument.indexOf('=');
				try {
					arguments.put(URLDecoder.decode(equals < 0 ? argument : argument.substring(0, equals), "UTF-8"),
							equals < 0 ? "" : URLDecoder.decode(argument.substring(equals + 1), "UTF-8"));
				} catch (Exception e) {
					// An argument that cannot be decoded is logged and left out; the others are
					// still returned.
					try { General.Log.w(e.getMessage()); } catch (Exception ex) { }
				}
			}
		}
		return arguments;
	}
}
