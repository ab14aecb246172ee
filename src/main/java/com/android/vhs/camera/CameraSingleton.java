package com.android.vhs.camera;

import android.content.Context;

import lib.support.common.scope.Scope;

public final class CameraSingleton extends CloudCache {

	private static CameraSingleton instance;
	private Context appContext;

	private CameraSingleton(Context appContext) {
		super(appContext);
		this.appContext = appContext;
	}

	/**
	 * Lazily builds the one instance on the application context, with the current Scope swapped
	 * out until initialize() has run.
	 */
	public static CameraSingleton getInstance(Context context) {
		if (instance == null) {
			Scope token = Scope.swap(null);
			instance = new CameraSingleton(context.getApplicationContext());
			instance.initialize();
			Scope.swap(token);
		}
		
		return instance;
	}

	private void initialize() {
		this.context = this.appContext;
	}
}
