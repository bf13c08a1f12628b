// Stand-in for the plug-in framework: FileMaker could not run a script.
package com.nortetix.fmkit;

public class FmScriptException extends Exception
{
	public FmScriptException(String message)
	{
		super(message);
	}
}
