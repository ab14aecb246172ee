package com.android.vhs.prefs;

import android.content.Context;

import lib.support.common.prefs.BasePreferences;
import lib.support.common.prefs.LongPreference;

public final class AlertTimestampStore extends BasePreferences {

	public AlertTimestampStore(Context context) {
		super(context.getSharedPreferences("UpdatePrefs",
				Context.MODE_PRIVATE));
	}

	public LongPreference getLastUpdateTime() {
		// Reads 0 until a time has been stored in "UpdatePrefs".
		return longPreference("lastUpdateTime", 0l);
	}

}
