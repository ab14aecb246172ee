/*
 * Lazily creates one process-wide ApiClient bound to the application context and initializes it on
 * first use.
 */
package com.android.vhs.api;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SharedApiClient extends ApiClient {

    private static SharedApiClient instance;
    private Context appContext;

    private SharedApiClient(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The AndroidAnnotations view notifier is cleared during construction and restored afterwards.
     * Later calls return the same instance whatever context is passed.
     */
    public static SharedApiClient getInstance(Context context) {
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SharedApiClient(context.getApplicationContext());
            instance.initInstance();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initInstance() {
        // context must be set before initUserAgent, which reads resources and package info through
        // it.
        context = appContext;
        initUserAgent();
    }
}
