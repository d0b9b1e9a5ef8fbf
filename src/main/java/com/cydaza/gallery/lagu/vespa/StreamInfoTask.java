package com.cydaza.gallery.lagu.vespa;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads track info from a remote item's own URL. A server that answers as an Icecast/SHOUTcast stream
 * (icy-* headers) gives an online result with its bitrate (icy-br) and the StreamTitle of its first
 * metadata block; a plain file gives {@link LoadResult#empty()}. The result is null when the URL cannot be
 * read.
 */
public class StreamInfoTask extends LoaderTask<String> {

	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_METADATA_INTERVAL = 65536;
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	public StreamInfoTask(LoaderListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult load(String uri) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Icy-MetaData", "1");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String bitrate = connection.getHeaderField("icy-br");
			String metaInterval = connection.getHeaderField("icy-metaint");
			if (bitrate == null && metaInterval == null && connection.getHeaderField("icy-name") == null) {
				return LoadResult.empty();
			}
			LoadResult result = new LoadResult();
			result.status = 1;
			result.bitrate = parseInt(bitrate);
			int interval = parseInt(metaInterval);
			if (interval > 0 && interval <= MAX_METADATA_INTERVAL) {
				DataInputStream in = new DataInputStream(connection.getInputStream());
				try {
					in.readFully(new byte[interval]);
					byte[] metadata = new byte[in.readUnsignedByte() * 16];
					in.readFully(metadata);
					Matcher matcher = STREAM_TITLE.matcher(new String(metadata, "UTF-8"));
					if (matcher.find()) {
						result.songTitle = matcher.group(1);
					}
				} finally {
					in.close();
				}
			}
			return result;
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static int parseInt(String value) {
		if (value != null) {
			try {
				// icy-br may list several rates ("128,128"); the first one counts
				return Integer.parseInt(value.split(",")[0].trim());
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return 0;
	}
}
