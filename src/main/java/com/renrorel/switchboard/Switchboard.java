/*
 * Runs events through the JavaScript file named by the "script" configuration parameter, in one
 * script engine per switchboard that is made on first use and dropped by close. Subclasses are
 * threads that supply the events. Log, configuration, parent and debugger are set from outside,
 * and logmsg and getParam need log and configuration set first.
 */
package com.renrorel.switchboard;

import com.renrorel.entry.Entry;

import java.io.FileReader;
import java.io.PrintStream;
import java.util.Properties;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
* A switchboard thread hands its events to the "script" in a script engine of its own.
*/
public abstract class Switchboard extends Thread
{
	private PrintStream		log;
	private Switchboard		parent;
	private Properties		configuration;
	private Debugger		debugger;
	private ScriptEngine	engine;


	public PrintStream getLog()
	{
		return log;
	}

	public void setLog(PrintStream log)
	{
		this.log = log;
	}

	public Switchboard getParent()
	{
		return parent;
	}

	public void setParent(Switchboard parent)
	{
		this.parent = parent;
	}

	public Properties getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(Properties configuration)
	{
		this.configuration = configuration;
	}

	public Debugger getDebugger()
	{
		return debugger;
	}

	public void setDebugger(Debugger debugger)
	{
		this.debugger = debugger;
	}

	public Object getParam(String name)
	{
		return configuration.get(name);
	}

	public void logmsg(Object message)
	{
		log.println(getName()+": "+message);
	}

	/**
	 * Builds the engine on first use; after close, the next call builds a fresh one, so nothing
	 * the script left behind carries over.
	 */
	public ScriptEngine getScriptEngine()
	{
		if (engine==null)
		{
			engine = new ScriptEngineManager().getEngineByName("javascript");
		}
		return engine;
	}

	public void dispatchEvent(Entry event) throws Exception
	{
		// The event is bound as the script global "event"; calling getScriptEngine first also
		// makes sure the engine field used below is set.
		getScriptEngine().put("event",event);
		// The script file is reopened and evaluated again for every event, so a missing file
		// throws to the caller each time.
		try (FileReader script = new FileReader((String)getParam("script")))
		{
			engine.eval(script);
		}
	}

	public void close()
	{
		engine = null;
	}

	public void exitProcess(Exception e)
	{
		System.exit(1);
	}
}
