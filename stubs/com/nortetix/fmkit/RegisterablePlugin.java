// Stand-in for the plug-in framework: the base of a plug-in, with the calls that FileMaker Pro makes into it
// (invoke for a calculation, idle for its idle calls). The licence stays in force: the licence server's stand-in
// refuses every key, and the maker's support server's stand-in only logs a report.
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public abstract class RegisterablePlugin
{
	private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());

	private final PluginContext context = new PluginContext();
	private final PluginBridge pluginBridge = new PluginBridge();
	private final Registration registration = new Registration();
	private volatile Throwable lastError;
	private boolean errorCapture;

	public abstract QuadChar getShortId();

	public abstract String getName();

	public abstract String getHelpText();

	protected abstract short getStoreNumber();

	public PluginContext getContext()
	{
		return context;
	}

	/** FileMaker Pro; 3, 4, 7 and 8 are the server types. */
	public Short getApplicationType()
	{
		return 1;
	}

	public PluginBridge getPluginBridge()
	{
		return pluginBridge;
	}

	public Registration getRegistration()
	{
		return registration;
	}

	/** What FileMaker does when a calculation calls a plug-in function: null, with the last error set, when it fails. */
	public Object invoke(String functionName, Object... args)
	{
		try
		{
			for (Method method : getClass().getMethods())
			{
				if (method.getName().equals(functionName) && method.isAnnotationPresent(FMFunction.class))
				{
					return method.invoke(this, args);
				}
			}
			throw new NoSuchMethodException(functionName);
		} catch (ReflectiveOperationException e)
		{
			lastError = e instanceof InvocationTargetException ? e.getCause() : e;
		}
		if (!errorCapture)
		{
			System.err.println("Error dialog: " + functionName + ": " + lastError.getMessage());
		}
		return null;
	}

	/** FileMaker's idle call: runs the queued operations, then the plug-in's doIdle. */
	public void idle(int idleState)
	{
		pluginBridge.runQueued();
		if (this instanceof IdleHandler)
		{
			((IdleHandler) this).doIdle(idleState);
		}
	}

	protected FMType defaultVersion()
	{
		try (InputStream in = getClass().getResourceAsStream("version.txt"))
		{
			return new FMText(context, new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	protected FMType defaultLastError()
	{
		return new FMText(context, lastError == null ? "" : lastError.toString());
	}

	protected void defaultSetErrorCapture(boolean errorCapture)
	{
		this.errorCapture = errorCapture;
	}

	protected FMText defaultLicenseInfo()
	{
		return new FMText(context, registration.getLicenseInfo());
	}

	protected void defaultRegister(String licenseKey, String companyName) throws InvalidLicenseException
	{
		throw new InvalidLicenseException("The licence server refused the key for " + companyName);
	}

	protected void reportProblem(String emailAddress, String description, String details, int orderId, String licenseInfo, boolean attachLog)
	{
		log.info("Problem report from " + emailAddress + " (order " + orderId + ", " + licenseInfo + "): " + description + " " + details);
	}

	public void shutdown() throws IOException
	{
		log.info("Unloading " + getName());
	}
}
