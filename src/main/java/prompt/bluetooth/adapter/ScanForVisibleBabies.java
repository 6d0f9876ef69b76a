/*
 * Starts the context's scan for visible bonded devices and returns null at once; any exception,
 * including a failed cast, is caught silently.
 */
package prompt.bluetooth.adapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import prompt.bluetooth.BluetoothAdapterContext;

public class ScanForVisibleBabies implements FREFunction {

	@Override
	public FREObject call(FREContext frec, FREObject[] args) {
	   
        
		try {
			
			BluetoothAdapterContext btContext = (BluetoothAdapterContext)frec;
			btContext.scanForVisibleBondedBabies();
			
		} catch (Exception e) {
		}
		
		return null;
	}
}
