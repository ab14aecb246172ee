package com.android.vhs.api;

import android.content.Context;

/**
 * Builds intents for DeviceService_; each action name must match one checked in its
 * onHandleIntent.
 */
public class DeviceServiceBuilder extends c.a.a.a.d {

    public DeviceServiceBuilder(Context context) {
        super(context, DeviceService_.class);
    }

    public DeviceServiceBuilder submit() {
        // Must match the "submit" string checked in DeviceService_.onHandleIntent.
        a("submit");
        return this;
    }

}
