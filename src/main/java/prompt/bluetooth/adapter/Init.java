/*
 * Stores the baby class name, service UUID and device name sent from ActionScript in the context,
 * then records the application context on Prompt2Extension.
 */
package prompt.bluetooth.adapter;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.UUID;

import prompt.bluetooth.BluetoothAdapterContext;
import prompt.bluetooth.Prompt2Extension;

public class Init implements FREFunction {

	@Override
	public FREObject call(FREContext frec, FREObject[] args) {
		
		BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
		
		try {
			
			String babyFQCN = args[0].getAsString();
			
			// UUID.fromString throws on a malformed string, which skips both init and the
			// appContext assignment; the error is only logged.
			UUID serviceUUID = UUID.fromString( args[1].getAsString() );
			
			String deviceName = args[2].getAsString();
	
			
			context.init( babyFQCN, serviceUUID, deviceName );
			
			Prompt2Extension.appContext = context.getActivity().getApplicationContext();
			
		} catch (Exception e) {
			
			
			Log.e( "ANE", e.toString() );
			//debug
			e.printStackTrace();
		}
		
		return null;
	}
}
