/*
 * Passes the bytes of an ActionScript ByteArray, given as the first argument, to the context as a
 * serial command and returns null.
 */
package prompt.bluetooth.adapter;

import android.util.Log;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;

import prompt.bluetooth.BluetoothAdapterContext;

public class BluetoothSerialRequest implements FREFunction {
	
	
	public BluetoothSerialRequest() {}

	@Override
	public FREObject call(FREContext frec, FREObject[] args) {

		BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
		try 
		{
			
			FREByteArray byteArray = (FREByteArray)args[0];
			// getBytes is only valid while the array is acquired, so the content is copied out
			// before release; a 5-byte ByteArray gives a 5-byte Java array.
			byteArray.acquire();
			
			ByteBuffer bb = byteArray.getBytes();
			byte[] bytes = new byte[bb.limit()];
			bb.get(bytes, 0, bb.limit());
			
			context.writeSerialCommand( bytes );
			
			byteArray.release();
			
		} catch (Exception e) {
			Log.e("ANE", e.toString());
		}
		
		return null;
	}
}
