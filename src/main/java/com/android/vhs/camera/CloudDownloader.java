package com.android.vhs.camera;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CloudDownloader extends CloudCache {

	private static CloudDownloader instance;
	private Context appContext;

	private CloudDownloader(Context appContext) {
		super(appContext);
		this.appContext = appContext;
	}

	/**
	 * Lazily builds the one instance on the application context, with the current notifier swapped
	 * out until initialize() has run.
	 */
	public static CloudDownloader getInstance(Context context) {
		// Creation is unsynchronised, so the first call should come from one thread.
		if (instance == null) {
			// replaceNotifier returns the notifier it replaces; it is put back once the instance
			// is built.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			// Only the application context is kept, so the instance holds no activity.
			instance = new CloudDownloader(context.getApplicationContext());
			instance.initialize();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		
		return instance;
	}

	/**
	 * Points the context field of CloudCache at the application context.
	 */
	private void initialize() {
		this.context = this.appContext;
	}
}
