package com.peldatro.timer;

/**
 * One accelerometer reading paired with the latest gyroscope reading, both timed in milliseconds
 * on the elapsed-realtime clock.
 */
final class ImuSample {
    final double tMs;
    final Vec3 accel;
    final Vec3 gyro;
    final double gyroTMs;
    final int accelAccuracy;

    ImuSample(double tMs, Vec3 accel, Vec3 gyro, double gyroTMs, int accelAccuracy) {
        this.tMs = tMs;
        this.accel = accel;
        this.gyro = gyro;
        this.gyroTMs = gyroTMs;
        this.accelAccuracy = accelAccuracy;
    }
}
