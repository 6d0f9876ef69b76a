// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here: an
// ActionScript ByteArray, sized by its length property and readable between acquire and release.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {

	private byte[] bytes = new byte[0];
	private boolean acquired;

	private FREByteArray() {
		super(null, null);
	}

	public static FREByteArray newByteArray() {
		return new FREByteArray();
	}

	@Override
	public void setProperty(String propertyName, FREObject propertyValue) {
		super.setProperty(propertyName, propertyValue);
		if ("length".equals(propertyName)) {
			bytes = Arrays.copyOf(bytes, (Integer) propertyValue.value);
		}
	}

	public void acquire() {
		acquired = true;
	}

	public ByteBuffer getBytes() {
		if (!acquired) {
			throw new IllegalStateException("ByteArray not acquired");
		}
		return ByteBuffer.wrap(bytes);
	}

	public void release() {
		acquired = false;
	}
}
