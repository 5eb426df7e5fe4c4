package com.renrorel.switchboard;

import javax.script.ScriptEngine;

/**
* Handed in by a caller that embeds the switchboard; it is given each call's script engine.
*/
public interface Debugger
{
	/**
	 * The test expects one call per handled connection, each with a different engine.
	 */
	public void setScriptEngine(ScriptEngine engine);
}
