// Stand-in for the plug-in framework: a FileMaker number value.
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public class FMNumber extends FMType
{
	private final int number;

	public FMNumber(int number)
	{
		this.number = number;
	}

	public String getAsString(PluginContext context)
	{
		return String.valueOf(number);
	}
}
