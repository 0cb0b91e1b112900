package com.example.bgcountlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Plays an app that uses the library, with Robolectric standing in for Android:
 * mvn -q test -Dtest=ShakeCountExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeCountExample {
    @Test
    public void run() {
        // The activity is built through setup() so a live instance can be handed to the receiver
        // below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the service is created, so the service has a sensor to
        // listen to.
        sensors.addSensor(accelerometer);

        // This must come before StartCheckerService, which is called on the receiver instance.
        ResponseBroadcastReceiver.receiveActivityInstance(activity);
        ResponseBroadcastReceiver receiver = new ResponseBroadcastReceiver();
        receiver.StartCheckerService();
        // Android's part: it creates the service that was asked for.
        Robolectric.buildService(MyService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create();

        // A shake, a reading at rest, and a second shake within 100 ms of the first.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 20}).build());
        // A magnitude of 9.81 is gravity alone, so this reading is not a shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).build());
        // The magnitude is about 21.2, but this reading falls inside the debounce, so the count
        // stays at 1.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 15, 15}).build());
        // Counts arrive as broadcasts, which are delivered only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Shakes counted: " + receiver.GetBuiltScore());
        ResponseBroadcastReceiver.StopCheckerService();
    }
}
