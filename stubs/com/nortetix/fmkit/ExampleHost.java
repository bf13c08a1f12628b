// Example host: a stand-in for FileMaker Pro that loads RemoteScripter, holds one script and one value,
// starts the script listener on the given port (50000 when none) and the expression listener on the next,
// and makes FileMaker's idle calls until it is stopped.
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMText;
import com.nortetix.remotescripter.RemoteScripter;

public class ExampleHost
{
	public static void main(String[] args) throws InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 50000;
		RemoteScripter plugin = new RemoteScripter();
		PluginContext context = plugin.getContext();
		context.addScript("Example", "Reply", call -> plugin.invoke("RemoteScripterSetResult", new FMText(context, "Received: " + call.getParameter())));
		context.addValue("Get ( ApplicationVersion )", new FMText(context, "Pro 19.6.3"));
		plugin.invoke("RemoteScripterStart", port, "Example", "Reply", new String[0]);
		plugin.invoke("RemoteScripterStartEvaluator", port + 1);
		while (true)
		{
			plugin.idle(0);
			Thread.sleep(100);
		}
	}
}
