package com.peldatro.timer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssCapabilities;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;

/**
 * Reads what the device can measure: IMU presence and top rates, GPS, raw GNSS support, and the
 * live satellite picture.
 */
final class DeviceDiagnostics {
    /**
     * GPS L5 / Galileo E5a carrier, 1176.45 MHz; a satellite heard here means dual-frequency.
     */
    private static final double L5_LOW_HZ = 1.164e9, L5_HIGH_HZ = 1.189e9;

    private DeviceDiagnostics() {}

    /**
     * Written on the sensor thread by updateGnssStatus and read on the UI thread, hence volatile.
     */
    static final class Snapshot {
        boolean hasAccelerometer, hasGyroscope, hasGps, rawMeasurements;
        double accelRateHz, gyroRateHz;
        volatile boolean dualFrequencyObserved;
        volatile int satelliteCount, usedSatelliteCount;

        boolean canMeasure() {
            return hasAccelerometer && hasGyroscope;
        }

        /**
         * Each accelerometer sample is paired with a gyro reading, so the slower sensor bounds
         * the rate.
         */
        double maxImuRateHz() {
            return canMeasure() ? Math.min(accelRateHz, gyroRateHz) : 0;
        }

        String capabilityLine() {
            if (!canMeasure()) return "缺少加速度计或陀螺仪，无法进行融合测速";
            return String.format("IMU 最高 %.0f Hz · %s · %s", maxImuRateHz(),
                    hasGps ? "GPS 可用" : "无 GPS", rawMeasurements ? "支持原始 GNSS 测量" : "不支持原始 GNSS 测量");
        }
    }

    static Snapshot inspect(Context context) {
        Snapshot s = new Snapshot();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors != null) {
            Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            s.hasAccelerometer = accel != null;
            s.hasGyroscope = gyro != null;
            s.accelRateHz = rateHz(accel);
            s.gyroRateHz = rateHz(gyro);
        }
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (location != null) {
            s.hasGps = location.getAllProviders().contains(LocationManager.GPS_PROVIDER);
            // Before Android 12, or without capabilities, the platform cannot say, so raw
            // measurements count as absent.
            GnssCapabilities capabilities = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? location.getGnssCapabilities() : null;
            s.rawMeasurements = s.hasGps && capabilities != null && capabilities.hasMeasurements();
        }
        return s;
    }

    /**
     * The minimum delay is in microseconds; 0 means the sensor only reports on change.
     */
    private static double rateHz(Sensor sensor) {
        return sensor != null && sensor.getMinDelay() > 0 ? 1_000_000.0 / sensor.getMinDelay() : 0;
    }

    static void updateGnssStatus(Snapshot s, GnssStatus status) {
        if (s == null || status == null) return;
        int used = 0;
        boolean dual = s.dualFrequencyObserved;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.usedInFix(i)) used++;
            if (status.hasCarrierFrequencyHz(i)) {
                float hz = status.getCarrierFrequencyHz(i);
                dual |= hz >= L5_LOW_HZ && hz <= L5_HIGH_HZ;
            }
        }
        s.satelliteCount = status.getSatelliteCount();
        s.usedSatelliteCount = used;
        s.dualFrequencyObserved = dual;
    }
}
