// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here: an
// ActionScript Array.
package com.adobe.fre;

import java.util.Arrays;

public class FREArray extends FREObject {

	private final FREObject[] elements;

	private FREArray(int numElements) {
		super(null, null);
		elements = new FREObject[numElements];
	}

	public static FREArray newArray(int numElements) {
		return new FREArray(numElements);
	}

	public void setObjectAt(long index, FREObject value) {
		elements[(int) index] = value;
	}

	@Override
	public String toString() {
		return Arrays.toString(elements);
	}
}
