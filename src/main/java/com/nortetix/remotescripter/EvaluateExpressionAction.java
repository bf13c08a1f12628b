/*
 * Answers an HTTP request by evaluating its 'expression' parameter through the plugin bridge and
 * writing the result to the response. Binary results are streamed back with their length and, when
 * named, an attachment filename; any other value is sent as its string form. A calculation error
 * raised inside the queued operation is stored in a field and rethrown on the request thread once
 * the queue call returns. An interruption sends no response at all.
 */
package com.nortetix.remotescripter;

import com.nortetix.fmkit.FileMakerOperation;
import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.io.HttpServer;

import java.io.IOException;

public class EvaluateExpressionAction implements ListenerAction
{

	private IOException lastIoException;
	private FmCalculationException lastCalcException;

	@Override
	public String toString()
	{
		return "EvaluateExpressionAction";
	}

	@Override
	public void run(final HttpServer server, RemoteScripter plugin, int callCount) throws IOException, FmCalculationException
	{
		lastCalcException = null;
		lastIoException = null;
		// A missing parameter throws, which the listener turns into a 500 response with the stack
		// trace.
		String expression = server.getParameters().get("expression");
		if (expression == null)
		{
			throw new IllegalArgumentException("You must supply an 'expression' parameter.");
		}

		try
		{
			plugin.getPluginBridge().queueFileMakerOperation(new FileMakerOperation()
			{
				@Override
				public void run(PluginContext context)
				{
					try
					{
						Object data = context.evaluateExpression(expression).getFMType(context);
						if (data instanceof FMBinary)
						{
							InputStreamInfo streamInfo = ((FMBinary) data).getInputStreamInfo(context);
							server.setContentLength(streamInfo.getLength());
							server.setResponseStream(streamInfo.getStream());
							if (streamInfo.getName() != null)
							{
								server.setResponseHeader("content-disposition", "attachment; filename=" + streamInfo.getName());
							}
						}
						else
						{
							server.setResponseString(data.toString());
						}
					} catch (FmCalculationException e)
					{
						// The operation's run cannot throw this checked exception, so it is kept
						// here and rethrown below by the request thread.
						lastCalcException = e;
					}
				}
			}, plugin, true);
			// Both fields are cleared at the start of run, so only an error from this call can be
			// thrown here.
			if (lastCalcException != null)
			{
				throw lastCalcException;
			}
			if (lastIoException != null)
			{
				throw lastIoException;
			}
			server.sendResponse();
		} catch (InterruptedException e)
		{
			// no response
			server.sendNoResponse();
		}
	}
}
