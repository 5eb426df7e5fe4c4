package com.renrorel.entry;

import java.util.HashMap;

/**
* An event: a set of named properties.
*/
public class Entry
{
	private HashMap<String,Object>	properties = new HashMap<>();

	public void setProperty(String name, Object value)
	{
		// Setting a name again replaces its value.
		properties.put(name,value);
	}

	public Object getProperty(String name)
	{
		// Returns null both for an unset name and for one set to null.
		return properties.get(name);
	}
}
