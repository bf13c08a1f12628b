// Stand-in for the plug-in framework: a FileMaker value.
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

public abstract class FMType
{
	public abstract String getAsString(PluginContext context);

	public FMType getFMType(PluginContext context)
	{
		return this;
	}

	public String getStringData(PluginContext context)
	{
		return getAsString(context);
	}
}
