// Stand-in for the plug-in framework: a plug-in that FileMaker calls when it is idle.
package com.nortetix.fmkit;

public interface IdleHandler
{
	void doIdle(int idleState);
}
