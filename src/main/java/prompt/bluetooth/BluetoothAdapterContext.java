/*
 * Connects an AIR native extension to Android classic Bluetooth. The context scans for bonded
 * devices whose name starts with a configured prefix, opens an RFCOMM socket on a background
 * thread, and collects the bytes it receives in a shared buffer. A connection always runs in this
 * order: connectToBaby resets any old link, ConnectThread connects and opens the streams, then
 * monitorSPPConnection polls the input stream and hands each chunk to writeData. readData drains
 * that buffer when the runtime asks for it. writeData and readData are synchronized on the
 * context, so the monitor thread and callers never interleave their buffer changes. Results and
 * failures go to the runtime as status events named after a StatusCode. The volatile killed flag
 * stops the polling loop.
 */
package prompt.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import prompt.bluetooth.adapter.AbortConnection;
import prompt.bluetooth.adapter.BluetoothSerialRequest;
import prompt.bluetooth.adapter.ConnectToBaby;
import prompt.bluetooth.adapter.DisconnectBaby;
import prompt.bluetooth.adapter.GetBaby;
import prompt.bluetooth.adapter.GetPairedBabies;
import prompt.bluetooth.adapter.Init;
import prompt.bluetooth.adapter.ReadData;
import prompt.bluetooth.adapter.ScanForVisibleBabies;
import prompt.bluetooth.adapter.StatusCode;
import prompt.bluetooth.permissions.PermissionsFunctions;

public class BluetoothAdapterContext extends FREContext {
	/**
	 * These three fields are static, so every context instance shares them. Each init call
	 * overwrites all three.
	 */
	public static UUID BABY_SERVICE_UUID;
	public static String PROMPT_DEVICE_NAME;
	public static String ACTIONSCRIPT_BABY_FQCN;
	/**
	 * Null until init runs, and still null after init on a device with no Bluetooth adapter.
	 */
	private BluetoothAdapter btAdapter;
	/**
	 * ConnectThread writes the socket and both streams. Calling threads read and close them.
	 * resetConnection nulls all three.
	 */
	private BluetoothSocket btSocket;
	private InputStream serialIn;
	private OutputStream serialOut;
	/**
	 * Volatile so the monitor thread sees a stop request set on another thread.
	 * monitorSPPConnection clears it. resetConnection, the ACL-disconnect branch of the receiver
	 * and any read failure set it.
	 */
	volatile boolean killed;
	/**
	 * Holds received bytes that have not been read yet, and stays in write mode between calls:
	 * writeData appends, and readData flips, copies out and clears.
	 */
	private ByteBuffer readBuf;
	private ConnectThread connectThread;
	private Thread sppMonitorThread;
	static final int PERMISSIONS_REQUEST_BLUETOOTH = 0x5A57;

