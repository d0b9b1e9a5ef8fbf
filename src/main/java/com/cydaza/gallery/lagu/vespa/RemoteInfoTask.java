package com.cydaza.gallery.lagu.vespa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the status of a live stream from its server's status page: for a stream at
 * http://host:port/path it reads http://host:port/7.html (SHOUTcast's comma list, see
 * {@link LoadResult#parseStatusPage}). The result is null when the page cannot be read or is not in that form.
 */
public class RemoteInfoTask extends LoaderTask<String> {

	/**
	 * Receives a status page's result, or the page's text with an error code (-1: not a status page,
	 * -3: the page could not be read).
	 */
	public interface LoadListener {
		void onLoaded(LoadResult result);

		void onError(String html, int code);
	}

	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_PAGE_BYTES = 16384;

	public RemoteInfoTask(LoaderListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult load(String uri) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers send the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while (!isCancelled() && out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return LoadResult.parseStatusPage(out.toString("ISO-8859-1"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
