/*
 * Watches accelerometer samples for a stationary stretch and, once the device has held still long
 * enough, derives a one-time mounting calibration: mean gravity, gyro bias, a horizontal forward
 * axis, and sampling and noise statistics. pushImu buffers roughly 5 s of samples and calls
 * evalStationary on each one. evalStationary tracks how long the last 1 s window has stayed near 1
 * g with low spread, and after 3 s it calls finalizeCalibration to build a Result. Once result is
 * set, further IMU input is ignored. pushGnss counts qualifying fixes and records the best speed
 * accuracy, and these values are copied into the Result. getState snapshots progress together with
 * the recent rate and noise.
 */
package com.peldatro.timer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Mounting calibration from a stationary window of IMU samples,
 * plus GNSS observation: GNSS fixes are recorded for reporting
 * only and do not change the derived gravity/forward calibration.
 */
final class Calibration {
    // ----- constants -----
    private static final double G_RANGE = 1.2;
    /**
     * This is the maximum population standard deviation of the accel magnitude, in m/s², allowed
     * within the 1 s window for the window to count as still.
     */
    private static final double STILL_STDDEV = 0.2;
    private static final int STILL_WINDOW_MS = 1000;
    private static final int STILL_DURATION_MS = 3000;
    private static final double G_REF = 9.81;
    /**
     * 5 km/h converted to m/s, about 1.39.
     */
    private static final double GPS_STATIONARY_MPS = 5 / 3.6;
    private static final double GPS_ACCURACY_M = 20.0;
    private static final double GPS_SPEED_ACCURACY_MPS = 2.0;

    /**
     * The mode picks which device axis serves as the "up" reference for deriving forward, and
     * which gravity component measures tilt.
     */
    static final int MODE_PORTRAIT = 0;
    static final int MODE_FLAT = 1;

    /**
     * Trimmed in pushImu to the samples from the last STILL_DURATION_MS + 2000 = 5000 ms.
     */
    private final ArrayList<Sample> samples = new ArrayList<>();
    /**
     * Measurement times of the last 20 fixes that carried a speed; they are used only to compute
     * gpsRateHz.
     */
    private final ArrayList<Double> gpsTimes = new ArrayList<>();
    private final int mode;

    private double stationaryPct = 0;
    /**
     * Time in ms at which the current still run began, or null while the device is not still.
     */
    private Double stillSince = null;
    private boolean gpsLocked = false;
    private Double bestSpeedAccuracyMps = null;
    private int gpsFixes = 0;
    /**
     * Stays null until finalizeCalibration succeeds; once set, it stops pushImu from collecting
     * more samples.
     */
    private Result result = null;

    Calibration(int mode) { this.mode = mode; }

    private static final class Sample {
        /**
         * gyroT is the gyro's own timestamp, kept separately from t so that the gyro rate can be
         * measured independently of the accel rate.
         */
        double t, magnitude, gyroT;
        Vec3 accel, gyro;
    }

    // The derived calibration result.
    static final class Result {
        /**
         * g is the mean acceleration over the still window in the device frame, f is the unit
         * forward axis perpendicular to g, and gbias is the mean gyro reading.
         */
        Vec3 g, f, gbias;
        double biasF;
        double tiltDeg;
        int mode;
        double sampleRateHz, gyroRateHz;
        double medianDtMs, p95DtMs;
        int gapCount, sampleCount;
        double accelStd, forwardStd, gyroStd;
        boolean gpsLocked;             // observation only
        Double bestSpeedAccuracyMps;   // GNSS speed-accuracy evidence
        double gpsRateHz;
    }

    static final class State {
        double stationaryPct;   // 0-1
        boolean gpsLocked;      // observation only
        boolean done;
        Result result;
        double sampleRateHz;
        double accelStd;
        double gyroStd;
        Double speedAccuracyMps;
    }