	@Override
	public Map<String, FREFunction> getFunctions() {
		// The keys are the function names the runtime calls. If a constructor throws partway, the
		// map returned holds only the entries put before the failure.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		try {
			Log.d(Prompt2Extension.TAG, "Registering functions b");
			functionMap.put("init", new Init());
			functionMap.put("checkBTPermission", new PermissionsFunctions.CheckBTPermission());
			functionMap.put("requestBTPermission", new PermissionsFunctions.RequestBTPermissions());
			functionMap.put("getPairedBabies", new GetPairedBabies());
			functionMap.put("getBaby", new GetBaby());
			functionMap.put("scanForVisibleBabies", new ScanForVisibleBabies());
			functionMap.put("connectToBaby", new ConnectToBaby());
			functionMap.put("abortConnection", new AbortConnection());
			functionMap.put("disconnectBaby", new DisconnectBaby());
			functionMap.put("readData", new ReadData());
			functionMap.put("writeSerial", new BluetoothSerialRequest());

		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, e.getMessage());
		}
		return functionMap;
	}

	/**
	 * Sends the enum's name as the event code. Any exception from the runtime dispatch is
	 * swallowed, so status reporting never throws to callers despite the throws clause.
	 */
	public void dispatchStatusEventAsync(StatusCode code, String level) throws IllegalArgumentException, IllegalStateException {
		try {
			dispatchStatusEventAsync(code.name(), level);
		} catch (Exception E) {
		}
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return btAdapter;
	}

	/**
	 * Each call overwrites the shared statics and closes any open connection. The adapter and
	 * readBuf are only created on the first call, so a later init keeps any bytes already buffered.
	 */
	public void init(String babyFQCN, UUID classicServiceUUID, String deviceName) {
		try {
			ACTIONSCRIPT_BABY_FQCN = babyFQCN;
			BABY_SERVICE_UUID = classicServiceUUID;
			PROMPT_DEVICE_NAME = deviceName;
			// Closing the streams and socket and setting killed stops a live monitor loop before
			// the new settings take effect.
			resetConnection();
			Log.w(Prompt2Extension.TAG, "Initialising context");
			if (btAdapter == null) {
				// Get the BluetoothAdapter
				btAdapter = BluetoothAdapter.getDefaultAdapter();

				Log.d(Prompt2Extension.TAG, "init()");
				readBuf = ByteBuffer.allocate(READ_BUF_SZ);
				if (btAdapter != null) {
					if (!btAdapter.isEnabled()) {
						this.dispatchStatusEventAsync(StatusCode.BLUETOOTH_DISABLED, "");
					}
				} else {
					this.dispatchStatusEventAsync(StatusCode.BLUETOOTH_NOT_AVAILABLE, "");
				}
			}
			Log.d(Prompt2Extension.TAG, String.format("SDK version %s vs M %s", Build.VERSION.SDK_INT, Build.VERSION_CODES.M));
			// Before Android M there are no runtime permissions, so receivers are registered at
			// once. From M on, registration waits for the permissions. doScan registers them again
			// when a scan starts.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Log.d(Prompt2Extension.TAG, "Old android - registering for BT events");
				registerForBTEvents();
			} else {
				if (PermissionsFunctions.hasRequiredPermissions(this.getActivity())) {
					// We have permission, we can see the bonded devices.
					Log.d(Prompt2Extension.TAG, "Perms ok - registering for BT events");
					registerForBTEvents();
				} else {
					Log.d(Prompt2Extension.TAG, "Insufficient permissions - can't register for BT events yet");
				}
			}

		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, e.getMessage());
		}
	}

	/**
	 * Called from init and from every doScan. An earlier registration is dropped first, so the
	 * receiver holds each filter once. Each filter is registered separately so that one receiver
	 * gets all three actions.
	 */
	private void registerForBTEvents() {
		// Register the BroadcastReceiver for Bluetooth events
		Log.d(Prompt2Extension.TAG, "Registering for BT events");
		unregisterForBTEvents();
		Activity activity = getActivity();
		activity.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		activity.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		activity.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}

	/**
	 * Unregistering a receiver that was never registered, or without an activity, throws; that is
	 * ignored.
	 */
	private void unregisterForBTEvents() {
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Connects off the calling thread, then opens the streams and starts the monitor. A fixed
	 * one-second pause comes before the connect and another before the streams are opened.
	 * Interruptions during those pauses are ignored.
	 */
	private class ConnectThread extends Thread {
		private BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			dispatchStatusEventAsync(StatusCode.INFO, "Creating ConnectThread");
			BluetoothSocket tmp = null;
			mmDevice = device;
			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				// If this throws, mmSocket is left null. run() then hits a NullPointerException,
				// which the generic catch only reports as INFO before carrying on.
				tmp = mmDevice.createRfcommSocketToServiceRecord(BABY_SERVICE_UUID);
			} catch (IOException e) {
				dispatchStatusEventAsync(StatusCode.ERROR, "Failed to create RF comm socket");
			}
			// The socket is put into btSocket already in the constructor, so cancel and
			// resetConnection can close it while connect() is still blocking.
			btSocket = tmp;
			mmSocket = tmp;
			dispatchStatusEventAsync(StatusCode.INFO, "Created ConnectThread");
		}

		public void run() {
			// Cancel discovery because it will slow down the connection
			btAdapter.cancelDiscovery();
			try {
				dispatchStatusEventAsync(StatusCode.INFO, "Start wait before connect");
				Thread.sleep(1000);
				dispatchStatusEventAsync(StatusCode.INFO, "Finished wait");
			} catch (Exception e) {
			}
			dispatchStatusEventAsync(StatusCode.INFO, " ConnectThread.run() 1: " + (btSocket == null));
			try {
				dispatchStatusEventAsync(StatusCode.INFO, " ConnectThread.run() 2");
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				// The thread's own socket: cancel() or a new connect may null or replace btSocket.
				mmSocket.connect();
				dispatchStatusEventAsync(StatusCode.INFO, " ConnectThread.run() 3");
			} catch (IOException connectException) {
				try {
					dispatchStatusEventAsync(StatusCode.ERROR, " ConnectThread.run() 4: " + connectException.getMessage());
					// Unable to connect; close the socket and get out
					mmSocket.close();
					dispatchStatusEventAsync(StatusCode.INFO, " ConnectThread.run() 5");
				} catch (IOException closeException) {
				}
				// After a failed connect the ERROR event above reports the failure.
				return;
			} catch (Exception e) {
				dispatchStatusEventAsync(StatusCode.INFO, " Unexpected exception: " + e.toString());
			}

			// Do work to manage the connection (in a separate thread)
			dispatchStatusEventAsync(StatusCode.INFO, "ANE ConnectThread connected");
			try {
				dispatchStatusEventAsync(StatusCode.INFO, "Start wait before open stream");
				Thread.sleep(1000);
				dispatchStatusEventAsync(StatusCode.INFO, "Finished wait");
			} catch (Exception e) {
			}
			dispatchStatusEventAsync(StatusCode.INFO, " ConnectThread.run() 6");
			try {
				// The streams come from btSocket, not mmSocket. If cancel or a reset has nulled
				// btSocket in the meantime, this throws, and run reports ERROR and returns without
				// starting the monitor.
				serialIn = btSocket.getInputStream();
				serialOut = btSocket.getOutputStream();
			} catch (Exception e) {
				dispatchStatusEventAsync(StatusCode.ERROR, "Failed to open streams: " + e.toString());
				return;
			}
			dispatchStatusEventAsync(StatusCode.INFO, " ConnectThread.run() 7");
			// The monitor starts before CONNECTED is sent, so it may already be buffering bytes by
			// the time the runtime hears about the link.
			monitorSPPConnection();
			dispatchStatusEventAsync(StatusCode.CONNECTED, this.mmDevice.getAddress());
		}

		/**
		 * Will cancel an in-progress connection, and close the socket
		 */
		public void cancel() {
			// Closing a BluetoothSocket makes a blocked connect() on it throw IOException, so run
			// takes its failure path and returns.
			try {
				if (btSocket != null) {
					dispatchStatusEventAsync(StatusCode.INFO, "Closing socket: " + btSocket.isConnected());
					btSocket.close();
					btSocket = null;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Tears down any existing connection first, then connects on a new thread. The outcome arrives
	 * later as a CONNECTED event or as an ERROR event.
	 */
	public void connectToBaby(String hardwareAddress)
	{
		try {
			this.resetConnection();
			dispatchStatusEventAsync(StatusCode.INFO, " connectToBaby 1");
			// An address that is not a valid hardware address makes getRemoteDevice throw. The
			// catch below reports that with a full stack trace.
			BluetoothDevice dev = btAdapter.getRemoteDevice(hardwareAddress);
			dispatchStatusEventAsync(StatusCode.INFO, " connectToBaby 2");
			// resetConnection has already closed and nulled btSocket, so cancel only acts if
			// another thread set it since. The old thread object is replaced, not joined.
			if (connectThread != null) {
				dispatchStatusEventAsync(StatusCode.INFO, " connectToBaby 3");
				connectThread.cancel();
				dispatchStatusEventAsync(StatusCode.INFO, " connectToBaby 4");
			}
			connectThread = new ConnectThread(dev);
			dispatchStatusEventAsync(StatusCode.INFO, " connectToBaby 5");
			connectThread.start();
			dispatchStatusEventAsync(StatusCode.INFO, " connectToBaby 6");
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			dispatchStatusEventAsync(StatusCode.ERROR, "Exception during connectToBaby: " + sw.toString());
		}
	}

	/**
	 * Safe to call repeatedly: each resource is closed only when non-null and then nulled. A
	 * failed close is reported but the rest still run. It sets killed but does not stop or wait
	 * for ConnectThread.
	 */
	private void resetConnection() {

		dispatchStatusEventAsync(StatusCode.INFO, "resetConnection 1c");
		killed = true;
		try {
			if (serialIn != null) {
				try {
					serialIn.close();
				} catch (Exception e) {
					dispatchStatusEventAsync(StatusCode.ERROR, "resetConnection e1" + e.getMessage());
				}
				serialIn = null;
			}
			if (serialOut != null) {
				try {
					serialOut.close();
				} catch (Exception e) {
					dispatchStatusEventAsync(StatusCode.ERROR, "resetConnection e2" + e.getMessage());
				}
				serialOut = null;
			}
			if (btSocket != null) {
				try {
					btSocket.close();
				} catch (Exception e) {
					dispatchStatusEventAsync(StatusCode.ERROR, "resetConnection e3" + e.getMessage());
				}
				btSocket = null;
			}
			dispatchStatusEventAsync(StatusCode.INFO, "resetConnection success");
		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, "resetConnection e4");
		}
	}

	/**
	 * Closes only the socket. The streams, killed and connectThread are left unchanged.
	 */
	public void abortConnection() {
		try {
			if (connectThread != null) {
				connectThread.cancel();
				dispatchStatusEventAsync(StatusCode.INFO, "Aborted connection");
			}
		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, "abortConnection exception:" + e.getMessage());
		}
	}

	/**
	 * dispose also uses this. All teardown happens in resetConnection, wrapped in INFO events.
	 */
	public void disconnectBaby() {
		try {
			dispatchStatusEventAsync(StatusCode.INFO, "disconnectBaby 1");
			String addr = "";
			if ((btSocket != null) && (btSocket.getRemoteDevice() != null)) {
				addr = btSocket.getRemoteDevice().getAddress();
			}
			dispatchStatusEventAsync(StatusCode.INFO, "disconnectBaby 2");
			resetConnection();
			dispatchStatusEventAsync(StatusCode.INFO, "disconnectBaby 3");
		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, "disconnectBaby exception:" + e.getMessage());
		}
	}

	/**
	 * Capacity of readBuf, so at most this many unread bytes are kept.
	 */
	private static final int READ_BUF_SZ = 1024;

	/**
	 * Returns null when nothing is buffered or on any error. Example: after writeData puts 5
	 * bytes, the position is 5. flip sets the limit to 5, a 5-byte FREByteArray is filled, and
	 * clear resets the buffer to position 0 and limit 1024.
	 */
	public  synchronized FREObject readData() {
		FREByteArray fba = null;
		ByteBuffer buf = null;
		int i;
		try {
			readBuf.flip();
			i = readBuf.limit();
			if (i > 0) {
				fba = FREByteArray.newByteArray();
				fba.setProperty(
						"length", // property name
						FREObject.newObject(i) // property value
				);
				// The FRE API requires acquire before getBytes, and release before the byte array
				// is used again by the runtime.
				fba.acquire();
				buf = fba.getBytes();
				buf.put(readBuf);
				fba.release();
			}
			readBuf.clear();
		} catch (BufferOverflowException boe) {
			Log.d(Prompt2Extension.TAG, "Overflow: " + readBuf.toString() + " " + buf.toString());
			dispatchStatusEventAsync(StatusCode.ERROR, boe.getMessage());
			// On overflow the buffered bytes are discarded and null is returned.
			readBuf = ByteBuffer.allocate(READ_BUF_SZ);
			fba = null;
			readBuf.clear();
		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, e.getMessage());
		}
		return fba;
	}

	/**
	 * Runs on the monitor thread. If a chunk does not fit, every unread byte is dropped first.
	 * Example: with 1000 bytes buffered, a 30-byte chunk finds 24 remaining, so the buffer is
	 * cleared and only those 30 bytes remain. A chunk over 1024 bytes still overflows after
	 * clearing and is dropped.
	 */
	private synchronized void writeData(byte[] value) {
		try {
			if (readBuf.remaining() < value.length) {
				dispatchStatusEventAsync(StatusCode.ERROR, "Clearing " + value.length + "bytes from buffer");
				readBuf.clear();
			}
			readBuf.put(value);
			// One DATA_AVAILABLE event is sent per chunk, so the runtime may get several before it
			// calls readData.
			dispatchStatusEventAsync(StatusCode.DATA_AVAILABLE, "");
		} catch (BufferOverflowException boe) {
			dispatchStatusEventAsync(StatusCode.ERROR, "Buffer overflow: " + boe.getMessage());
			readBuf.clear();
		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, e.getMessage());
		}
	}

	/**
	 * Polls available() in a loop until killed is set or the thread is interrupted. A read error
	 * or any other exception sets killed and sends DISCONNECTED.
	 */
	private void monitorSPPConnection() {
		// Cleared here because resetConnection set it earlier. Otherwise the new loop would exit
		// at once.
		killed = false;
		try {
			sppMonitorThread = new Thread(new Runnable() {
				public void run() {
					try {
						dispatchStatusEventAsync(StatusCode.INFO, "Starting monitorSPPConnection");
						while (!Thread.currentThread().isInterrupted() && !killed) {
							try {
								// If resetConnection has nulled serialIn, this throws
								// NullPointerException. The generic catch turns that into killed
								// plus DISCONNECTED.
								int i = serialIn.available();
								if (i > 0) {
									byte[] packetBytes = new byte[i];
									// read may return fewer than i bytes, so only those it filled
									// are passed on.
									int n = serialIn.read(packetBytes);
									writeData(Arrays.copyOf(packetBytes, n));
								}
							} catch (IOException e) {
								killed = true;
								dispatchStatusEventAsync(StatusCode.ERROR, "IOException: " + e.getMessage());
								dispatchStatusEventAsync(StatusCode.DISCONNECTED, "");

							} catch (Exception e) {
								dispatchStatusEventAsync(StatusCode.ERROR, "EXCEPTION during monitorSPPConnection: " + e.getMessage());
								killed = true;
								dispatchStatusEventAsync(StatusCode.DISCONNECTED, "");
							}
						}
					} catch (Exception ex) {
						dispatchStatusEventAsync(StatusCode.ERROR, "EXCEPTION in outer loop of run: " + ex.getMessage());
						dispatchStatusEventAsync(StatusCode.DISCONNECTED, "");
					}
					dispatchStatusEventAsync(StatusCode.INFO, "Finishing monitorSPPConnection");
				}
			});
			sppMonitorThread.start();
		} catch (Exception ex) {
			dispatchStatusEventAsync(StatusCode.ERROR, ex.getMessage());
		}
	}

	/**
	 * One receiver handles all three actions. Because it is registered without a handler,
	 * onReceive runs on the main thread.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// DISCOVERY_FINISHED carries no device extra, so btDevice is null there; that
				// branch does not use it.
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					String devName = btDevice.getName();
					// Only devices that are already bonded and whose name starts with the
					// configured prefix are reported. A device with no name is not.
					if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED && devName != null && devName.startsWith(PROMPT_DEVICE_NAME)) {
						Log.d(Prompt2Extension.TAG, StatusCode.BABY_FOUND.name() + ": " + btDevice.getAddress() + " " + devName);
						dispatchStatusEventAsync(StatusCode.BABY_FOUND, btDevice.getAddress());
					}
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && connectThread != null && connectThread.mmDevice.equals(btDevice)) {
					dispatchStatusEventAsync(StatusCode.INFO, "Baby disconnected");
					// A dropped link from the baby ends the monitor loop. The streams and socket
					// stay open until resetConnection runs.
					killed = true;
					dispatchStatusEventAsync(StatusCode.DISCONNECTED, btDevice.getAddress());
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					Log.d(Prompt2Extension.TAG, StatusCode.DISCOVERY_FINISHED.name());
					dispatchStatusEventAsync(StatusCode.DISCOVERY_FINISHED, "");
				}
			} catch (Exception e) {
				dispatchStatusEventAsync(StatusCode.ERROR, "EXCEPTION during onReceive");
			}
		}
	};

	/**
	 * Results arrive as BABY_FOUND events followed by DISCOVERY_FINISHED. On M and later without
	 * permissions, nothing is dispatched; the case is only logged.
	 */
	public void scanForVisibleBondedBabies() {
		Log.d(Prompt2Extension.TAG, "scanForVisibleBondedBabies");
		if (btAdapter != null && btAdapter.isEnabled()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				doScan();
			} else if (!PermissionsFunctions.hasRequiredPermissions(this.getActivity())) {
				Log.d(Prompt2Extension.TAG, "scanForVisibleBondedBabies does not have permission!");
			} else {
				Log.d(Prompt2Extension.TAG, "scanForVisibleBondedBabies has all required permissions, so doing scan");
				doScan();
			}
		} else {
			dispatchStatusEventAsync(StatusCode.BLUETOOTH_DISABLED, "");
		}
	}

	private void doScan() {
		dispatchStatusEventAsync(StatusCode.INFO, "Starting scan");
		registerForBTEvents();
		// Cancelling first makes a discovery that is already running start over.
		btAdapter.cancelDiscovery();
		btAdapter.startDiscovery();
	}

	/**
	 * Writes on the calling thread and is not synchronized with resetConnection or ConnectThread.
	 */
	public void writeSerialCommand(byte[] data) {
		try {
			// After connect() succeeds but before the streams are opened, the socket is connected
			// but serialOut is null. In that window the bytes are only reported as hex in an INFO
			// event.
			if (btSocket != null && btSocket.isConnected()) {
				if (serialOut != null) {
					serialOut.write(data);
				} else {
					dispatchStatusEventAsync(StatusCode.INFO, "Attempt to write before stream exists: " + bytesToHex(data));
				}
			} else {
				dispatchStatusEventAsync(StatusCode.ERROR, "Attempt to write data when disconnected");
				dispatchStatusEventAsync(StatusCode.DISCONNECTED, "");
			}
		} catch (IOException e) {
			dispatchStatusEventAsync(StatusCode.ERROR, "writeSerialCommand IOException:" + e.getMessage());
		} catch (Exception e) {
			dispatchStatusEventAsync(StatusCode.ERROR, "EXCEPTION during writeSerialCommand:" + e.toString());
		}
	}

	@Override
	public void dispose() {
		dispatchStatusEventAsync(StatusCode.INFO, "dispose()");
		disconnectBaby();
		unregisterForBTEvents();
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first: 0x3C gives "3C", and -1 gives
	 * "FF" after masking to 0xFF.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v = 0;
		for (int j = 0; j < bytes.length; j++) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
