package prompt.bluetooth.adapter;

/**
 * Status codes sent to ActionScript with dispatchStatusEventAsync; the names, not ordinals, must
 * match the listener side.
 */
public enum StatusCode
{
	ERROR, //an error occured
	INFO, // some information, look in the status-message
	
	BLUETOOTH_NOT_AVAILABLE, //the device doesn't have bluetooth capabilities
	BLUETOOTH_DISABLED, //bluetooth on the device is disabled.
	
	BABY_FOUND, //a baby was found
	DISCOVERY_FINISHED, // The scanning-process is finished
	CONNECTED, //connected to a baby
	DISCONNECTED, //the connection to the connected baby was lost
	DATA_AVAILABLE, //there is data to receive from the baby
	REQUEST_PERMISSIONS_RESULT,
}
