// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here: an
// ActionScript value. toString() is how the host reads it back.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject {

	final Object value;
	/** The constructor arguments of an object made from a class name; value is then that name. */
	private final FREObject[] constructorArgs;
	private final Map<String, FREObject> properties = new HashMap<String, FREObject>();

	FREObject(Object value, FREObject[] constructorArgs) {
		this.value = value;
		this.constructorArgs = constructorArgs;
	}

	public static FREObject newObject(int value) {
		return new FREObject(value, null);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value, null);
	}

	public static FREObject newObject(String value) {
		return new FREObject(value, null);
	}

	/**
	 * Only records name and arguments; AIR runs the ActionScript constructor.
	 */
	public static FREObject newObject(String className, FREObject[] args) {
		return new FREObject(className, args.clone());
	}

	public String getAsString() {
		return (String) value;
	}

	public void setProperty(String propertyName, FREObject propertyValue) {
		properties.put(propertyName, propertyValue);
	}

	@Override
	public String toString() {
		if (constructorArgs == null) {
			return String.valueOf(value);
		}
		StringBuilder text = new StringBuilder(String.valueOf(value)).append('(');
		for (int i = 0; i < constructorArgs.length; i++) {
			text.append(i > 0 ? ", " : "").append(constructorArgs[i]);
		}
		return text.append(')').toString();
	}
}
