/*
 * Lists bonded devices whose names start with the context's device-name prefix and returns them to
 * ActionScript as an array of baby objects built from address and name. Matches are collected
 * first so the array can be sized exactly. With no matches, or on any exception, null is returned,
 * and an exception also dispatches an ERROR status event.
 */
package prompt.bluetooth.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Set;
import java.util.Vector;

import prompt.bluetooth.BluetoothAdapterContext;

public class GetPairedBabies implements FREFunction {
    @Override
    public FREObject call(FREContext frec, FREObject[] arguments) {
        
        BluetoothAdapterContext context = (BluetoothAdapterContext) frec;
        
        FREArray freBabiesArray = null;
        try 
        {
            BluetoothAdapter adapter = context.getBluetoothAdapter();
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            Vector<BluetoothDevice> babies = new Vector<BluetoothDevice>();
            Log.d("PROMPTANE", "Using GetPairedBabies");
            // Bonded devices with no name are skipped.
            for( BluetoothDevice dev : devices )
            {
                String name = dev.getName();
                Log.d("PROMPTANE", "Paired device: " + dev.getAddress() + " " + name);
                // The null check keeps startsWith from throwing, and a device named exactly the
                // prefix also matches.
                if( name != null && name.startsWith( BluetoothAdapterContext.PROMPT_DEVICE_NAME ) )
                {
                    babies.add(dev);
                }
            }

            // Only want to open an array if there are some babies found.
            if(babies.size() > 0)
            {
                // Example: four bonded devices with two matches give a length-2 array, filled at
                // indices 0 and 1 in the set's iteration order.
                freBabiesArray = FREArray.newArray( babies.size() );
                int index = 0;
                for( BluetoothDevice baby : babies )
                {
                    FREObject[] args = { FREObject.newObject( baby.getAddress() ),
                                         FREObject.newObject( baby.getName() ) };
                    
                    // Each element is an instance of the class named by ACTIONSCRIPT_BABY_FQCN,
                    // constructed with (address, name).
                    FREObject freBaby = FREObject.newObject( BluetoothAdapterContext.ACTIONSCRIPT_BABY_FQCN, args );
                    
                    freBabiesArray.setObjectAt( index++, freBaby );
                }
            }

        } 
        catch (Exception e) 
        {
            Log.e("ANE", e.toString());
            context.dispatchStatusEventAsync( StatusCode.ERROR, e.toString() );
        } 

        return freBabiesArray;
    }
}
