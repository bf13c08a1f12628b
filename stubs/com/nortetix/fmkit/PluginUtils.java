// Stand-in for the plug-in framework: helpers for the arguments of plug-in functions.
package com.nortetix.fmkit;

import java.util.Map;
import java.util.TreeMap;

public class PluginUtils
{
	/** Each "key=value" item into a map whose keys match in any case; with trim, spaces around keys and values are dropped. */
	public static Map<String, String> convertKeyValuesToCaseInsensitiveMap(String[] keyValues, boolean trim)
	{
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String keyValue : keyValues == null ? new String[0] : keyValues)
		{
			String[] parts = keyValue.split("=", 2);
			String value = parts.length > 1 ? parts[1] : "";
			map.put(trim ? parts[0].trim() : parts[0], trim ? value.trim() : value);
		}
		return map;
	}
}
