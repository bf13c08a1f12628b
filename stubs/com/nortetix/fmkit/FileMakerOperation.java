// Stand-in for the plug-in framework: work that must run on FileMaker's own thread.
package com.nortetix.fmkit;

public interface FileMakerOperation
{
	void run(PluginContext context);
}