    // Feed one IMU sample.
    void pushImu(ImuSample input) {
        // A missing gyro reading is stored as a zero vector, so it pulls the bias mean toward
        // zero.
        if (result != null || input == null || input.accel == null) return;
        Sample s = new Sample();
        s.t = input.tMs;
        s.accel = input.accel;
        s.gyro = (input.gyro != null) ? input.gyro : new Vec3();
        s.gyroT = input.gyroTMs;
        s.magnitude = input.accel.length();
        samples.add(s);
        // retain only what the longest check needs (5 s ring)
        double cutoff = input.tMs - STILL_DURATION_MS - 2000;
        while (!samples.isEmpty() && samples.get(0).t < cutoff) samples.remove(0);
        // Runs on every accepted sample, so stationaryPct advances with each one.
        evalStationary(input.tMs);
    }

    // Observation only.
    void pushGnss(GnssSample sample) {
        // Fixes without a speed are dropped completely and do not enter gpsTimes either.
        if (sample == null || !sample.hasSpeed()) return;
        gpsTimes.add(sample.measurementTMs);
        if (gpsTimes.size() > 20) gpsTimes.remove(0);
        if (sample.speedAccuracyMps != null && Double.isFinite(sample.speedAccuracyMps)) {
            bestSpeedAccuracyMps = (bestSpeedAccuracyMps == null)
                    ? sample.speedAccuracyMps
                    : Math.min(bestSpeedAccuracyMps, sample.speedAccuracyMps);
        }
        double hAcc = sample.horizontalAccuracyM != null ? sample.horizontalAccuracyM
                : Double.POSITIVE_INFINITY;
        // A missing speed accuracy defaults to 1.5, which passes the 2.0 limit, while a missing
        // horizontal accuracy becomes infinity, which fails the 20 m limit.
        double sAcc = sample.speedAccuracyMps != null ? sample.speedAccuracyMps : 1.5;
        boolean stationaryFix = sample.speedMps < GPS_STATIONARY_MPS
                && hAcc <= GPS_ACCURACY_M && sAcc <= GPS_SPEED_ACCURACY_MPS;
        if (stationaryFix) {
            gpsFixes += 1;
            // The counter is never reset, so any two qualifying fixes, consecutive or not, set the
            // lock, and it then stays true.
            gpsLocked = gpsFixes >= 2;
        }
    }

    private void evalStationary(double t) {
        double windowStart = t - STILL_WINDOW_MS;
        ArrayList<Double> mags = new ArrayList<>();
        for (Sample s : samples) {
            if (s.t >= windowStart) mags.add(s.magnitude);
        }
        // Fewer than 20 samples in the last second resets progress, which in effect requires a
        // rate of at least about 20 Hz.
        if (mags.size() < 20) { stationaryPct = 0; stillSince = null; return; }
        double mag = mean(mags);
        double sd = stddev(mags, mag);
        // To count as still, the SD must be below 0.2 and the mean must lie within 1.2 of 9.81,
        // that is between 8.61 and 11.01 m/s².
        boolean isStill = sd < STILL_STDDEV && Math.abs(mag - G_REF) < G_RANGE;
        if (isStill) {
            if (stillSince == null) stillSince = t;
            // For example, if stillSince is 1000 and t is 2500, the result is 0.5; progress
            // reaches 1 at t = 4000.
            stationaryPct = Math.min(1, (t - stillSince) / STILL_DURATION_MS);
        } else {
            stillSince = null;
            stationaryPct = 0;
        }
        // If finalize bails out, result stays null and the call repeats on the next still sample.
        if (stationaryPct >= 1) finalizeCalibration(t);
    }

