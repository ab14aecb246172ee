/*
 * Wraps the private "UpdatePrefs" SharedPreferences file. Its lastUpdateTime long is read as 0
 * when absent, through the AndroidAnnotations field helper.
 */
package com.android.vhs.prefs;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class AlertTimestampStore extends SharedPreferencesHelper {

	public AlertTimestampStore(Context context) {
		super(context.getSharedPreferences("UpdatePrefs",
				Context.MODE_PRIVATE));
	}

	public LongPrefField getLastUpdateTime() {
		return longField("lastUpdateTime", 0l);
	}

}
