// Stand-in for the plug-in framework: a file's content with its length and name, to send as a download.
package com.nortetix.fmkit.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class InputStreamInfo
{
	private final File file;

	public InputStreamInfo(File file)
	{
		this.file = file;
	}

	public InputStream getStream()
	{
		try
		{
			return new FileInputStream(file);
		} catch (FileNotFoundException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public long getLength()
	{
		return file.length();
	}

	public String getName()
	{
		return file.getName();
	}
}
