/*
 * Returns whatever the context's readData produces straight to ActionScript; unlike the other
 * functions, there is no catch here.
 */
package prompt.bluetooth.adapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import prompt.bluetooth.BluetoothAdapterContext;

public class ReadData implements FREFunction {

	@Override
	public FREObject call(FREContext frec, FREObject[] args) {

		BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
		return context.readData();
	}
}
