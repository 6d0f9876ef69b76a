/*
 * Builds an ActionScript baby object for one hardware address by looking the device up on the
 * adapter and passing its address and name to the class named by the context's FQCN.
 */
package prompt.bluetooth.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import prompt.bluetooth.BluetoothAdapterContext;

public class GetBaby implements FREFunction {

	@Override
	public FREObject call(FREContext frec, FREObject[] arguments) {
		
		FREObject freBaby = null;
		BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
				
		try {
			
			BluetoothAdapter btAdapter = context.getBluetoothAdapter();
			String hardwareAddress = arguments[0].getAsString();
			
			BluetoothDevice dev = btAdapter.getRemoteDevice( hardwareAddress );
			
			FREObject[] args = { FREObject.newObject(dev.getAddress()),
								 FREObject.newObject(dev.getName())};
			
			freBaby = FREObject.newObject( BluetoothAdapterContext.ACTIONSCRIPT_BABY_FQCN, args );
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			// On failure, such as a malformed address that getRemoteDevice rejects, an ERROR
			// status event carries the message and null is returned.
			context.dispatchStatusEventAsync( StatusCode.ERROR, e.getMessage() );
		} 
		return freBaby;
	}
}
