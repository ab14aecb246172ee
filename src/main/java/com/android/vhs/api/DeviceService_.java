/*
 * Concrete device service: on creation it puts its two stores and the shared ApiClient into the
 * inherited fields, and for each intent with the submit action it runs submitDevice.
 */
package com.android.vhs.api;

import android.content.Context;
import android.content.Intent;

import com.android.vhs.prefs.AlertTimestampStore;
import com.android.vhs.prefs.PreferencesStore;

public final class DeviceService_
    extends DeviceSessionService {

    public static DeviceServiceBuilder newBuilder(Context context) {
        return new DeviceServiceBuilder(context);
    }

    private void initComponents() {
        alertTimestamps = new AlertTimestampStore(this);
        prefs = new PreferencesStore(this);
        apiClient = SharedApiClient.getInstance(this);
    }

    @Override
    public void onCreate() {
        // The fields are set before super.onCreate, so they are in place before any intent is
        // handled.
        initComponents();
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The inherited handler does nothing, and any action other than submit is ignored.
        super.onHandleIntent(intent);
        final String action = intent.getAction();
        if ("submit".equals(action)) {
            super.submitDevice();
        }
    }

}
