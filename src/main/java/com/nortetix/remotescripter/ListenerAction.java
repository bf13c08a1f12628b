/*
 * Contract for the request handlers the listener dispatches each request to.
 */
package com.nortetix.remotescripter;

import com.nortetix.io.HttpServer;

public interface ListenerAction
{
	public void run(HttpServer server, RemoteScripter plugin, int callCount) throws Exception;
}
