/*
 * Shows the system permission dialog for the array passed in the permissions extra, then closes
 * itself and reports each grant as a status event with code REQUEST_PERMISSIONS_RESULT.
 */
package prompt.bluetooth.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import prompt.bluetooth.Prompt2Extension;

@TargetApi(Build.VERSION_CODES.M)
final public class PermissionsRequestActivity extends Activity {
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions(getIntent().getExtras().getStringArray("permissions"), Process.myUid());
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Log.d("PROMPTANE", "Reached onRequestPermissionsResult");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String results = "";
		int i = permissions.length;
		// Walks the arrays backwards, so permissions A granted and B denied give "B 0 A 1" once
		// the trailing space is cut.
		while (i-- > 0) {
			results += permissions[i]+" "+(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "1" : "0")+" ";
		}
		// An empty result, as when the request is interrupted, skips the trim, which would
		// otherwise throw.
		if ( results.length() > 0 )
			results = results.substring(0, results.length()-1);
		Log.d("PROMPTANE", "REQUEST_PERMISSIONS_RESULT: "+results+";");
		finish();
		overridePendingTransition(0, 0);
		Prompt2Extension.extensionContext.dispatchStatusEventAsync("REQUEST_PERMISSIONS_RESULT", results);
	}
	
}
