/*
 * Asks the shared context to disconnect the current device; any exception, including a failed
 * cast, is caught without logging, and null is returned.
 */
package prompt.bluetooth.adapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import prompt.bluetooth.BluetoothAdapterContext;

public class DisconnectBaby implements FREFunction {

	@Override
	public FREObject call(FREContext frec, FREObject[] args) {

		try {
			
			BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
			
			context.disconnectBaby();
			
		} catch ( Exception e ) {
		}
		return null;
	}
}
