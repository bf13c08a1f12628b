// Stand-in for the plug-in framework: a FileMaker text value.
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public class FMText extends FMType
{
	private final String text;

	public FMText(PluginContext context, String text)
	{
		this.text = text;
	}

	public String getAsString(PluginContext context)
	{
		return text;
	}

	public String toString()
	{
		return text;
	}
}
