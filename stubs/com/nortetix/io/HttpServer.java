// Stand-in for the maker's io library: reads one HTTP/1.x request from an accepted socket and sends its response.
package com.nortetix.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServer
{
	private static final Logger log = Logger.getLogger(HttpServer.class.getName());

	private final Socket socket;
	private final Map<String, String> headers = new HashMap<>();
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private String path;
	private String request;
	private String protocol;
	private int statusCode = 200;
	private InputStream responseStream = InputStream.nullInputStream();
	private long contentLength;

	public HttpServer(Socket socket) throws IOException
	{
		this.socket = socket;
		responseHeaders.put("Content-Type", "text/html; charset=UTF-8");
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		try
		{
			String[] requestLine = reader.readLine().split(" ");
			headers.put("method", requestLine[0]);
			protocol = requestLine[2];
			for (String line; !(line = reader.readLine()).isEmpty(); )
			{
				String[] header = line.split(":", 2);
				headers.put(header[0].trim().toLowerCase(), header[1].trim());
			}
			String target = requestLine[1];
			int query = target.indexOf('?');
			if (query >= 0)
			{
				parseParameters(target.substring(query + 1));
			}
			if ("POST".equals(requestLine[0]) && String.valueOf(headers.get("content-type")).startsWith("application/x-www-form-urlencoded"))
			{
				char[] body = new char[Integer.parseInt(headers.get("content-length"))];
				for (int read = 0, n; read < body.length && (n = reader.read(body, read, body.length - read)) >= 0; read += n)
				{
				}
				parseParameters(new String(body));
			}
			request = decodeEscapes(target);
			path = decodeEscapes(query >= 0 ? target.substring(0, query) : target);
		} catch (RuntimeException e)
		{
			log.log(Level.FINE, "Could not read the request", e);
		}
	}

	private void parseParameters(String query)
	{
		for (String pair : query.split("&"))
		{
			if (!pair.isEmpty())
			{
				String[] nameValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
	}

	/** Decodes the %XX escapes alone, leaving '+' as it is. */
	private static String decodeEscapes(String text)
	{
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	public String getPath()
	{
		return path;
	}

	public String getRequest()
	{
		return request;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public void setResponseHeader(String name, String value)
	{
		responseHeaders.put(name, value);
	}

	public void setResponseString(String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		responseStream = new ByteArrayInputStream(bytes);
		contentLength = bytes.length;
	}

	public void setResponseStream(InputStream responseStream)
	{
		this.responseStream = responseStream;
	}

	public void setContentLength(long contentLength)
	{
		this.contentLength = contentLength;
	}

	public void sendResponse() throws IOException
	{
		try (socket; InputStream body = responseStream)
		{
			StringBuilder head = new StringBuilder("HTTP/1.1 " + statusCode + " \r\n");
			responseHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
			head.append("Content-Length: ").append(contentLength).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			body.transferTo(out);
			out.flush();
		}
	}

	public void sendNoResponse() throws IOException
	{
		socket.close();
	}
}
