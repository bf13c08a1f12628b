// Stand-in for the plug-in framework: hands work from other threads to FileMaker's thread, which runs it when idle.
package com.nortetix.fmkit;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class PluginBridge
{
	private final Queue<Runnable> operations = new ConcurrentLinkedQueue<>();

	public void queueFileMakerOperation(FileMakerOperation operation, RegisterablePlugin plugin, boolean wait) throws InterruptedException
	{
		FutureTask<Void> task = new FutureTask<>(() -> operation.run(plugin.getContext()), null);
		operations.add(task);
		if (wait)
		{
			try
			{
				task.get();
			} catch (ExecutionException e)
			{
				throw new RuntimeException(e.getCause());
			}
		}
	}

	void runQueued()
	{
		for (Runnable operation; (operation = operations.poll()) != null; )
		{
			operation.run();
		}
	}
}
