/*
 * Drives RemoteScripter end to end: each test adds scripts or expression values to the plug-in's
 * PluginContext, calls plug-in functions by name through invoke, then sends real HTTP requests to
 * the listener it started. Work queued on the plug-in bridge only runs inside idle, so startHost
 * launches a polling thread before every test, and stopHost ends that thread and shuts the plug-in
 * down. Every test gets a fresh plug-in and a fresh port.
 */
package com.nortetix.remotescripter;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMText;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.*;

/** Plays FileMaker's part as the example host does: invoke for calculations, idle from a background thread. */
class RemoteScripterTest
{
	private final RemoteScripter plugin = new RemoteScripter();
	private final PluginContext context = plugin.getContext();
	/**
	 * Volatile so the host thread sees stopHost clear it.
	 */
	private volatile boolean running = true;
	private int port;

	@TempDir
	Path dir;

	@BeforeEach
	void startHost() throws IOException
	{
		port = freePort();
		// Reply answers "Received: " plus the parameter the request produced, handing it back
		// through the same set-result call a script would make.
		context.addScript("File", "Reply", call -> setResult(new FMText(context, "Received: " + call.getParameter())));
		Thread host = new Thread(() ->
		{
			while (running)
			{
				// idle runs whatever other threads queued on the plug-in bridge, then doIdle; the
				// 5 ms park stops the loop from spinning.
				plugin.idle(0);
				LockSupport.parkNanos(5_000_000);
			}
		});
		host.setDaemon(true);
		host.start();
	}

