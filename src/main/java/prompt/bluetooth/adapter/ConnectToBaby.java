/*
 * Checks a Bluetooth hardware address sent from ActionScript and, if it is valid, asks the context
 * to connect to that device; failures are logged and null is returned.
 */
package prompt.bluetooth.adapter;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import prompt.bluetooth.BluetoothAdapterContext;

public class ConnectToBaby implements FREFunction {

	@Override
	public FREObject call(FREContext frec, FREObject[] args) {
		
		BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
		
		try {
			
			String hardwareAddress = args[0].getAsString();
			
			//debug
			Log.d( "ANE", "ConnectToBaby: " + hardwareAddress );
			
			// checkBluetoothAddress needs the upper-case, colon-separated form, so a lower-case
			// address is rejected here and connectToBaby is never reached.
			if ( BluetoothAdapter.checkBluetoothAddress( hardwareAddress ) == false )
				throw new Exception( "Invalid hardwareAddress: " + hardwareAddress );
			
			context.connectToBaby( hardwareAddress );
			
		} catch (Exception e) {
			
			Log.e( "ANE", e.toString() );
		}
		
		return null;
	}
}
