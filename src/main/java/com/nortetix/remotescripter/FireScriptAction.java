/*
 * Runs a named script for an HTTP request and returns what the script produced. The request
 * parameters become one script parameter string, a ScriptCall is queued with the plugin, and the
 * thread blocks on that call until its user info is set. The plugin's pending response headers and
 * status code are then copied onto the response and reset. The reply is either a stream sent as an
 * attachment or the user info as text.
 */
package com.nortetix.remotescripter;

import com.nortetix.fmkit.ScriptCall;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.io.HttpServer;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class FireScriptAction implements ListenerAction
{
	private static final Logger log = Logger.getLogger(FireScriptAction.class.getName());
	/**
	 * Wait timeout in milliseconds: 60000 means one "still waiting" log line per minute while the
	 * script runs.
	 */
	private static long LOG_FREQUENCY = 60000;
	private String filename;
	private String scriptName;
	/**
	 * Only the "variableprefix" key is read here.
	 */
	private Map<String, String> properties;

	public FireScriptAction(String filename, String scriptName, Map<String, String> properties)
	{
		this.filename = filename;
		this.scriptName = scriptName;
		this.properties = properties;
	}

	public String toString()
	{
		return "FireScriptAction(" + filename + " / " + scriptName + ")";
	}

	public void run(HttpServer server, RemoteScripter plugin, int callCount) throws Exception
	{
		String fmParam = processParameters(server);
		log.info("parameters for script " + scriptName + ": " + fmParam);

		ScriptCall pendingScript = new ScriptCall(filename, scriptName, fmParam);
		// Queueing while holding this monitor means a completer that notifies on this object
		// cannot do so before wait releases the lock.
		synchronized (pendingScript)
		{
			plugin.queueScript(pendingScript);
			while (true)
			{
				pendingScript.wait(LOG_FREQUENCY);
				// Timeouts and spurious wakeups leave user info null, so they fall through to the
				// log line and wait again.
				if (pendingScript.getUserInfo() != null)
				{
					break;
				}
				log.info("Waiting for script '" + pendingScript + "' for call ID " + callCount + " to finish...");
			}
		}

		// set the response header(s)
		Map<String, String> headers = plugin.getResponseHeaders();
		if (!headers.isEmpty())
		{
			for (String name : headers.keySet())
			{
				server.setResponseHeader(name, headers.get(name));
			}
		}

		// set the response HTTP code
		int code = plugin.getResponseHTTPcode();
		if (code != 0)
		{
			server.setStatusCode(code);
		}
		// Clearing these after copying makes the next call start with no headers and no code, even
		// when this script failed below.
		plugin.RemoteScripterSetResponseHeaders(new String[0]);
		plugin.RemoteScripterSetResponseHTTPcode(0);

		// Headers set above stay on the server object when this throws, and the listener then
		// replaces the status with 500.
		if (pendingScript.getExecutionException() != null)
		{
			throw pendingScript.getExecutionException();
		}

		Object userInfo = pendingScript.getUserInfo();
		if (userInfo instanceof InputStreamInfo)
		{
			InputStreamInfo streamInfo = (InputStreamInfo) userInfo;
			server.setResponseStream(streamInfo.getStream());
			server.setContentLength(streamInfo.getLength());
			server.setResponseHeader("Content-Type", "application/octet-stream");
			server.setResponseHeader("Content-Disposition", "attachment; filename=" + streamInfo.getName());
		}
		else
		{
			server.setResponseString(userInfo.toString());
		}
		server.sendResponse();
		log.fine("Call ID " + callCount + " was processed successfully.");
	}

	private String processParameters(HttpServer server)
	{
		String params;
		log.info("Request method: " + server.getHeaders().get("method"));
		// A GET whose request has no '=' passes its raw query through unchanged, e.g. "/run?hello"
		// gives "hello"; with no '?', indexOf gives -1 and the whole request is used.
		if (server.getRequest() != null && server.getRequest().indexOf('=') == -1 && server.getHeaders().get("method").equals("GET"))
		{
			params = server.getRequest().substring(server.getRequest().indexOf('?') + 1);
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			Map<String, String> parameterMap = server.getParameters();
			Iterator<Map.Entry<String, String>> paramKeyValue = parameterMap.entrySet().iterator();
			String variablePrefix = properties.containsKey("variableprefix") ? properties.get("variableprefix") : "$";
			// Size and iterator advance in step, building e.g. $a="1";$b="x" in the map's
			// iteration order, with no separator before the first pair.
			for (int i = 0; i < parameterMap.size(); i++)
			{
				Map.Entry<String, String> entry = paramKeyValue.next();
				if (sb.length() != 0)
				{
					sb.append(";");
				}
				String encodedKey = encodeKey(entry.getKey());
				String encodedValue = encodeForEvaluate(entry.getValue());
				sb.append(variablePrefix).append(encodedKey).append("=\"").append(encodedValue).append("\"");
			}
			params = sb.toString();
		}
		log.fine("Processed parameters: " + params);
		return params;
	}

	private String encodeKey(String s)
	{
		// Every character that is not a letter, digit or underscore becomes a space, e.g.
		// "first-name" becomes "first name".
		return s.replaceAll("[^\\p{L}\\p{N}_]", " ");
	}

	private String encodeForEvaluate(String value)
	{
		if (value == null || value.length() == 0)
		{
			return "";
		}
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again;
		// then a"b becomes a\"b, and each LF or CRLF becomes a pilcrow character.
		return value.replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replaceAll("\r?\n", "\u00B6");
	}
}
