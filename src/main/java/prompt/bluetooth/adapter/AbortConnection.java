/*
 * Forwards an ActionScript call to the shared adapter context's abortConnection; any exception is
 * logged under the ANE tag, and the call always returns null.
 */
package prompt.bluetooth.adapter;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import prompt.bluetooth.BluetoothAdapterContext;

public class AbortConnection implements FREFunction {

	@Override
	public FREObject call(FREContext frec, FREObject[] args) {
		
		BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
		try {
			
			context.abortConnection();
			
		} catch (Exception e) {
			Log.e("ANE", e.toString());
		}
		
		return null;
	}

}
