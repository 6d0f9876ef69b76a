/*
 * Entry point of the native extension: createContext builds a new BluetoothAdapterContext on each
 * call and keeps the latest in a static field, and dispose nulls both static fields.
 */
package prompt.bluetooth;

import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Prompt2Extension implements FREExtension {

	public static BluetoothAdapterContext extensionContext;
	public static final String TAG = "PROMPTANE";
	public static Context appContext; 

	@Override
	public void initialize() {
		Log.d(TAG, "Extension initialised");
	}

	@Override
	public FREContext createContext(String contextType) {
		extensionContext = new BluetoothAdapterContext();
		return extensionContext;
	}

	@Override
	public void dispose() {
		Log.d(TAG, "Extension disposed.");
		appContext = null;
		extensionContext = null;
	}
}
