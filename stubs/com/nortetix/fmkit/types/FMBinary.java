// Stand-in for the plug-in framework: a FileMaker container value, kept in a file.
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FMBinary extends FMType
{
	private final File file;

	public FMBinary(File file)
	{
		this.file = file;
	}

	public String getAsString(PluginContext context)
	{
		return getFileName(context);
	}

	public String getFileName(PluginContext context)
	{
		return file.getName();
	}

	public InputStream getBestInputStream(PluginContext context) throws FileNotFoundException
	{
		return new FileInputStream(file);
	}

	public InputStreamInfo getInputStreamInfo(PluginContext context)
	{
		return new InputStreamInfo(file);
	}
}
