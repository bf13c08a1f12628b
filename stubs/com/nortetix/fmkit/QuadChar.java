// Stand-in for the plug-in framework: a plug-in's four-character id.
package com.nortetix.fmkit;

public record QuadChar(String id)
{
}
