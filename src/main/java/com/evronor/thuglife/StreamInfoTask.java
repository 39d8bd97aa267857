package com.evronor.thuglife;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast v1 status page, 7.html beside the stream's path
 * (http://host/station/stream gives http://host/station/7.html), whose body is
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class StreamInfoTask extends MetadataLoader<String> {

	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_PAGE_BYTES = 16384;

	public StreamInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			return parse(read(new URL(new URL(uris[0]), "7.html")));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static String read(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// A Shoutcast server answers 7.html with the status only to a browser; to others it streams.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			return page.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The seven fields of the page's body; the song title may itself hold commas. */
	private static StreamInfo parse(String page) {
		String body = page;
		int start = page.toLowerCase(Locale.US).indexOf("<body>");
		int end = page.toLowerCase(Locale.US).indexOf("</body>");
		if (start >= 0 && end > start) {
			body = page.substring(start + "<body>".length(), end);
		}
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		return new StreamInfo(number(fields[1]), number(fields[0]), number(fields[2]), number(fields[3]),
				number(fields[4]), number(fields[5]), fields.length > 6 ? fields[6].trim() : "", "", "", "");
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}
}
