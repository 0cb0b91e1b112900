/*
 * Drives the shake-counting library through Robolectric the way an app would: setUp builds an
 * activity with a fake accelerometer, start() asks the receiver to launch the service and then
 * creates it, reading() feeds sensor events, and score() flushes the main looper before reading
 * the receiver's count. The tests check the service registration and manifest entry, the
 * foreground notification, the debounce and threshold rules, read-and-reset counting, and cleanup
 * on stop or destroy.
 */
package com.example.bgcountlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSensor;

/** Runs the library as an app does, with Robolectric standing in for Android. */
@RunWith(RobolectricTestRunner.class)
public class ShakeCountTest {
    private static final String ACTION = "com.example.bgcountlibrary.MyService";

    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ResponseBroadcastReceiver receiver;
    private ServiceController<MyService> controller;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        sensorManager = app.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        ResponseBroadcastReceiver.receiveActivityInstance(activity);
        // The static field outlives a single test in the same JVM, so clearing it makes each test
        // start with no receiver left over from an earlier one.
        ResponseBroadcastReceiver.myReceiver = null; // as in a new process
        receiver = new ResponseBroadcastReceiver();
    }

    /** StartCheckerService, then Android's part: it creates the service that was asked for. */
    private Intent start() {
        receiver.StartCheckerService();
        Intent intent = shadowOf(app).getNextStartedService();
        // create() runs the service's onCreate, which is where the tests expect the foreground
        // notification and the sensor listener to be set up.
        controller = Robolectric.buildService(MyService.class, intent).create();
        return intent;
    }

    private void reading(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    /** Delivers the broadcasts sent so far, then reads the count. */
    private int score() {
        // The service's broadcasts are only queued until the main looper runs, so without idling
        // the count would not include the readings just sent.
        shadowOf(Looper.getMainLooper()).idle();
        return receiver.GetBuiltScore();
    }

    @Test
    public void countsShakesFromStartToStop() {
        start();
        reading(0, 0, 20);
        // Magnitude 20 minus 9.81 is 10.19, which the library counts as one shake.
        assertEquals(1, score());

        ResponseBroadcastReceiver.StopCheckerService();
        assertEquals(MyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, registrations());
    }

    /**
     * Counts only registrations whose receiver is this test's instance, so receivers registered by
     * other code are ignored.
     */
    private long registrations() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == receiver).count();
    }

    @Test
    public void startRegistersReceiverAndAsksForDeclaredService() {
        Intent intent = start();
        // resolveService finds a match only if the manifest declares a service for this intent.
        ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        assertEquals(MyService.class.getName(), info.name);
        assertFalse(info.exported);

        ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == receiver).findFirst().get();
        assertTrue(registered.intentFilter.hasAction(ACTION));
        // The flag shows the receiver was registered as not exported.
        assertTrue((registered.flags & Context.RECEIVER_NOT_EXPORTED) != 0);

        receiver.StartCheckerService(); // starting again keeps one registration
        assertEquals(1, registrations());
    }

    @Test
    public void serviceRunsInForegroundAndListens() {
        Intent intent = start();
        MyService service = controller.get();
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(MyService.CHANNEL_ID));
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Step Counter Service",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping opens the app's activity; the pending intent is immutable, as API 31+ needs.
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isImmutable());
        assertEquals(Activity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(sensorManager).hasListener(service, accelerometer));
        // START_NOT_STICKY means Android does not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
    }

    @Test
    public void countsOnlyShakesOutsideTheDebounce() throws InterruptedException {
        start();
        reading(3, 4, 12); // 13 - 9.81 is below the threshold
        assertEquals(0, score());

        reading(0, 0, 20);
        reading(0, 0, 20); // within 100 ms of the last shake
        // The second shake arrives well within 100 ms of the first, so only one is counted.
        assertEquals(1, score());

        // Each score() read above reset the count to zero, so this assertion only sees the
        // readings that follow.
        Thread.sleep(60);
        reading(3, 4, 12); // a rejected reading does not reset the timer
        Thread.sleep(60);
        // This shake comes about 120 ms after the last counted one but only 60 ms after the
        // rejected reading, so counting it shows the timer still measures from the last counted
        // shake.
        reading(0, 0, 20);
        assertEquals(1, score());
    }

    @Test
    public void addsTheExtraOrZeroAndResetsOnRead() {
        // An intent without "AddedCount" adds 0, so the total after both broadcasts is 0 plus 3,
        // and the second read returns 0 because reading clears it.
        receiver.onReceive(app, new Intent(ACTION));
        receiver.onReceive(app, new Intent(ACTION).putExtra("AddedCount", 3));
        assertEquals(3, score());
        assertEquals(0, score());
    }

    @Test
    public void destroyedServiceStopsListening() {
        start();
        // destroy() runs onDestroy, after which the service should no longer be registered with
        // the sensor manager.
        controller.destroy();
        assertFalse(shadowOf(sensorManager).hasListener(controller.get()));
    }
}
