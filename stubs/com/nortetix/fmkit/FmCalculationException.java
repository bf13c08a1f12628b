// Stand-in for the plug-in framework: FileMaker could not evaluate an expression.
package com.nortetix.fmkit;

public class FmCalculationException extends Exception
{
	public FmCalculationException(String message)
	{
		super(message);
	}
}
