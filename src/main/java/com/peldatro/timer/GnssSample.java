package com.peldatro.timer;

/**
 * One GNSS fix, timed in milliseconds on the elapsed-realtime clock. Speed, speed accuracy and
 * horizontal accuracy are null when the fix does not carry them.
 */
final class GnssSample {
    final double measurementTMs;
    final double receivedTMs;
    final Double speedMps;
    final Double speedAccuracyMps;
    final Double horizontalAccuracyM;
    final int satelliteCount;
    final int usedSatelliteCount;
    final boolean dualFrequency;

    GnssSample(double measurementTMs, double receivedTMs, Double speedMps, Double speedAccuracyMps,
               Double horizontalAccuracyM, int satelliteCount, int usedSatelliteCount,
               boolean dualFrequency) {
        this.measurementTMs = measurementTMs;
        this.receivedTMs = receivedTMs;
        this.speedMps = speedMps;
        this.speedAccuracyMps = speedAccuracyMps;
        this.horizontalAccuracyM = horizontalAccuracyM;
        this.satelliteCount = satelliteCount;
        this.usedSatelliteCount = usedSatelliteCount;
        this.dualFrequency = dualFrequency;
    }

    boolean hasSpeed() {
        return speedMps != null;
    }

    /**
     * How long the fix took to reach the app after it was measured.
     */
    double callbackDelayMs() {
        return receivedTMs - measurementTMs;
    }
}
