/*
 * Builds an intent aimed at DeviceService_; submit sets the action that this service's
 * onHandleIntent acts on.
 */
package com.android.vhs.api;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public class DeviceServiceBuilder extends ServiceIntentBuilder<DeviceServiceBuilder> {

    public DeviceServiceBuilder(Context context) {
        super(context, DeviceService_.class);
    }

    public DeviceServiceBuilder submit() {
        action("submit");
        return this;
    }

}
