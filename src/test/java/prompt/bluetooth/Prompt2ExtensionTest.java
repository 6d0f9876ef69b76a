/*
 * Drives each native function of the extension the way the AIR runtime would, under Robolectric
 * with a shadowed Bluetooth adapter, then checks the rules and error paths behind those functions.
 * setUp enables the adapter and builds a fresh extension and context whose status events are
 * collected as "code level" strings. Tests call functions by name through call(), and await()
 * polls the collected events so that events sent from background threads can be matched in order.
 * init() grants both permissions before calling init, and connect() builds on it to reach a
 * connected link whose socket the tests then drive through its shadow.
 */
package prompt.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import prompt.bluetooth.permissions.PermissionsRequestActivity;

/** Each native function as the AIR runtime calls it, then the rules the functions rest on. */
@RunWith(RobolectricTestRunner.class)
public class Prompt2ExtensionTest {

	/**
	 * The Serial Port Profile UUID, passed to init as the service UUID and used by socket() to
	 * open the same RFCOMM service.
	 */
	private static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";
	private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
	private static final String ADMIN = "android.permission.BLUETOOTH_ADMIN";
	private static final String BABY = "00:11:22:33:44:55";

	/**
	 * Copy-on-write because the handler runs on whichever thread sent the event while the test
	 * thread iterates the list in await.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Indexes into events already returned by await, so two waits for the same prefix match two
	 * different events. The indexes hold only while events grows by appending; the one test that
	 * clears it never awaits afterwards.
	 */
	private final Set<Integer> taken = new HashSet<Integer>();
	private Application application;
	private BluetoothAdapter btAdapter;
	private Prompt2Extension extension;
	private FREContext context;
	private Activity activity;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Every test starts with the adapter on; the disabled-adapter test switches it off itself.
		shadowOf(btAdapter).setEnabled(true);
		extension = new Prompt2Extension();
		extension.initialize();
		context = newContext();
	}

	@After
	public void tearDown() {
		context.dispose();
		extension.dispose();
	}

	private FREContext newContext() {
		FREContext created = extension.createContext("");
		// The activity field is reassigned on each call, so the permission test reads started
		// activities from the latest context's activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		created.setActivity(activity);
		// Stored as code, one space, level; await strips the code by cutting at the first space,
		// so a level that starts with a space keeps it.
		created.setStatusEventHandler((code, level) -> events.add(code + " " + level));
		return created;
	}

	private FREObject call(String function, FREObject... args) {
		// An unregistered name gives null from the map and the call then throws
		// NullPointerException.
		return context.getFunctions().get(function).call(context, args);
	}

	private static FREObject[] strings(String... values) {
		FREObject[] objects = new FREObject[values.length];
		for (int i = 0; i < values.length; i++) {
			objects[i] = FREObject.newObject(values[i]);
		}
		return objects;
	}

	private void init() {
		// Both permissions are granted first; without them init registers no receiver, as the init
		// test shows.
		shadowOf(application).grantPermissions(FINE, ADMIN);
		call("init", strings("Baby", SPP, "PROMPT"));
	}

	/** Waits, bounded, for an event that starts so and was not waited for before; gives its level. */
	private String await(String start) throws InterruptedException {
		// Bounded at ten seconds and polled every 10 ms so a missing event fails the test instead
		// of hanging it.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			for (int i = 0; i < events.size(); i++) {
				String event = events.get(i);
				// Example: the event "ERROR  ConnectThread.run() 4: refused" has its first space
				// at index 5, so the returned level is " ConnectThread.run() 4: refused", leading
				// space included. taken.add is false for an index already used, which skips it.
				if (event.startsWith(start) && taken.add(i)) {
					return event.substring(event.indexOf(' ') + 1);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No " + start + " in " + events);
	}

	/**
	 * Looks at every event so far, taken or not, and does not wait, so a negative check covers
	 * only what was sent before it.
	 */
	private boolean dispatched(String start) {
		return events.stream().anyMatch(event -> event.startsWith(start));
	}

	private BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = btAdapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	private void broadcast(String action, BluetoothDevice device) {
		Intent intent = new Intent(action);
		if (device != null) {
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		}
		application.sendBroadcast(intent);
		// Runs the main looper so receivers registered on it handle the broadcast before this
		// method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BluetoothSocket socket() throws IOException {
		return btAdapter.getRemoteDevice(BABY).createRfcommSocketToServiceRecord(UUID.fromString(SPP));
	}

	private BluetoothSocket connect() throws Exception {
		init();
		call("connectToBaby", strings(BABY));
		assertEquals(BABY, await("CONNECTED"));
		return socket();
	}

	private static FREByteArray byteArray(byte... bytes) {
		// The length property sizes the buffer first; getBytes throws unless acquire was called,
		// so the write sits between acquire and release.
		FREByteArray array = FREByteArray.newByteArray();
		array.setProperty("length", FREObject.newObject(bytes.length));
		array.acquire();
		array.getBytes().put(bytes);
		array.release();
		return array;
	}

	private static byte[] bytes(FREObject array) {
		FREByteArray byteArray = (FREByteArray) array;
		byteArray.acquire();
		ByteBuffer buffer = byteArray.getBytes();
		// Copies exactly the remaining bytes, which is the whole array since the buffer wraps it
		// from position zero.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		byteArray.release();
		return bytes;
	}

	// The native functions

	@Test
	public void loadRegistersTheElevenFunctions() {
		// The registered names must be exactly these eleven, no more and no fewer.
		assertEquals(new HashSet<String>(Arrays.asList("init", "checkBTPermission", "requestBTPermission",
				"getPairedBabies", "getBaby", "scanForVisibleBabies", "connectToBaby", "abortConnection",
				"writeSerial", "readData", "disconnectBaby")), context.getFunctions().keySet());
		// The static field must point at the context just created.
		assertTrue(Prompt2Extension.extensionContext == context);
	}

	@Test
	public void initStoresSettingsAndRegistersTheReceiverWhenPermitted() {
		// Called without permissions, so no ACTION_FOUND receiver may be registered yet.
		call("init", strings("Baby", SPP, "PROMPT"));
		assertFalse(shadowOf(application).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));

		init();
		assertEquals("Baby", BluetoothAdapterContext.ACTIONSCRIPT_BABY_FQCN);
		assertEquals(UUID.fromString(SPP), BluetoothAdapterContext.BABY_SERVICE_UUID);
		assertEquals("PROMPT", BluetoothAdapterContext.PROMPT_DEVICE_NAME);
		for (String action : new String[] { BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_DISCOVERY_FINISHED,
				BluetoothDevice.ACTION_ACL_DISCONNECTED }) {
			assertTrue(action, shadowOf(application).hasReceiverForIntent(new Intent(action)));
		}
		assertFalse(dispatched("BLUETOOTH_DISABLED"));
	}

	@Test
	public void checkBTPermissionNeedsEveryPermission() {
		// Each permission alone is not enough; only with both granted does the answer become true.
		assertEquals("false", call("checkBTPermission").toString());
		shadowOf(application).grantPermissions(ADMIN);
		assertEquals("false", call("checkBTPermission").toString());
		shadowOf(application).grantPermissions(FINE);
		assertEquals("true", call("checkBTPermission").toString());
	}

	@Test
	public void requestBTPermissionStartsTheScreenThatReportsTheAnswer() throws Exception {
		// The answer is not returned here; it arrives later as a status event from the started
		// screen.
		assertEquals("true", call("requestBTPermission").toString());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PermissionsRequestActivity.class.getName(), started.getComponent().getClassName());

		PermissionsRequestActivity screen = Robolectric.buildActivity(PermissionsRequestActivity.class, started).create().get();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { FINE, ADMIN }, request.requestedPermissions);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals(ADMIN + " 0 " + FINE + " 1", await("REQUEST_PERMISSIONS_RESULT"));
	}

	@Test
	public void getPairedBabiesListsBondedDevicesWithThePrefix() {
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device("66:77:88:99:AA:BB", "Headset", BluetoothDevice.BOND_BONDED));
		shadowOf(btAdapter).setBondedDevices(bonded);
		init();
		// With no bonded device carrying the prefix the function gives null, not an empty array.
		assertNull(call("getPairedBabies"));

		bonded.add(device(BABY, "PROMPT-1", BluetoothDevice.BOND_BONDED));
		// A bonded device with a null name is left out alongside the headset, so only "PROMPT-1"
		// is listed.
		bonded.add(device("66:77:88:99:AA:CC", null, BluetoothDevice.BOND_BONDED));
		shadowOf(btAdapter).setBondedDevices(bonded);
		assertEquals("[Baby(" + BABY + ", PROMPT-1)]", call("getPairedBabies").toString());
	}

	@Test
	public void getBabyBuildsOneBabyAndRejectsAMalformedAddress() throws Exception {
		// The device is not bonded, so getBaby must build a Baby from the address alone.
		device(BABY, "PROMPT-1", BluetoothDevice.BOND_NONE);
		init();
		assertEquals("Baby(" + BABY + ", PROMPT-1)", call("getBaby", strings(BABY)).toString());

		// A malformed address yields null and sends an ERROR event.
		assertNull(call("getBaby", strings("00:11:22")));
		await("ERROR");
	}

	@Test
	public void scanReportsBondedPrefixedDevicesThenTheEnd() throws Exception {
		init();
		call("scanForVisibleBabies");
		assertTrue(btAdapter.isDiscovering());

		// Of the four devices found, only the one that is both bonded and named with the prefix
		// may produce BABY_FOUND.
		broadcast(BluetoothDevice.ACTION_FOUND, device(BABY, "PROMPT-1", BluetoothDevice.BOND_BONDED));
		broadcast(BluetoothDevice.ACTION_FOUND, device("66:77:88:99:AA:BB", "PROMPT-2", BluetoothDevice.BOND_NONE));
		broadcast(BluetoothDevice.ACTION_FOUND, device("66:77:88:99:AA:CC", "Headset", BluetoothDevice.BOND_BONDED));
		broadcast(BluetoothDevice.ACTION_FOUND, device("66:77:88:99:AA:DD", null, BluetoothDevice.BOND_BONDED));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		await("DISCOVERY_FINISHED");
		Set<String> found = new HashSet<String>();
		for (String event : events) {
			if (event.startsWith("BABY_FOUND")) {
				found.add(event);
			}
		}
		// Compared as a set so that only which devices were reported matters, not how often.
		assertEquals(new HashSet<String>(Arrays.asList("BABY_FOUND " + BABY)), found);
		assertFalse(dispatched("ERROR"));
	}

	@Test
	public void connectToBabyConnectsTheSocketOnAThread() throws Exception {
		assertTrue(connect().isConnected());
	}

	@Test
	public void abortConnectionCancelsAConnectionUnderWay() throws Exception {
		init();
		// The socket's connect is held, so the abort lands while the connect thread is still
		// inside it.
		shadowOf(socket()).blockConnect();
		call("connectToBaby", strings(BABY));
		// Waiting for this INFO event ensures the thread has reached the held connect before the
		// abort is sent.
		await("INFO  ConnectThread.run() 2");
		call("abortConnection");
		// The abort surfaces as an ERROR whose level begins with the stage-4 text, followed by the
		// stage-5 INFO event.
		assertTrue(await("ERROR").startsWith(" ConnectThread.run() 4"));
		await("INFO  ConnectThread.run() 5");
		assertFalse(dispatched("CONNECTED"));
		assertFalse(socket().isConnected());
	}

	@Test
	public void writeSerialSendsTheBytesToTheDevice() throws Exception {
		BluetoothSocket socket = connect();
		call("writeSerial", byteArray((byte) 1, (byte) 2, (byte) 3));
		byte[] received = new byte[3];
		assertEquals(3, shadowOf(socket).getOutputStreamSink().read(received));
		assertArrayEquals(new byte[] { 1, 2, 3 }, received);
	}

	@Test
	public void readDataReturnsEveryByteSinceTheLastRead() throws Exception {
		BluetoothSocket socket = connect();
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1, 2, 3 });
		// Each await takes a separate DATA_AVAILABLE; the read then returns both writes joined,
		// and a second read returns null because nothing is left unread.
		await("DATA_AVAILABLE");
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 4, 5 });
		await("DATA_AVAILABLE");
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, bytes(call("readData")));
		assertNull(call("readData"));
	}

	@Test
	public void aDroppedLinkStopsTheReaderAndDisconnectBabyCloses() throws Exception {
		BluetoothSocket socket = connect();
		// A disconnect for a different address must leave the reader running, which the next
		// DATA_AVAILABLE shows.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, btAdapter.getRemoteDevice("66:77:88:99:AA:BB"));
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1 });
		await("DATA_AVAILABLE");
		assertFalse(dispatched("DISCONNECTED"));
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, btAdapter.getRemoteDevice(BABY));
		assertEquals(BABY, await("DISCONNECTED"));
		assertEquals("Finishing monitorSPPConnection", await("INFO Finishing"));
		// The reader has finished, yet the socket stays connected until disconnectBaby closes it.
		assertTrue(socket.isConnected());

		call("disconnectBaby");
		assertFalse(socket.isConnected());
	}

	@Test
	public void disposingTheContextDisconnects() throws Exception {
		BluetoothSocket socket = connect();
		// Disposing the context alone must close the socket.
		context.dispose();
		assertFalse(socket.isConnected());
	}

	// The rules and error paths

	@Test
	public void initWithAMalformedUuidStoresNothing() {
		init();
		// A malformed UUID makes the whole call store nothing, so the earlier settings remain.
		call("init", strings("Other", "not-a-uuid", "OTHER"));
		assertEquals("Baby", BluetoothAdapterContext.ACTIONSCRIPT_BABY_FQCN);
		assertEquals("PROMPT", BluetoothAdapterContext.PROMPT_DEVICE_NAME);
	}

	@Test
	public void aDisabledOrMissingAdapterIsReported() throws Exception {
		shadowOf(btAdapter).setEnabled(false);
		init();
		await("BLUETOOTH_DISABLED");
		call("scanForVisibleBabies");
		await("BLUETOOTH_DISABLED");
		assertFalse(btAdapter.isDiscovering());

		// A new context is made so init runs again against an adapter reported as unsupported.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		context = newContext();
		init();
		await("BLUETOOTH_NOT_AVAILABLE");
	}

	@Test
	public void aScanWithoutPermissionsStartsNoDiscovery() {
		call("init", strings("Baby", SPP, "PROMPT"));
		call("scanForVisibleBabies");
		assertFalse(btAdapter.isDiscovering());
	}

	@Test
	public void aMalformedAddressConnectsNothing() {
		init();
		// Cleared so that only events caused by the malformed connect are compared.
		events.clear();
		call("connectToBaby", strings("not-an-address"));
		assertEquals(new ArrayList<String>(), events);
	}

	@Test
	public void writeSerialWhenDisconnectedReportsIt() throws Exception {
		init();
		call("writeSerial", byteArray((byte) 1));
		// Writing with no connection sends this ERROR and then a DISCONNECTED event.
		assertEquals("Attempt to write data when disconnected", await("ERROR"));
		await("DISCONNECTED");
	}

	@Test
	public void aPacketThatDoesNotFitDropsWhatIsUnread() throws Exception {
		BluetoothSocket socket = connect();
		// 1000 bytes are left unread; the following 30-byte packet must not fit behind them, so
		// the unread bytes are dropped and the read returns only the packet.
		shadowOf(socket).getInputStreamFeeder().write(new byte[1000]);
		await("DATA_AVAILABLE");
		byte[] packet = new byte[30];
		Arrays.fill(packet, (byte) 7);
		shadowOf(socket).getInputStreamFeeder().write(packet);
		assertEquals("Clearing 30bytes from buffer", await("ERROR"));
		await("DATA_AVAILABLE");
		assertArrayEquals(packet, bytes(call("readData")));
	}

	@Test
	public void aFailedSocketConnectReportsAnError() throws Exception {
		init();
		call("connectToBaby", strings(BABY));
		BluetoothSocket socket = socket();
		// The exception is set after connectToBaby was called; the expected ERROR level carries
		// its message after the stage-4 text.
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		assertEquals(" ConnectThread.run() 4: refused", await("ERROR"));
		await("INFO  ConnectThread.run() 5");
		assertFalse(dispatched("CONNECTED"));
	}

	@Test
	public void bytesToHexWritesTwoUpperCaseDigitsPerByte() {
		// Worked example: 0 gives "00", 0x0A gives "0A", and (byte) 0xFF, which is -1, gives "FF",
		// so the sign is not carried into the text.
		assertEquals("000AFF", BluetoothAdapterContext.bytesToHex(new byte[] { 0, 0x0A, (byte) 0xFF }));
	}
}