    // Gravity/bias from the stationary window.
    private void finalizeCalibration(double t) {
        double cutoff = t - STILL_DURATION_MS;
        ArrayList<Sample> stillSamples = new ArrayList<>();
        for (Sample s : samples) if (s.t >= cutoff) stillSamples.add(s);
        // The early returns here and below leave result null, so calibration is retried on the
        // next sample.
        if (stillSamples.size() < 50) return;

        Vec3 g = new Vec3(), gbias = new Vec3();
        ArrayList<Double> mags = new ArrayList<>();
        for (Sample s : stillSamples) {
            g = Vec3.add(g, s.accel);
            gbias = Vec3.add(gbias, s.gyro);
            mags.add(s.magnitude);
        }
        g = Vec3.mul(g, 1.0 / stillSamples.size());
        gbias = Vec3.mul(gbias, 1.0 / stillSamples.size());
        double gMag = g.length();
        // A mean gravity magnitude below 8 m/s² is rejected.
        if (gMag < 8) return;
        Vec3 gHat = Vec3.mul(g, 1.0 / gMag);

        Vec3 up;
        // Flat mode uses device +y as the up reference, and portrait mode uses device −z.
        if (mode == MODE_FLAT) up = new Vec3(0, 1, 0);
        else up = new Vec3(0, 0, -1);

        // forward = normalized horizontal projection of "up"
        Vec3 horizontal = horizontalProjection(up, gHat);
        // For a unit axis, the projection length is the sine of its angle to gravity, so 0.25
        // rejects axes within about 14.5° of gravity, in either direction.
        if (horizontal.length() < 0.25) return;  // axis too close to gravity
        Vec3 f = horizontal.normalized();

        ArrayList<Double> projVals = new ArrayList<>();
        ArrayList<Double> gyroMag = new ArrayList<>();
        for (Sample s : stillSamples) {
            // This is each sample's deviation from mean gravity along the forward axis, and its
            // spread becomes forwardStd.
            projVals.add(Vec3.dot(Vec3.sub(s.accel, g), f));
            gyroMag.add(Vec3.sub(s.gyro, gbias).length());
        }
        double biasF = mean(projVals);
        double forwardStd = stddev(projVals, biasF);
        double gyroStd = stddev(gyroMag, mean(gyroMag));

        ArrayList<Double> dts = new ArrayList<>();
        ArrayList<Double> gyroDts = new ArrayList<>();
        double lastGyroT = 0;
        // Accel intervals outside the range (0, 1000) ms are skipped. Repeated gyro timestamps are
        // skipped too, so a gyro reading reused across accel samples does not distort the gyro
        // rate.
        for (int i = 1; i < stillSamples.size(); i++) {
            double dt = stillSamples.get(i).t - stillSamples.get(i - 1).t;
            if (dt > 0 && dt < 1000) dts.add(dt);
            double gt = stillSamples.get(i).gyroT;
            if (gt > 0 && gt != lastGyroT) {
                if (lastGyroT > 0 && gt - lastGyroT > 0 && gt - lastGyroT < 1000) {
                    gyroDts.add(gt - lastGyroT);
                }
                lastGyroT = gt;
            }
        }
        double medianDt = percentile(dts, 0.5);
        double p95Dt = percentile(dts, 0.95);
        int gapCount = 0;
        // For example, a 5 ms median gives a limit of 50 ms, and a 20 ms median gives 120 ms.
        double gapLimit = Math.max(50, medianDt * 6);
        for (double dt : dts) if (dt > gapLimit) gapCount += 1;

        Result r = new Result();
        r.g = g;
        r.f = f;
        r.biasF = biasF;
        r.gbias = gbias;
        r.tiltDeg = tiltDeg(gHat);
        r.mode = mode;
        // For example, a 5 ms median interval gives 200 Hz, and no valid intervals gives 0.
        r.sampleRateHz = medianDt > 0 ? 1000.0 / medianDt : 0;
        double medianGyroDt = percentile(gyroDts, 0.5);
        r.gyroRateHz = medianGyroDt > 0 ? 1000.0 / medianGyroDt : 0;
        r.medianDtMs = medianDt;
        r.p95DtMs = p95Dt;
        r.gapCount = gapCount;
        r.sampleCount = stillSamples.size();
        r.accelStd = stddev(mags, mean(mags));
        r.forwardStd = forwardStd;
        r.gyroStd = gyroStd;
        r.gpsLocked = gpsLocked;
        r.bestSpeedAccuracyMps = bestSpeedAccuracyMps;
        double gpsMedianDt = medianPositiveDiff(gpsTimes);
        r.gpsRateHz = gpsMedianDt > 0 ? 1000.0 / gpsMedianDt : 0;
        result = r;
    }

    /**
     * The recent statistics are recomputed over the buffer on every call, so the UI can see rate
     * and noise even before calibration is done.
     */
    State getState() {
        State st = new State();
        st.stationaryPct = stationaryPct;
        st.gpsLocked = gpsLocked;   // observation only
        st.result = result;
        st.done = result != null;
        st.speedAccuracyMps = bestSpeedAccuracyMps;
        st.sampleRateHz = recentRate();
        st.accelStd = recentAccelStd();
        st.gyroStd = recentGyroStd();
        return st;
    }

