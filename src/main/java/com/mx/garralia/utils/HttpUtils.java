package com.mx.garralia.utils;

import com.mx.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HttpUtils {

	private static final String LOGTAG = "HttpUtils";
	private static final int TIMEOUT_MS = 15000;

	private HttpUtils() {
	}

	/** @return the body of a GET of url read as UTF-8, or null on failure or a status other than 200 */
	public static String getBodyString(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(conn.getInputStream(), out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			Log.i(LOGTAG, "getBodyString failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads url to path through a temporary file, so a failed download leaves no file.
	 *
	 * @return true on success
	 */
	public static boolean downloadFile(String url, String path) {
		File dest = new File(path);
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			// A unique temp name: several rows may fetch the same icon at once.
			tmp = File.createTempFile(dest.getName(), ".tmp", parent);
			OutputStream out = new FileOutputStream(tmp);
			try {
				copy(conn.getInputStream(), out);
			} finally {
				out.close();
			}
			if (tmp.renameTo(dest)) {
				return true;
			}
			Log.i(LOGTAG, "downloadFile rename failed: " + dest);
		} catch (IOException | RuntimeException e) {
			Log.i(LOGTAG, "downloadFile failed: " + url + " " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (tmp != null) {
			tmp.delete();
		}
		return false;
	}

	/** Opens a GET of url and fails unless the status is 200. */
	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setRequestMethod("GET");
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
