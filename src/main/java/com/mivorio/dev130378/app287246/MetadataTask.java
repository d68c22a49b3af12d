package com.mivorio.dev130378.app287246;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the /7.html status page of the Shoutcast v1 server behind a live stream URL. On the UI
 * thread it reports a failure with onError(streamUrl, code) and then delivers StreamStatus.empty().
 */
public class MetadataTask extends TrackInfoTask<String, StreamStatus>
{
	/** The server has no 7.html page (other content, or a URL without one): don't ask again. */
	static final int ERROR_NOT_7HTML = -1;
	/** The server can't be reached now. */
	static final int ERROR_IO = -2;
	/** The server answered /7.html with an HTTP error: don't ask again. */
	static final int ERROR_HTTP = -3;

	public interface LoadListener
	{
		void onLoaded(StreamStatus info);

		void onError(String url, int code);
	}

	private final LoadListener listener;
	private String url;
	private int error;

	public MetadataTask(LoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... urls)
	{
		url = urls[0];
		try
		{
			URL stream = new URL(url);
			// Same protocol, host and port as the stream, with the path replaced; a port of -1
			// keeps the protocol's default.
			HttpURLConnection c = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			try
			{
				// Shoutcast v1 sends the page to browsers and the audio to everyone else
				c.setRequestProperty("User-Agent", "Mozilla/5.0");
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				// Any status but 200, other 2xx included, counts as ERROR_HTTP.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					error = ERROR_HTTP;
					return null;
				}
				// the page is tiny; a stream served in its place is not read on and on
				byte[] b = new byte[4096];
				int n = 0;
				InputStream in = c.getInputStream();
				// Reads until the buffer is full or the stream ends, so at most 4096 bytes are
				// parsed.
				for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; n += r);
				StreamStatus info = StreamStatus.parse(new String(b, 0, n, StandardCharsets.UTF_8));
				if (info == null)
				{
					error = ERROR_NOT_7HTML;
				}
				return info;
			}
			finally
			{
				c.disconnect();
			}
		}
		catch (MalformedURLException | ClassCastException e)
		{
			error = ERROR_NOT_7HTML;
		}
		catch (IOException e)
		{
			error = ERROR_IO;
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamStatus info)
	{
		if (info == null)
		{
			// onError comes first, so the listener records the failure before it gets the empty
			// status.
			listener.onError(url, error);
		}
		listener.onLoaded(info != null ? info : StreamStatus.empty());
	}
}
