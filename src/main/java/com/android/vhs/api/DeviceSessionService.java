/*
 * Reports the device description to the session endpoint and applies the reply. A nonzero link
 * field enables the shots button in preferences, and a local broadcast then announces the update.
 * An alert object, if present, is rebroadcast inside the app at most once per six-hour window. API
 * failures are logged and dropped.
 */
package com.android.vhs.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.vhs.prefs.AlertTimestampStore;
import com.android.vhs.prefs.PreferencesStore;
import com.android.vhs.util.CameraHolder;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

public class DeviceSessionService extends BaseApiService {

    private static final String TAG = DeviceSessionService.class.getSimpleName();

    /**
     * Six hours, which is 21600000 ms.
     */
    private static final long ALERT_INTERVAL = TimeUnit.HOURS.toMillis(6);

    PreferencesStore prefs;
    AlertTimestampStore alertTimestamps;

    public DeviceSessionService() {
        super(TAG);
    }

    private void showAlertIfDue(JsonObject alert) throws ApiException {
        final long timestamp = alertTimestamps.getLastUpdateTime().get();
        final long now = System.currentTimeMillis();
        // The comparison is strict: with the last alert at time T, an alert arriving exactly six
        // hours later is skipped, and one arriving a millisecond after that is shown. The
        // timestamp is stored only after the broadcast.
        if (now > timestamp + ALERT_INTERVAL) {
            this.showAlert(alert);
            alertTimestamps.getLastUpdateTime().put(now);
        }
    }

    /**
     * Maps the server's fields to extras: actionTitle goes to positiveButton, cancelTitle to
     * negativeButton and linkURL to link; absent fields become null extras.
     */
    private void showAlert(JsonObject alert) throws ApiException {
        Log.d(TAG, "received an alert " + alert);
        final Intent intent = new Intent("com.android.vhs.api.DeviceService.ACTION_ALERT_RECEIVED");
        intent.putExtra("title", ApiResponse.getString(alert, "title"));
        intent.putExtra("message", ApiResponse.getString(alert, "message"));
        intent.putExtra("positiveButton", ApiResponse.getString(alert, "actionTitle"));
        intent.putExtra("negativeButton", ApiResponse.getString(alert, "cancelTitle"));
        intent.putExtra("link", ApiResponse.getString(alert, "linkURL"));
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    public void submitDevice() {
        Log.d(TAG, "submit device");
        try {
            final ApiRequest request = new ApiRequest("vhs/device/session");
            request.addParam("device", CameraHolder.getInstance(this).getDeviceDescription());
            final String response = request(request);
            Log.d(TAG, TAG + " submit device response " + response);
            ApiResponse json = new ApiResponse(response);
            // A missing link field, or a root that is not an object, reads as 0 and disables the
            // button.
            final boolean shotsButtonEnabled = ApiResponse.getInt(json.getRootObject(), "link") != 0;
            prefs.edit().getShotsButtonEnabled().put(shotsButtonEnabled).apply();
            LocalBroadcastManager.getInstance(this.getApplicationContext())
                    .sendBroadcast(new Intent("com.android.vhs.api.DeviceService.ACTION_PREFS_UPDATE_FINISHED"));
            final JsonObject alert = ApiResponse.getObject(json.getRootObject(), "alert");
            if (alert != null) {
                showAlertIfDue(alert);
            }
        } catch (ApiException e) {
            // A failure before the preference write leaves the preference unchanged and sends no
            // broadcast.
            Log.e(TAG, "submit request failed", e);
        }
    }

}
