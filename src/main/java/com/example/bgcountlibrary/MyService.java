/*
 * Counts shakes in a foreground service by reading the accelerometer and broadcasting one count
 * for each detected shake. onCreate builds the notification channel and notification, promotes the
 * service to the foreground, and then registers this class as the accelerometer listener.
 * onSensorChanged filters readings by time gap and by acceleration beyond gravity before calling
 * SentIntent. The broadcast carries an AddedCount of 1, which ResponseBroadcastReceiver adds to
 * its total.
 */
package com.example.bgcountlibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class MyService extends Service implements SensorEventListener {
    public static final String CHANNEL_ID = "StepCounterService";
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Time of the last counted shake in milliseconds; starting at 0 lets the first qualifying
     * reading pass the gap check.
     */
    private long lastTime;
    /**
     * Acceleration beyond gravity, in m/s², that counts as a shake.
     */
    private static final float SHAKE_THRESHOLD = 5.0f;
    private int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 100;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onCreate() {
        super.onCreate();
        Log.d("CountStep", "Service Created");
        
        //Creating a notification to make the service be a foreground service
        Intent notificationIntent = new Intent(this, ResponseBroadcastReceiver.myActivity.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // On API 26+ the channel must exist before a notification uses CHANNEL_ID.
        CreateNotificationChannel();

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Step Counter Service")
                .setContentText("input")
                .setContentIntent(pendingIntent)
                .build();

        // A service started with startForegroundService must call this shortly after it starts.
        startForeground(101, notification);

        StartListeningForAccel();
    }

    public void CreateNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Step Counter Service", importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.d("CountStep", "Service Started");
        // If the system kills the service it is not recreated; counting resumes only when
        // StartCheckerService runs again.
        return START_NOT_STICKY;
    }

    public void StartListeningForAccel() {
        Log.d("CountStep", "Listening Started");
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
                long cTime = System.currentTimeMillis();

        if((cTime - lastTime) > MIN_TIME_BETWEEN_SHAKES_MILLISECS) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Vector magnitude minus standard gravity: a device at rest (0, 0, 9.81) gives about
            // 0, while a magnitude of 15.2 gives about 5.39, which passes the 5.0 threshold.
            double acceleration = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2)) - SensorManager.GRAVITY_EARTH;

            if (acceleration > SHAKE_THRESHOLD) {
                // lastTime advances only when a shake is counted, so weak readings don't delay the
                // next shake.
                lastTime = cTime;
                SentIntent();
            }
        }
    }

    public void SentIntent(){
        Log.d("CountStep", "Send Intent to add to score");
        Intent sendIntent = new Intent();
        sendIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The action must match the filter registered in StartCheckerService, and setPackage keeps
        // the broadcast inside this app.
        sendIntent.setAction("com.example.bgcountlibrary.MyService");
        sendIntent.setPackage(getPackageName());
        sendIntent.putExtra("AddedCount", 1);
        sendBroadcast(sendIntent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("CountStep", "Service Destroyed");
        // Stops the readings registered in StartListeningForAccel.
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }
}
