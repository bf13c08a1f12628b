// Stand-in for FileMaker Pro's side of the plug-in framework: it runs the scripts and answers the expressions
// that the host added; FileMaker's calculation engine is not rebuilt.
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class PluginContext
{
	private final Map<List<String>, Consumer<ScriptCall>> scripts = new ConcurrentHashMap<>();
	private final Map<String, FMType> values = new ConcurrentHashMap<>();

	public void addScript(String fileName, String scriptName, Consumer<ScriptCall> script)
	{
		scripts.put(List.of(fileName, scriptName), script);
	}

	public void addValue(String expression, FMType value)
	{
		values.put(expression, value);
	}

	public void triggerScript(ScriptCall call, RegisterablePlugin plugin) throws FmScriptException
	{
		Consumer<ScriptCall> script = scripts.get(List.of(call.fileName, call.scriptName));
		if (script == null)
		{
			FmScriptException e = new FmScriptException("Unknown script " + call);
			call.setExecutionException(e);
			throw e;
		}
		script.accept(call);
	}

	public FMType evaluateExpression(String expression) throws FmCalculationException
	{
		// Only text added by addValue is answered, so "Get(ApplicationVersion)" without the spaces
		// throws in this stub, while FileMaker evaluates it.
		FMType value = values.get(expression);
		if (value == null)
		{
			throw new FmCalculationException("Cannot evaluate " + expression);
		}
		return value;
	}
}