    /**
     * Uses at most the last 500 intervals and discards any interval of 100 ms or more, so stalls
     * do not lower the reported rate.
     */
    private double recentRate() {
        if (samples.size() < 3) return 0;
        ArrayList<Double> dts = new ArrayList<>();
        int start = Math.max(1, samples.size() - 500);
        for (int i = start; i < samples.size(); i++) {
            double dt = samples.get(i).t - samples.get(i - 1).t;
            if (dt > 0 && dt < 100) dts.add(dt);
        }
        double m = percentile(dts, 0.5);
        return m > 0 ? 1000.0 / m : 0;
    }

    /**
     * The window covers the 1000 ms before the newest sample's timestamp.
     */
    private double recentAccelStd() {
        if (samples.isEmpty()) return 0;
        ArrayList<Double> v = new ArrayList<>();
        double cutoff = samples.get(samples.size() - 1).t - 1000;
        for (Sample s : samples) if (s.t >= cutoff) v.add(s.magnitude);
        return stddev(v, mean(v));
    }

    /**
     * Measures the spread of the distances of each gyro reading from that window's mean gyro
     * vector.
     */
    private double recentGyroStd() {
        if (samples.isEmpty()) return 0;
        ArrayList<Double> v = new ArrayList<>();
        double cutoff = samples.get(samples.size() - 1).t - 1000;
        Vec3 avg = new Vec3();
        int n = 0;
        for (Sample s : samples) {
            if (s.t >= cutoff) { avg = Vec3.add(avg, s.gyro); n += 1; }
        }
        if (n == 0) return 0;
        avg = Vec3.mul(avg, 1.0 / n);
        for (Sample s : samples) if (s.t >= cutoff) v.add(Vec3.sub(s.gyro, avg).length());
        return stddev(v, mean(v));
    }

    private double tiltDeg(Vec3 gHat) {
        // Uses the absolute value, so facing either way along the axis gives the same tilt; the
        // clamp to [0, 1] keeps acos from returning NaN. For example, a ref of 0.866 gives 30°.
        double ref = Math.abs(mode == MODE_FLAT ? gHat.z : gHat.y);
        return Math.toDegrees(Math.acos(Math.min(1, Math.max(0, ref))));
    }

    // Component of axis perpendicular to the unit gravity direction.
    private static Vec3 horizontalProjection(Vec3 axis, Vec3 gHat) {
        // Computes axis − (axis·ĝ)ĝ, which is correct only when gHat has unit length.
        double d = Vec3.dot(axis, gHat);
        return new Vec3(axis.x - gHat.x * d, axis.y - gHat.y * d, axis.z - gHat.z * d);
    }

    // ---- stats helpers ----
    private static double mean(ArrayList<Double> values) {
        if (values == null || values.isEmpty()) return 0;
        double sum = 0;
        for (double v : values) sum += v;
        return sum / values.size();
    }

    /**
     * Population SD: it divides by n, not by n − 1.
     */
    private static double stddev(ArrayList<Double> values, double mean) {
        if (values == null || values.isEmpty()) return 0;
        double sum = 0;
        for (double v : values) {
            double d = v - mean;
            sum += d * d;
        }
        return Math.sqrt(sum / values.size());
    }

    /**
     * For example, with 10 values, p = 0.95 gives round(8.55) = 9, the largest value, and p = 0.5
     * gives round(4.5) = 5, the sixth value.
     */
    private static double percentile(ArrayList<Double> values, double p) {
        if (values == null || values.isEmpty()) return 0;
        ArrayList<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // nearest-rank index, rounded
        int i = (int) Math.round((sorted.size() - 1) * p);
        i = Math.max(0, Math.min(sorted.size() - 1, i));
        return sorted.get(i);
    }

    private static double medianPositiveDiff(ArrayList<Double> times) {
        if (times == null || times.size() < 2) return 0;
        ArrayList<Double> vals = new ArrayList<>();
        for (int i = 1; i < times.size(); i++) {
            double dt = times.get(i) - times.get(i - 1);
            // Discards non-positive differences and gaps of 10 s or more before taking the median.
            if (dt > 0 && dt < 10000) vals.add(dt);
        }
        return percentile(vals, 0.5);
    }
}
