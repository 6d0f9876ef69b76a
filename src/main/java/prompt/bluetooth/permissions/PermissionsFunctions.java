/*
 * Checks and requests the location and Bluetooth admin permissions the extension needs.
 * CheckBTPermission reports the current grant state at once. RequestBTPermissions only launches
 * PermissionsRequestActivity, whose outcome arrives later as a status event.
 */
package prompt.bluetooth.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Arrays;

public class PermissionsFunctions {

	private static String[] permissions = {
		"android.permission.ACCESS_FINE_LOCATION", 
		"android.permission.BLUETOOTH_ADMIN"};
	
	public static boolean hasRequiredPermissions(Activity act) {
		boolean result = true;
		for (String permission : permissions) {
			// Every permission is checked and logged even after one fails, because permGranted is
			// computed before the AND; granted location with denied admin gives false.
			boolean permGranted = (act.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED);
			Log.d("PROMPTANE", "permission  "+ permission+" = "+permGranted);
			result = result && permGranted;
		}
		return result;
	}
	
	public static class RequestBTPermissions implements FREFunction {
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public final FREObject call(FREContext context, FREObject[] args) {
			FREObject object = null;
			try {
				// Runtime permission requests exist only from API 23, so older systems get false
				// and no activity is started.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					final Activity act = context.getActivity();
					// Zero animations on both sides of startActivity make the request activity
					// appear without a transition.
					act.overridePendingTransition(0, 0);
					Log.d("PROMPTANE", "Start PermissionsRequestActivity for: "+Arrays.toString(PermissionsFunctions.permissions));
					Intent intent = new Intent(act, PermissionsRequestActivity.class);
					Log.d("PROMPTANE", "Created intent");
					intent.putExtra("permissions", PermissionsFunctions.permissions);
					Log.d("PROMPTANE", "Put perms as extra");
					act.startActivity(intent);
					Log.d("PROMPTANE", "Started activity");
					act.overridePendingTransition(0, 0);
					Log.d("PROMPTANE", "Overrode pending transition");
					// True only means the request was started, not that anything was granted.
					object = FREObject.newObject(true);
				}
				else {
					object = FREObject.newObject(false);
				}
				
			} catch (Exception e) {
				Log.d("PROMPTANE", "Request perms went wrong: "+e.toString());
				e.printStackTrace();
			}
			return object;
		}
	}
	
	public static class CheckBTPermission implements FREFunction {
		@Override
		public final FREObject call(FREContext context, FREObject[] args) {
			FREObject object = null;
			try {
				Activity activity = context.getActivity();
				// Null is returned if getting the activity or creating the object throws.
				object = FREObject.newObject(hasRequiredPermissions(activity));
			} catch (Exception e) {
				
			}
			return object;
		}
	}
}
