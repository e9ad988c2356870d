/*
 * Registers accelerometer, gyroscope, GPS location and GNSS satellite-status callbacks so that
 * they all run on one private HandlerThread, then turns each event into a sample for the Listener.
 * Gyroscope readings are only cached, and each accelerometer event becomes an ImuSample that
 * carries the most recent gyro values and their time. Each GPS fix becomes a GnssSample, with
 * satellite counts read from a shared DeviceDiagnostics.Snapshot that the status callback
 * refreshes. startImu and startLocation can be called in any order and repeated. stop undoes
 * whatever registrations succeeded, and shutdown also ends the worker thread.
 */
package com.peldatro.timer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * Collects IMU samples and GNSS location fixes on a worker thread, timestamped
 * on the elapsed-realtime clock.
 */
final class SensorSource implements SensorEventListener {
    /**
     * Every method here is called on the worker thread, not on the thread that created this
     * SensorSource.
     */
    interface Listener {
        void onImuSample(ImuSample sample);
        void onGnssSample(GnssSample sample);
        void onGnssStatusChanged(DeviceDiagnostics.Snapshot diagnostics);
    }

    private final Context context;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    private final Listener listener;
    private final DeviceDiagnostics.Snapshot diagnostics;
    /**
     * The sensor listener, the location listener and the GNSS status callback all receive their
     * callbacks on this thread's looper.
     */
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    /**
     * These flags make the start methods return early when already started, and tell stop which
     * registrations it has to undo.
     */
    private boolean imuRegistered;
    private boolean locationRequested;
    private boolean gnssStatusRegistered;
    /**
     * Holds the gyroscope reading that is attached to the next accelerometer sample; until the
     * first gyroscope event arrives it is the default Vec3 with time 0.
     */
    private Vec3 latestGyro = new Vec3();
    private double latestGyroTMs = 0.0;
    /**
     * Starts as unreliable and changes only when onAccuracyChanged reports on the accelerometer;
     * each ImuSample copies the current value.
     */
    private int accelAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    SensorSource(Context context, Listener listener, DeviceDiagnostics.Snapshot diagnostics) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        this.diagnostics = diagnostics;
        workerThread = new HandlerThread("zero100-measurements");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Returns true only if both sensors exist and both registrations succeed; a second call after
     * success returns true without registering again.
     */
    boolean startImu() {
        if (imuRegistered) return true;
        if (sensorManager == null) return false;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (accelerometer == null || gyroscope == null) return false;
        boolean accel = sensorManager.registerListener(
                this,
                accelerometer,
                SensorManager.SENSOR_DELAY_FASTEST,
                workerHandler);
        boolean gyro = sensorManager.registerListener(
                this,
                gyroscope,
                SensorManager.SENSOR_DELAY_FASTEST,
                workerHandler);
        imuRegistered = accel && gyro;
        // unregisterListener(this) drops every sensor registered with this listener, so a
        // half-successful start leaves neither sensor active.
        if (!imuRegistered) {
            sensorManager.unregisterListener(this);
        }
        return imuRegistered;
    }

    void startLocation() {
        // Returns silently if updates are already running, the service is missing or fine-location
        // permission is not granted, so callers cannot tell these cases apart.
        if (locationRequested || locationManager == null) return;
        if (!hasLocationPermission()) return;
        try {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0.0f,
                    gpsListener,
                    workerThread.getLooper());
            locationRequested = true;
            // The status callback is kept across stop/start cycles only by its own flag, so it is
            // registered at most once while active.
            if (!gnssStatusRegistered) {
                gnssStatusRegistered = locationManager.registerGnssStatusCallback(gnssStatusCallback, workerHandler);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            // A rejected request leaves locationRequested false, so a later call tries again.
            locationRequested = false;
        }
    }

    /**
     * Each registration is undone only if its flag is set, and each flag is cleared even when
     * removal throws, so stop can be called repeatedly.
     */
    void stop() {
        if (imuRegistered && sensorManager != null) {
            sensorManager.unregisterListener(this);
            imuRegistered = false;
        }
        if (locationManager != null && locationRequested) {
            try {
                locationManager.removeUpdates(gpsListener);
            } catch (SecurityException ignored) {
            }
            locationRequested = false;
        }
        if (locationManager != null && gnssStatusRegistered) {
            try {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            } catch (RuntimeException ignored) {
            }
            gnssStatusRegistered = false;
        }
    }

    void shutdown() {
        stop();
        // quitSafely ends the worker looper and nothing here restarts it, so this instance cannot
        // deliver samples after shutdown.
        workerThread.quitSafely();
    }

    private boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gyroscope events emit nothing and only refresh the cached reading and its time.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            latestGyro = new Vec3(event.values[0], event.values[1], event.values[2]);
            latestGyroTMs = event.timestamp / 1_000_000.0;
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        // Sensor timestamps are in nanoseconds, so dividing by 1e6 gives milliseconds; for example
        // 12,345,678,900 ns becomes 12345.6789 ms.
        double elapsedMillis = event.timestamp / 1_000_000.0;
        listener.onImuSample(new ImuSample(
                elapsedMillis,
                new Vec3(event.values[0], event.values[1], event.values[2]),
                new Vec3(latestGyro.x, latestGyro.y, latestGyro.z),
                latestGyroTMs,
                accelAccuracy));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor != null && sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelAccuracy = accuracy;
        }
    }

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix time and the time of delivery (the second argument below) are both in
            // elapsed-realtime milliseconds, so a fix stamped 5000.0 and delivered at 5120.0
            // arrived 120 ms late.
            double timestampMillis = location.getElapsedRealtimeNanos() / 1_000_000.0;
            // A missing or negative speed becomes null rather than 0, so the consumer can tell "no
            // speed" apart from "standing still".
            Double speed = location.hasSpeed() && location.getSpeed() >= 0.0f
                    ? (double) location.getSpeed()
                    : null;
            Double speedAccuracy = location.hasSpeedAccuracy()
                    ? (double) location.getSpeedAccuracyMetersPerSecond()
                    : null;
            Double horizontalAccuracy = location.hasAccuracy()
                    ? (double) location.getAccuracy()
                    : null;
            listener.onGnssSample(new GnssSample(
                    timestampMillis,
                    SystemClock.elapsedRealtimeNanos() / 1_000_000.0,
                    speed,
                    speedAccuracy,
                    horizontalAccuracy,
                    diagnostics != null ? diagnostics.satelliteCount : 0,
                    diagnostics != null ? diagnostics.usedSatelliteCount : 0,
                    diagnostics != null && diagnostics.dualFrequencyObserved));
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // The same snapshot object that gpsListener reads for its satellite counts is
            // refreshed here and then passed to the listener.
            DeviceDiagnostics.updateGnssStatus(diagnostics, status);
            listener.onGnssStatusChanged(diagnostics);
        }
    };
}
