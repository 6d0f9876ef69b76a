// The start: plays the AIR runtime's part, which can't be had here, and sets the extension going
// under Robolectric, the Android host. It is run by name (see README), not with the unit tests.
package prompt.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		// The device side: the adapter on, two bonded devices, only one named with the prefix.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter adapter = shadowOf(btAdapter);
		adapter.setEnabled(true);
		// LinkedHashSet keeps the devices in the order added.
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
		bonded.add(device(btAdapter, "00:11:22:33:44:55", "PROMPT-baby"));
		bonded.add(device(btAdapter, "66:77:88:99:AA:BB", "Headset"));
		adapter.setBondedDevices(bonded);

		// The runtime's part: load the extension, hand the context its activity, take its events.
		Prompt2Extension extension = new Prompt2Extension();
		extension.initialize();
		FREContext context = extension.createContext("");
		// Set before any function runs; until then getActivity gives null.
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// Events print on the thread that sends them.
		context.setStatusEventHandler((code, level) -> System.out.println("event " + code + " " + level));
		Map<String, FREFunction> functions = context.getFunctions();

		// Class name for babies, Serial Port Profile UUID, device-name prefix.
		FREObject[] initArgs = { FREObject.newObject("com.example.Baby"),
				FREObject.newObject("00001101-0000-1000-8000-00805F9B34FB"), FREObject.newObject("PROMPT") };
		// No permission is granted here; without them init registers no receiver (see the tests).
		System.out.println("init -> " + functions.get("init").call(context, initArgs));
		// Only the first device has the prefix; a match prints as Class(address, name).
		System.out.println("getPairedBabies -> " + functions.get("getPairedBabies").call(context, new FREObject[0]));

		// Disposing the context closes any open connection.
		context.dispose();
		extension.dispose();
	}

	private static BluetoothDevice device(BluetoothAdapter btAdapter, String address, String name) {
		BluetoothDevice device = btAdapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}
}
