/*
 * Drives the device session through Robolectric. setUp builds a RecordingActivity_, keeps the
 * service intent it started, and records two DeviceService actions broadcast locally. runSession
 * then runs DeviceService_ on that intent and idles the main looper, so broadcasts and UI updates
 * land before the asserts. ApiServerStandIn is started once for the class and shared by every
 * test. The tests cover the shots button, the alert dialog and its link, the six-hour alert limit,
 * a refused device, a non-numeric link field and the referral link.
 */
package com.android.vhs.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.vhs.camera.RecordingActivity_;
import com.shadiosta.vhsEditor.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.ApiServerStandIn;

/**
 * The device session end to end: RecordingActivity_ starts DeviceService_, which asks the API
 * stand-in through SharedApiClient; the answers come from stubs/api-stand-in.properties.
 * Conscrypt off: the stand-in's JDK TLS fails to set up while Conscrypt is the first provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceSessionTest {
    /**
     * These two actions are the only ones the receiver in setUp listens for; the tests compare the
     * order they arrive in.
     */
    private static final String PREFS_UPDATED = "com.android.vhs.api.DeviceService.ACTION_PREFS_UPDATE_FINISHED";
    private static final String ALERT = "com.android.vhs.api.DeviceService.ACTION_ALERT_RECEIVED";

    private static ApiServerStandIn api;
    /**
     * Holds actions in arrival order; JUnit makes a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private RecordingActivity_ activity;
    /**
     * Holds the intent the activity started on creation; runSession replays it on a new service.
     */
    private Intent submit;

    @BeforeClass
    public static void startApi() throws Exception {
        api = ApiServerStandIn.start();
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void setUp() throws Exception {
        // statics kept from earlier tests: their phone's camera, their activities' receivers
        for (Field field : new Field[]{Class.forName("com.android.vhs.camera.CameraInstance").getDeclaredField("instance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            // Both fields are static, so set takes null as its target object.
            field.setAccessible(true);
            field.set(null, null);
        }
        // setup() takes the activity through create, start and resume, so it has already started
        // its service by the next line.
        activity = Robolectric.buildActivity(RecordingActivity_.class).setup().get();
        // Taking the intent from the shadow's queue does not run the service; only runSession
        // does.
        submit = shadowOf(activity).getNextStartedService();
        IntentFilter filter = new IntentFilter(PREFS_UPDATED);
        filter.addAction(ALERT);
        // Only broadcasts sent through this LocalBroadcastManager reach the list.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void runSession() {
        // Builds a new service on each call and calls onHandleIntent on the test thread, so the
        // exchange with the API finishes before the looper is idled.
        Robolectric.buildService(DeviceService_.class, submit).create().get().onHandleIntent(submit);
        // Runs work posted to the main thread, such as delivering the local broadcasts and the
        // activity's reactions to them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void sessionShowsShotsButtonAndAlertWhoseButtonOpensItsLink() {
        View shots = activity.findViewById(R.id.shots_button);
        // The button stays hidden until a session has run.
        assertEquals(View.GONE, shots.getVisibility());

        runSession();

        assertEquals("submit", submit.getAction());
        // The default is false, so this passes only if the session wrote true.
        assertTrue(prefs("UIPrefs").getBoolean("isShotsButtonEnabled", false));
        assertEquals(List.of(PREFS_UPDATED, ALERT), broadcasts);
        assertEquals(View.VISIBLE, shots.getVisibility());
        // A null here means no alert was shown, and the next line then throws.
        DialogFragment alert = (DialogFragment) activity.getFragmentManager().findFragmentByTag("alert");
        AlertDialog dialog = (AlertDialog) alert.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version of the camcorder is out.", shadowOf(dialog).getMessage().toString());

        // Idling after the click lets the dialog's handler start the view activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shots.service.example/update", view.getDataString());
    }

    @Test
    public void alertComesAtMostOnceInSixHours() {
        runSession();
        runSession();
        assertEquals(List.of(PREFS_UPDATED, ALERT, PREFS_UPDATED), broadcasts);

        // The time is six hours plus one second before now. For example, 100000000000 − 21600000 −
        // 1000 = 99978399000, which is just past the limit.
        long sixHoursAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6) - 1000;
        // commit writes synchronously, so the next session reads the backdated time.
        prefs("UpdatePrefs").edit().putLong("lastUpdateTime", sixHoursAgo).commit();
        runSession();
        assertEquals(List.of(PREFS_UPDATED, ALERT, PREFS_UPDATED, PREFS_UPDATED, ALERT), broadcasts);
    }

    @Test
    public void refusedDeviceEndsInNoBroadcast() {
        // This changes the device the session reports to one the test expects the API to refuse.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Refused");
        runSession();
        // A refused device leaves no broadcast, no prefs key and no fragment such as the alert.
        assertTrue(broadcasts.isEmpty());
        assertFalse(prefs("UIPrefs").contains("isShotsButtonEnabled"));
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test(expected = ApiException.class)
    public void aNonNumericLinkIsAnApiException() throws ApiException {
        // A string where getInt wants a number makes it throw ApiException, which the expected
        // attribute requires.
        ApiResponse.getInt(new ApiResponse("{\"link\": \"soon\"}").getRootObject(), "link");
    }

    @Test
    public void shotsButtonOpensReferralLink() {
        // No session is needed here, because the expected link comes from the app's own string
        // resource.
        activity.findViewById(R.id.shots_button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.referral_link), view.getDataString());
    }
}
