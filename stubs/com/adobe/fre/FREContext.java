// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here. The host that
// plays the runtime hands in the activity and takes the status events through the two setters.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {

	private volatile Activity activity;
	private volatile BiConsumer<String, String> statusEventHandler;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** Host side: the activity that AIR runs in. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Host side: receives each status event as (code, level), on the thread that sent it. */
	public void setStatusEventHandler(BiConsumer<String, String> statusEventHandler) {
		this.statusEventHandler = statusEventHandler;
	}

	/**
	 * Delivers at once on the caller's thread; AIR dispatches asynchronously.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		BiConsumer<String, String> handler = statusEventHandler;
		if (handler != null) {
			handler.accept(code, level);
		}
	}
}
