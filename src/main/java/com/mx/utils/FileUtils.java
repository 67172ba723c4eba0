package com.mx.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtils {

	private static final String LOGTAG = "FileUtils";

	private FileUtils() {
	}

	/**
	 * @return the file's text read as UTF-8, or "" when it cannot be read
	 */
	public static String readFileToString(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.i(LOGTAG, "readFileToString failed: " + file + " " + e);
			return "";
		}
	}

	/**
	 * Writes text to file as UTF-8, creating the parent folders.
	 */
	public static void saveFile(String text, File file) {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.i(LOGTAG, "saveFile failed: " + file + " " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}
}
