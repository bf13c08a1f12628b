// Stand-in for the maker's io library: copying streams and reading a URL.
package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class IOUtils
{
	/** GETs the URL and returns its body as UTF-8 text; an error status throws IOException. The timeout is in seconds, null for none. */
	public static String getUrlContents(String url, Map<String, String> requestHeaders, Integer timeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (requestHeaders != null)
		{
			requestHeaders.forEach(connection::setRequestProperty);
		}
		if (timeout != null)
		{
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
		}
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Copies everything from in to out, then closes both. */
	public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		try (in; out)
		{
			byte[] buffer = new byte[bufferSize];
			for (int n; (n = in.read(buffer)) >= 0; )
			{
				out.write(buffer, 0, n);
			}
		}
	}
}
