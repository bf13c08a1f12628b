/*
 * Serves HTTP on one port from a daemon thread, wrapping each accepted connection in an HttpServer
 * and passing it to the current ListenerAction. setAction can swap that action at runtime. Favicon
 * requests get no response, and any exception from an action becomes a 500 response carrying the
 * stack trace. startServerSocket must run before shutdown, which closes the socket to end the
 * blocking accept and then interrupts the thread.
 */
package com.nortetix.remotescripter;

import com.nortetix.io.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScriptListener
{
	private static final Logger log = Logger.getLogger(ScriptListener.class.getName());

	private ServerSocket serverSocket;
	/**
	 * Set by shutdown so that the terminating catch logs the error instead of rethrowing it.
	 */
	private volatile boolean normalShutdown;
	/**
	 * Only the listener thread changes this; it increments in the finally, so ignored favicon
	 * requests also use up an ID.
	 */
	private int callCount = 0;
	/**
	 * Volatile so that an action set from another thread is seen by the listener thread, which
	 * reads it through getAction without a lock.
	 */
	private volatile ListenerAction action;
	private Thread listenerThread;

	public ScriptListener(ListenerAction action)
	{
		this.action = action;
	}

	public synchronized void setAction(ListenerAction action)
	{
		this.action = action;
	}

	public ListenerAction getAction()
	{
		return action;
	}

	void startServerSocket(final RemoteScripter plugin, final int portNumber) throws IOException
	{
		serverSocket = new ServerSocket(portNumber);
		listenerThread = new Thread(() ->
									{
										try
										{
											// keep listening
											while (!Thread.currentThread().isInterrupted())
											{
												try
												{

													// After the socket is closed, accept throws an
													// IOException that is logged below, and the loop
													// repeats until the interrupt flag is seen.
													HttpServer server = new HttpServer(serverSocket.accept());

													try
													{
														String path = server.getPath();
														// A null path is only logged, and the request is
														// still passed to the action.
														if (path == null)
														{
															log.log(Level.WARNING, "Server path was null, this indicates an invalid request. "
																	+ "\nServer path: " + path + "\nServer paramaters: " + server.getParameters()
																	+ "\nServer request: " + server.getRequest() + "\nServer protocol: "
																	+ server.getProtocol() + "\n");
														}

														log.log(Level.FINE, "Call ID " + callCount + "; Received request for path '" + path
																+ "' on port " + portNumber + " with params: {0}", server.getParameters());
														// ignore favicon requests
														if (path != null && path.endsWith("favicon.ico"))
														{
															server.sendNoResponse();
															log.fine("Request for " + path + " was ignored.");
															// continue still runs the finally, so callCount
															// advances.
															continue;
														}
														getAction().run(server, plugin, callCount);
													} catch (Exception e)
													{
														log.log(Level.SEVERE, e.toString(), e);
														StringWriter stringWriter = new StringWriter();
														e.printStackTrace(new PrintWriter(stringWriter));
														String errorString = stringWriter.getBuffer().toString();
														// Adding <br> after each newline keeps the stack
														// trace readable when a browser renders the reply.
														errorString = errorString.replaceAll("\n", "\n<br>");
														server.setResponseString("ERROR " + errorString);
														server.setStatusCode(500);
														// A failure to send the error reply is only logged,
														// so the loop goes on to the next connection.
														try
														{
															server.sendResponse();
															log.fine("Error response was returned to http client.");
														} catch (IOException e1)
														{
															log.log(Level.WARNING,
																	"Got an error while trying to send the response. The remote connection was probably closed.  Error message: "
																			+ e1.getMessage(),
																	e1);
														}
													} finally
													{
														callCount++;
													}
												} catch (IOException e)
												{
													log.log(Level.SEVERE, "Could not instantiate listener: " + e.getMessage(), e);
												}
											}
										} catch (Exception e)
										{
											log.log(Level.SEVERE, "Uncaught exception, terminating listener: " + e.getMessage(), e);
											// An unexpected exit rethrows so the error reaches the
											// thread's uncaught-exception handling.
											if (!normalShutdown)
											{
												throw new RuntimeException(e);
											}
										}
									}, "RemoteScripterDaemon-port:" + portNumber);
		// Daemon status keeps this thread from holding the JVM open.
		listenerThread.setDaemon(true);
		listenerThread.start();
	}

	public void shutdown()
	{
		try
		{
			normalShutdown = true;
			log.log(Level.WARNING, "Closing the thread running listener. Socket Closed Exception is expected.");
			serverSocket.close();
			listenerThread.interrupt();
		} catch (IOException e)
		{
			log.log(Level.WARNING, "Error during shutdown", e);
		}
	}
}
