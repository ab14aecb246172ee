/*
 * Sends form-encoded POST requests over HTTPS to one fixed API host and returns the response body
 * as text. initUserAgent must run first, because it builds the socket factory from a bundled BKS
 * keystore and sets the app version and user agent that executeRequest reads. request adds locale
 * parameters and passes the request to executeRequest. executeRequest merges appVersion, osVersion
 * and the request's params into a JsonObject, logs it through logRequest, and flattens it into
 * URL-encoded key=value pairs. It then reads back a gzip-compressed body, and every failure
 * surfaces as ApiException.
 */
package com.android.vhs.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.shadiosta.vhsEditor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();

    /**
     * Keys whose values logRequest replaces with asterisks; the set is unmodifiable, so it cannot
     * grow at runtime.
     */
    private static final Set SENSITIVE_KEYS;

    static  {
        SENSITIVE_KEYS = Collections.unmodifiableSet(new HashSet());
    }

    /**
     * Must be set before initUserAgent, which reads the keystore resource and package info through
     * it.
     */
    Context context;

    private String appVersion;

    private String userAgent;

    /**
     * One instance is shared by every connection this client opens.
     */
    final static HostnameVerifier HOSTNAME_VERIFIER = new PinnedHostnameVerifier();

    private SSLSocketFactory sslSocketFactory;

    /**
     * Builds one debug line: the function and URL, then each JSON entry as key = value using
     * JsonElement.toString, so string values appear with their quotes.
     */
    private void logRequest(String apiFunction, JsonObject request, String connectUrl) {
        StringBuilder requestSb = new StringBuilder();
        requestSb.append("apiFunction = ").append(apiFunction);
        requestSb.append("  connectUrl = ").append(connectUrl);
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            if (SENSITIVE_KEYS.contains(key)) {
                value = "********";
            }
            requestSb.append(", ").append(key).append(" = ").append(value);
        }
        Log.d(TAG, "callServer(): " + requestSb.toString());
    }

    /**
     * Loads the BKS keystore from the raw resource and wraps it in a PinnedSocketFactory; any
     * failure, such as a wrong password or a missing resource, becomes an unchecked
     * RuntimeException.
     */
    private SSLSocketFactory buildSslSocketFactory() {
        SSLSocketFactory factory;
        char [] password = "KEYSTORE_PASSWORD".toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance( "BKS");
            InputStream inputStream = context.getResources().openRawResource(R.raw.mystore);
            try {
                keyStore.load(inputStream, password);
            } finally {
                // Closing in finally releases the resource stream even when load throws.
                inputStream.close();
            }
            factory = new PinnedSocketFactory(this, keyStore);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return factory;
    }

    /**
     * Adds lang and locale from the default Locale, replacing any values the caller set, and the
     * passed request keeps them afterwards; for en_US this gives lang=en and locale=en_US.
     */
    public String request(ApiRequest request) throws ApiException {
        request.addParam("lang",  Locale.getDefault().getLanguage());
        request.addParam("locale",  Locale.getDefault().toString());
        return executeRequest(request);
    }

    void initUserAgent() {
        sslSocketFactory = buildSslSocketFactory();

        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }

        // Pads two-part version names to three parts: 1.4 becomes 1.4.0, while 1.4.2 is left
        // unchanged.
        if (TextUtils.split(version, "\\.").length == 2){
            version += ".0";
        }
        appVersion = version;
        userAgent = "StudioClient/v103;iOS;AppId/8/Shots/" + version;
    }

    protected String executeRequest(ApiRequest request) throws ApiException {
        // The path is appended after the base URL's trailing slash, so the path vhs/device/session
        // lands directly under the host root.
        String connectUrl = "https://api2.service.example/" + request.path;

        BufferedReader br = null;
        StringBuilder responseBuilder = new StringBuilder();
        HttpsURLConnection connection = null;
        InputStream is;
        try {
            connection = (HttpsURLConnection) new URL(connectUrl).openConnection();
            // Use our custom TrustStore (SSLSocketFactory)
            connection.setSSLSocketFactory(sslSocketFactory);
            // Only accept the API host name
            connection.setHostnameVerifier(HOSTNAME_VERIFIER);
            // Set application userAgent
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            // On API level 18, set "Connection" property value to Close
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                connection.setRequestProperty("Connection", "Close");
            }

            StringBuilder postData = new StringBuilder();

            // appVersion and osVersion go in first, so a request param with the same name replaces
            // them, because a JsonObject keeps one value per key.
            JsonObject requestJson = new JsonObject();
            requestJson.addProperty("appVersion", appVersion);
            requestJson.addProperty("osVersion", String.format("Android:%s", Build.VERSION.RELEASE));
            for (Map.Entry<String, String> item : request.params.entrySet()) {
                requestJson.addProperty(item.getKey(), item.getValue());
            }

            // Logs the values before they are URL-encoded.
            logRequest(request.path, requestJson, connectUrl);

            // Builds the form body: pairs are joined by &, and the key and value are each
            // URL-encoded as UTF-8, giving for example lang=en&locale=en_US.
            for (Map.Entry<String, JsonElement> entry : requestJson.entrySet()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }
                String key = entry.getKey();
                String value = "";
                if (requestJson.get(key) != null) {
                    // Array values are joined element by element with a literal separator into one
                    // string, which is then encoded like any other value.
                    if (requestJson.get(key).isJsonArray()) {
                        value = "";
                        JsonArray jsArray = requestJson.get(key).getAsJsonArray();
                        value += jsArray.get(0).getAsString();
                        for (int i = 1; i < jsArray.size(); i++) {
                            value += "%2" + jsArray.get(i).getAsString();
                        }
                    } else {
                        if (requestJson.get(key) != null)
                            value = requestJson.get(key).getAsString();
                    }
                }
                postData.append(URLEncoder.encode(key, "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(value, "UTF-8"));

            }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Connect timeout of 30000 ms, which is 30 seconds.
            connection.setConnectTimeout(30000);
            // Writing the body sends the POST, and closing the writer in finally releases the
            // stream even if the write fails.
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
            try {
                osw.write(postData.toString());
                osw.flush();
            } finally {
                osw.close();
            }

            // A status of 400 or above throws, and the catch below wraps it again in an
            // ApiException. A success body is always read through GZIPInputStream, so an
            // uncompressed body fails with an IOException that also becomes an ApiException.
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.e(TAG, "Unexpected error from server. Code: " + code + " Msg: " + connection.getResponseMessage());
                throw new ApiException("Error code " + Integer.toString(code));
            } else {
                is = new GZIPInputStream(connection.getInputStream());
            }
            try {
                br = new BufferedReader(new InputStreamReader(is));

                String output;
                // readLine drops line terminators, so a body of two lines {"a": and 1} is returned
                // as {"a":1}.
                while ((output = br.readLine()) != null) {
                    responseBuilder.append(output);
                }
            } finally {
                is.close();
            }
            connection.disconnect();
        } catch (Exception e) {
            // Every failure, including the error-status ApiException, is logged and rethrown as an
            // ApiException that wraps it.
            Log.e(TAG, "", e);
            throw new ApiException(e);
        } finally {
            // br is non-null only once reading began, and a close error is logged rather than
            // thrown, so it cannot replace the real result or exception.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "br.close error", e);
                }
            }
        }
        String response = responseBuilder.toString();
        Log.d(TAG, "response: " + response);
        return response;
    }

}