	@AfterEach
	void stopHost() throws IOException
	{
		running = false;
		plugin.shutdown();
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private void setResult(Object result)
	{
		plugin.invoke("RemoteScripterSetResult", result);
	}

	private void start(String script, String... options)
	{
		assertNull(plugin.invoke("RemoteScripterStart", port, "File", script, options));
	}

	private String lastError()
	{
		// The text is the Throwable's toString, so it starts with the exception class name, which
		// some tests match on.
		return plugin.invoke("RemoteScripterLastError").toString();
	}

	private static HttpResponse<String> get(int port, String query) throws Exception
	{
		// The query goes in as is, so callers percent-encode it; the timeout keeps a request that
		// is never served from hanging the test.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/?" + query)).timeout(Duration.ofSeconds(10)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void loadsWithItsIdAndName()
	{
		assertEquals(new QuadChar("RmSc"), plugin.getShortId());
		assertTrue(plugin.getName().contains("RemoteScripter"));
		assertFalse(plugin.getHelpText().isEmpty());
	}

	@Test
	void requestRunsTheScriptWithItsParameters() throws Exception
	{
		start("Reply");
		// Each pair becomes a variable assignment with the default $ prefix, in the order sent:
		// name=Ann&city=Oslo gives $name="Ann";$city="Oslo".
		assertEquals("Received: $name=\"Ann\";$city=\"Oslo\"", get(port, "name=Ann&city=Oslo").body());
	}

	@Test
	void parametersTakeRawTextPrefixAndEscapes() throws Exception
	{
		start("Reply");
		// A query without '=' passes through as plain decoded text.
		assertEquals("Received: hello there", get(port, "hello%20there").body());
		start("Reply", "variablePrefix=$$");
		// With prefix $$, + becomes a space, quotes are escaped and CR LF becomes ¶:
		// q=say+%22hi%22%0D%0Abye gives $$q="say \"hi\"¶bye".
		assertEquals("Received: $$q=\"say \\\"hi\\\"\u00B6bye\"", get(port, "q=say+%22hi%22%0D%0Abye").body());
		// A hyphen in the name becomes a space, and backslashes in the value are doubled.
		assertEquals("Received: $$first name=\"C:\\\\dir\\\\\"", get(port, "first-name=C:%5Cdir%5C").body());
	}

	@Test
	void containerResultIsADownload() throws Exception
	{
		Path file = Files.writeString(dir.resolve("rs-test-photo.bin"), "binary content");
		// A container result is sent as the file's bytes, as an attachment named after the file.
		context.addScript("File", "Download", call -> setResult(new FMBinary(file.toFile())));
		start("Download");
		HttpResponse<String> response = get(port, "x=1");
		assertEquals("binary content", response.body());
		assertEquals("attachment; filename=rs-test-photo.bin", response.headers().firstValue("Content-Disposition").get());
	}

	@Test
	void scriptSetsHeadersAndHttpCode() throws Exception
	{
		context.addScript("File", "Custom", call ->
		{
			// The cast passes the array as one argument rather than as the varargs; names and
			// values are trimmed, and the lower-case content-type replaces the default rather than
			// adding a second header.
			plugin.invoke("RemoteScripterSetResponseHeaders", (Object) new String[] { "X-Answer = 42", "content-type=text/plain" });
			plugin.invoke("RemoteScripterSetResponseHTTPcode", 201);
			setResult(new FMText(context, "made"));
		});
		start("Custom");
		HttpResponse<String> response = get(port, "x=1");
		assertEquals(201, response.statusCode());
		assertEquals("42", response.headers().firstValue("X-Answer").get());
		assertEquals(1, response.headers().allValues("Content-Type").size());
		assertEquals("text/plain", response.headers().firstValue("Content-Type").get());
		assertEquals("made", response.body());
		// Headers and code set by one script do not carry over to the next request.
		start("Reply");
		HttpResponse<String> next = get(port, "x=1");
		assertEquals(200, next.statusCode());
		assertTrue(next.headers().firstValue("X-Answer").isEmpty());
	}

	@Test
	void stopEndsTheListenerAndTriggerThenFails() throws Exception
	{
		start("Reply");
		assertEquals("Listener on port " + port + " has been stopped.", plugin.invoke("RemoteScripterStop", port).toString());
		// With nothing listening, Trigger returns null and leaves the refused connection as the
		// last error.
		assertNull(plugin.invoke("RemoteScripterTrigger", "localhost", port, "", 5));
		assertTrue(lastError().contains("Connection refused"), lastError());
		assertEquals("ERROR No listener running on port " + port, plugin.invoke("RemoteScripterStop", port).toString());
	}

	@Test
	void triggerRunsTheRemoteScript()
	{
		start("Reply");
		assertEquals("Received: hello there", plugin.invoke("RemoteScripterTrigger", "localhost", port, "hello there", 5).toString());
	}

	@Test
	void startErrorsAndUnknownScript() throws Exception
	{
		assertNull(plugin.invoke("RemoteScripterStart", 0, "File", "Reply", new String[0]));
		assertTrue(lastError().contains("portNumber must be greater than zero"), lastError());
		// Holding this socket open keeps the port taken while Start tries to bind it.
		try (ServerSocket taken = new ServerSocket(0))
		{
			plugin.invoke("RemoteScripterStart", taken.getLocalPort(), "File", "Reply", new String[0]);
			assertTrue(lastError().contains("the port is in use"), lastError());
		}
		// Start accepts a missing script; the failure appears per request, as a 500 whose body
		// names the file and the script.
		start("Missing");
		HttpResponse<String> response = get(port, "x=1");
		assertEquals(500, response.statusCode());
		assertTrue(response.body().startsWith("ERROR ") && response.body().contains("File / Missing"), response.body());
	}

	@Test
	void evaluatorAnswersExpressionsAndContainers() throws Exception
	{
		// Values match by exact text, so the decoded query must equal "Get ( ApplicationVersion )"
		// space for space.
		context.addValue("Get ( ApplicationVersion )", new FMText(context, "Pro 19"));
		context.addValue("Photo", new FMBinary(Files.writeString(dir.resolve("photo.jpg"), "jpeg").toFile()));
		plugin.invoke("RemoteScripterStartEvaluator", port);
		assertEquals("Pro 19", get(port, "expression=Get%20(%20ApplicationVersion%20)").body());
		HttpResponse<String> photo = get(port, "expression=Photo");
		assertEquals("jpeg", photo.body());
		assertEquals("attachment; filename=photo.jpg", photo.headers().firstValue("Content-Disposition").get());
	}

	@Test
	void evaluatorRefusesUnknownAndMissingExpressions() throws Exception
	{
		plugin.invoke("RemoteScripterStartEvaluator", port);
		// An expression that cannot be answered gives a 500 naming the calculation exception; a
		// missing expression parameter gives a 500 asking for it.
		HttpResponse<String> unknown = get(port, "expression=Nothing");
		assertEquals(500, unknown.statusCode());
		assertTrue(unknown.body().contains("FmCalculationException"), unknown.body());
		HttpResponse<String> missing = get(port, "x=1");
		assertEquals(500, missing.statusCode());
		assertTrue(missing.body().contains("You must supply an 'expression' parameter"), missing.body());
	}

	@Test
	void bringToFrontStartsFileMaker() throws Exception
	{
		Path started = dir.resolve("started");
		// A shell script under the Windows executable's name, in the folder Get ( FileMakerPath )
		// reports, creates the started file when run; the test needs /bin/sh and true.
		Path exe = Files.writeString(dir.resolve("FileMaker Pro.exe"), "#!/bin/sh\ntouch '" + started + "'\n");
		exe.toFile().setExecutable(true);
		context.addValue("Get ( ApplicationVersion )", new FMText(context, "Pro 19"));
		context.addValue("Get ( FileMakerPath )", new FMText(context, dir + "/"));
		new ProcessBuilder("true").start().waitFor(); // the JDK reads os.name once, when it first starts a process
		String osName = System.getProperty("os.name");
		// Reporting Windows makes the plug-in start that executable; finally restores the real
		// name for later tests.
		System.setProperty("os.name", "Windows");
		try
		{
			assertEquals("[" + exe + "]", plugin.invoke("RemoteScripterBringFilemakerToFront").toString());
		} finally
		{
			System.setProperty("os.name", osName);
		}
		// The process runs on its own, so the test polls up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !Files.exists(started); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(Files.exists(started));
	}

	@Test
	void licenceCheckStaysInForce()
	{
		assertNull(plugin.invoke("RemoteScripterRegister", "ANY-KEY", "Acme"));
		assertTrue(lastError().contains("InvalidLicenseException"), lastError());
		// An empty address is turned down first; with an address, the report fails because the
		// plug-in is not registered.
		plugin.invoke("RemoteScripterReportProblem", "", "It broke");
		assertTrue(lastError().contains("You must enter an email address"), lastError());
		plugin.invoke("RemoteScripterReportProblem", "ann@example.com", "It broke");
		assertTrue(lastError().contains("not registered"), lastError());
	}

	@Test
	void shutdownStopsEveryListener() throws Exception
	{
		int evaluatorPort = freePort();
		start("Reply");
		plugin.invoke("RemoteScripterStartEvaluator", evaluatorPort);
		plugin.shutdown();
		assertThrows(IOException.class, () -> get(port, "x=1"));
		assertThrows(IOException.class, () -> get(evaluatorPort, "x=1"));
	}
}
