// Stand-in for the plug-in framework: a request to run a FileMaker script, and what came of it.
package com.nortetix.fmkit;

public class ScriptCall
{
	final String fileName;
	final String scriptName;
	private final String parameter;
	private volatile Object userInfo;
	private volatile Exception executionException;

	public ScriptCall(String fileName, String scriptName, String parameter)
	{
		this.fileName = fileName;
		this.scriptName = scriptName;
		this.parameter = parameter;
	}

	public String getParameter()
	{
		return parameter;
	}

	public Object getUserInfo()
	{
		return userInfo;
	}

	public void setUserInfo(Object userInfo)
	{
		this.userInfo = userInfo;
	}

	public Exception getExecutionException()
	{
		return executionException;
	}

	void setExecutionException(Exception executionException)
	{
		this.executionException = executionException;
	}

	public String toString()
	{
		return fileName + " / " + scriptName;
	}
}
