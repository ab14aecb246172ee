/*
 * IntentService base whose request forwards to an ApiClient; subclasses must assign apiClient
 * before handling any intent, because it starts as null.
 */
package com.android.vhs.api;

import android.app.IntentService;
import android.content.Intent;

public abstract class BaseApiService extends IntentService {

    ApiClient apiClient;

    public BaseApiService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    protected String request(ApiRequest request) throws ApiException {
        return apiClient.request(request);
    }
}
