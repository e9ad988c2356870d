/*
 * Times a standing-start run from IMU and GNSS samples, reporting 0–60 and 0–100 km/h times.
 * pushImu removes gravity from each accelerometer sample using the attitude and calibration,
 * projects it onto the forward axis and low-pass filters it. While ARMED it watches that value for
 * a launch. Afterwards it feeds a two-state velocity/accel-bias filter that draws a speed curve.
 * pushGnss can start a run by itself, and after launch it triggers a full time-ordered replay of
 * stored motions and fixes through the same filter. The state moves ARMED → CONFIRMING → RUNNING →
 * VERIFYING → FINISHED, falls back to ARMED if confirmation fails, and getResult reads out the
 * finished figures.
 */
package com.peldatro.timer;

import java.util.ArrayList;
import java.util.Comparator;

final class TimerEngine {
    /**
     * FINISHED is terminal: both push methods and finishEarly ignore further input once it is
     * reached.
     */
    static final int ARMED = 0, CONFIRMING = 1, RUNNING = 2, VERIFYING = 3, FINISHED = 4;
    private static final double LAUNCH_HOLD_MS = 220;
    private static final double CONFIRM_WINDOW_MS = 3000;
    /**
     * Speeds here are in m/s, so 6 km/h is about 1.67 m/s and 100 km/h about 27.8 m/s, matching
     * filter.v.
     */
    private static final double CONFIRM_SPEED = 6 / 3.6;
    private static final double V_60 = 60 / 3.6;
    private static final double V_100 = 100 / 3.6;
    private static final double VERIFY_WINDOW_MS = 1500;
    private static final double HISTORY_MS = 30000;
    private static final double GPS_HISTORY_WINDOW_MS = 3000;
    /**
     * Time constant in seconds, about 0.00796 s, used to derive the per-sample smoothing factor in
     * pushImu.
     */
    private static final double LPF_RC = 1 / (2 * Math.PI * 20); // 20 Hz cut-off

    private final Calibration.Result calib;
    final Attitude att = new Attitude();
    private final ArrayList<Motion> prelaunch = new ArrayList<>();
    private final ArrayList<Motion> motions = new ArrayList<>();
    private final ArrayList<GpsObservation> gps = new ArrayList<>();
    private final ArrayList<CurvePt> curve = new ArrayList<>();
    private double launchThreshold;

    int state = ARMED;
    /**
     * All of these are times in ms on the sample clock, with null meaning not yet set; IMU and
     * GNSS times are compared directly.
     */
    private Double launchT, t0, thresholdCrossT, t60c, candidateT100, t100c;
    String launchSource;
    String finishReason;
    private FilterState filter;
    private double lastImuT = Double.NaN;
    private double aFilt = Double.NaN;
    private int imuGaps;
    private int acceptedGnss;
    private int rejectedGnss;
    private boolean endpointGnssVerified;
    private double maxAccelG;
    private double vMax;
    private double maxGpsKmh;

    TimerEngine(Calibration.Result calib) {
        this.calib = calib;
        att.setGravity(calib.g);
        att.setGyroBias(calib.gbias);
        // The threshold is eight forward-noise deviations clamped to [0.45, 1.5]; forwardStd 0.1
        // gives 0.8, while 0.02 gives 0.16, which rises to 0.45.
        launchThreshold = Math.max(0.45, Math.min(1.5, calib.forwardStd * 8));
    }

    void pushImu(ImuSample s) {
        if (s == null || s.accel == null || state == FINISHED) return;
        final double t = s.tMs;
        final double dt = !Double.isFinite(lastImuT) ? 0.0 : t - lastImuT;
        // The first sample counts as usable with dt 0; later ones need 0 < dt ≤ gapThreshold, so
        // repeated, backwards or gapped timestamps are counted and give the attitude a zero step.
        final boolean usableDt = !Double.isFinite(lastImuT) || (dt > 0.0 && dt <= gapThreshold());
        if (Double.isFinite(lastImuT) && !usableDt) imuGaps++;
        lastImuT = t;
        att.correctionArmed = state == ARMED && thresholdCrossT == null;
        att.update(s.gyro, usableDt ? dt / 1000.0 : 0.0, s.accel);
        final Vec3 gravityDevice = att.toDevice(calib.g);
        final Vec3 forwardDevice = att.toDevice(calib.f);
        final Vec3 gravityFree = Vec3.sub(s.accel, gravityDevice);
        // Forward acceleration in the calibrated frame, minus the calibrated forward bias.
        double sample = Vec3.dot(gravityFree, forwardDevice) - calib.biasF;
        // One-pole low-pass factor: a 10 ms step gives 0.01/(0.01+0.00796) ≈ 0.557, and a fixed
        // 0.25 is used when dt is unusable.
        final double alpha = usableDt && dt > 0.0
                ? (dt / 1000.0) / ((dt / 1000.0) + LPF_RC) : 0.25;
        // The first finite sample seeds the filter directly instead of blending from NaN.
        aFilt = Double.isFinite(aFilt) ? aFilt + alpha * (sample - aFilt) : sample;
        // The rolling prelaunch buffer is fed in every state, so a launch can look back up to 1 s.
        addPrelaunch(t, aFilt);
        switch (state) {
            case ARMED -> detectLaunch(t);
            case CONFIRMING, RUNNING, VERIFYING -> {
                // The motion is stored and integrated before the confirmation and verification
                // checks read the updated filter.
                appendMotion(t, aFilt, usableDt);
                if (state == CONFIRMING) confirmLaunch(t);
                evaluateVerification(t);
            }
            default -> {}
        }
    }

    void pushGnss(GnssSample s) {
        if (s == null || !s.hasSpeed() || state == FINISHED) return;
        maxGpsKmh = Math.max(maxGpsKmh, s.speedMps * 3.6);
        gps.add(new GpsObservation(s));
        trimGps(s.measurementTMs);
        if (state == ARMED) {
            // A missing accuracy counts as 2.0 and so fails the 1.5 limit: a GNSS launch needs a
            // reported speed accuracy.
            final double acc = s.speedAccuracyMps != null ? s.speedAccuracyMps : 2.0;
            if (s.speedMps > 5 / 3.6 && acc <= 1.5) beginGpsLaunch(s);
        } else {
            // After launch each fix replays the whole run; verification uses lastImuT, which is
            // NaN before any IMU sample and then makes it return at once.
            recomputeFusion();
            evaluateVerification(lastImuT);
        }
    }

    private void addPrelaunch(double t, double a) {
        prelaunch.add(new Motion(t, a));
        final double cutoff = t - 1000.0;
        while (!prelaunch.isEmpty() && prelaunch.get(0).t < cutoff) prelaunch.remove(0);
    }

    /**
     * Hysteresis: the first rise above the threshold fixes the crossing time and start estimate,
     * and the value must stay above 0.65× the threshold for 220 ms; with threshold 0.8 a dip below
     * 0.52 resets it.
     */
    private void detectLaunch(double t) {
        if (aFilt > launchThreshold) {
            if (thresholdCrossT == null) {
                thresholdCrossT = t;
                launchT = estimateMovementStart(t);
            }
            if (t - thresholdCrossT >= LAUNCH_HOLD_MS) beginImuLaunch();
        } else if (aFilt < launchThreshold * 0.65) {
            thresholdCrossT = null;
            launchT = null;
        }
    }

    /**
     * Walks back from the newest prelaunch value for at most 350 ms and returns the first one at
     * or below the quiet level; with none, it returns the oldest value inside that span.
     */
    private double estimateMovementStart(double t) {
        final double quietThreshold = Math.max(0.25, calib.forwardStd * 4.0);
        double candidate = t;
        for (int i = prelaunch.size() - 1; i >= 0; i--) {
            final Motion p = prelaunch.get(i);
            if (t - p.t > 350.0) break;
            candidate = p.t;
            if (Math.abs(p.a) <= quietThreshold) return p.t;
        }
        return candidate;
    }

    private void beginImuLaunch() {
        if (launchT == null) return;
        t0 = launchT;
        launchSource = "accel";
        state = CONFIRMING;
        motions.clear();
        // Prelaunch values from t0 on are copied so the replay integrates the acceleration seen
        // before the launch was declared.
        for (Motion p : prelaunch)
            if (p.t >= t0) motions.add(new Motion(p.t, p.a));
        recomputeFusion();
    }

    private void beginGpsLaunch(GnssSample s) {
        t0 = s.measurementTMs;
        launchSource = "gps";
        // A GNSS launch skips CONFIRMING, since the fix already shows movement above 5 km/h.
        state = RUNNING;
        motions.clear();
        for (Motion p : prelaunch)
            if (p.t >= t0) motions.add(new Motion(p.t, p.a));
        recomputeFusion();
    }

    private void confirmLaunch(double t) {
        // The run is confirmed once filtered speed reaches 6 km/h; otherwise it is abandoned 3 s
        // after t0.
        if (filter != null && filter.v >= CONFIRM_SPEED) state = RUNNING;
        else if (t0 != null && t - t0 > CONFIRM_WINDOW_MS) abortLaunch();
    }

    private void abortLaunch() {
        state = ARMED;
        thresholdCrossT = launchT = t0 = t60c = candidateT100 = null;
        motions.clear();
        curve.clear();
        filter = null;
        att.reset();
        att.setGyroBias(calib.gbias);
    }

    private void appendMotion(double t, double a, boolean usableDt) {
        if (t0 == null || t < t0) return;
        final Motion m = new Motion(t, a);
        motions.add(m);
        trimMotions(t);
        if (filter == null) {
            recomputeFusion();
            return;
        }
        // Samples that cannot be integrated now stay in motions, so the next replay still uses
        // them.
        if (!usableDt || t <= filter.t) return;
        // The previous curve point is read before the new one is added, so the crossing check sees
        // the segment just completed.
        final CurvePt previous = curve.isEmpty() ? null : curve.get(curve.size() - 1);
        predict(filter, t, a);
        final double kmh = Math.max(0, filter.v * 3.6);
        final CurvePt point = new CurvePt((t - t0) / 1000.0, kmh);
        curve.add(point);
        updateExtremes(a, kmh);
        checkIncrementalCrossing(previous, point);
    }

    /**
     * Rebuilds the filter, curve, acceptance counts and extremes from scratch. Sorted motions and
     * fixes are merged by time, and each fix is applied before the first motion later than it.
     */
    private void recomputeFusion() {
        if (t0 == null) return;
        motions.sort(Comparator.comparingDouble(m -> m.t));
        gps.sort(Comparator.comparingDouble(g -> g.sample.measurementTMs));
        for (GpsObservation g : gps) g.accepted = false;
        acceptedGnss = rejectedGnss = 0;
        curve.clear();
        t60c = null;
        maxAccelG = vMax = 0.0;

        FilterState f = initialFilter();
        int gi = 0;
        while (gi < gps.size() && gps.get(gi).sample.measurementTMs < t0) gi++;
        for (Motion m : motions) {
            if (m.t < t0) continue;
            while (gi < gps.size() && gps.get(gi).sample.measurementTMs <= m.t) {
                GpsObservation g = gps.get(gi++);
                final double gt = g.sample.measurementTMs;
                // A fix older than the filter time, or more than 3 s after it, is applied without
                // a holding prediction.
                if (gt >= f.t && gt - f.t <= GPS_HISTORY_WINDOW_MS) predictHolding(f, gt);
                applyGpsUpdate(f, g);
            }
            if (m.t > f.t) predict(f, m.t, m.a);
            final double kmh = Math.max(0.0, f.v * 3.6);
            curve.add(new CurvePt((m.t - t0) / 1000.0, kmh));
            updateExtremes(m.a, kmh);
        }
        filter = f;

        Double c60 = null;
        Double c100 = null;
        for (int i = 1; i < curve.size(); i++) {
            final CurvePt a = curve.get(i - 1);
            final CurvePt b = curve.get(i);
            if (c60 == null && a.v < 60 && b.v >= 60)
                c60 = t0 + interpolateCrossingSeconds(a, b, 60) * 1000.0;
            if (c100 == null && a.v < 100 && b.v >= 100)
                c100 = t0 + interpolateCrossingSeconds(a, b, 100) * 1000.0;
        }
        t60c = c60;
        // A replay can set or withdraw the 100 km/h candidate only while RUNNING or VERIFYING, so
        // CONFIRMING is never moved here.
        if ((state == RUNNING || state == VERIFYING) && c100 != null) {
            candidateT100 = c100;
            state = VERIFYING;
        } else if (state == VERIFYING) {
            candidateT100 = null;
            state = RUNNING;
        }
    }

    private FilterState initialFilter() {
        final FilterState f = new FilterState();
        f.t = t0;
        f.a = 0.0;
        f.v = 0.0;
        f.bias = 0.0;
        // The run starts at rest with velocity variance 0.04 (0.2 m/s squared); bias variance has
        // a floor of 0.0025.
        f.pvv = 0.04;
        f.pvb = 0.0;
        f.pbb = Math.max(0.0025, calib.forwardStd * calib.forwardStd);
        return f;
    }

    /**
     * Trapezoidal integration of old and new acceleration minus bias, with the step capped at the
     * gap threshold; a=2, newA=3, bias=0.1 and dt=0.01 s add 0.024 m/s.
     */
    private void predict(FilterState f, double t, double newA) {
        final double dtSec = (t - f.t) / 1000.0;
        if (!(dtSec > 0)) {
            f.a = newA;
            return;
        }
        final double dt = Math.min(dtSec, gapThreshold() / 1000.0);
        f.v += ((f.a + newA) * 0.5 - f.bias) * dt;
        propagateCovariance(f, dt);
        f.t = t;
        f.a = newA;
    }

    /**
     * Carries the last acceleration forward to a fix time without replacing it, so the fix is
     * compared with a current velocity.
     */
    private void predictHolding(FilterState f, double t) {
        final double dtSec = (t - f.t) / 1000.0;
        if (!(dtSec > 0)) return;
        final double dt = Math.min(dtSec, gapThreshold() / 1000.0);
        f.v += (f.a - f.bias) * dt;
        propagateCovariance(f, dt);
        f.t = t;
    }

    /**
     * Covariance step for v' = a − bias, P = F P Fᵀ + Q with F = [[1, −dt], [0, 1]]; q is the
     * acceleration noise deviation, and the bias drifts at 2e-5 per second.
     */
    private void propagateCovariance(FilterState f, double dt) {
        double pvv = f.pvv - 2.0 * dt * f.pvb + dt * dt * f.pbb;
        double pvb = f.pvb - f.pbb * dt;
        double pbb = f.pbb;
        final double q = Math.max(0.04, calib.forwardStd);
        pvv += q * q * dt * dt;
        pbb += 2.0e-5 * dt;
        f.pvv = Math.max(1.0e-6, pvv);
        f.pvb = pvb;
        f.pbb = Math.max(1.0e-7, pbb);
    }

    private void applyGpsUpdate(FilterState f, GpsObservation go) {
        final GnssSample s = go.sample;
        final double accuracy = s.speedAccuracyMps != null ? s.speedAccuracyMps : 1.5;
        // Fixes with no speed, poor speed or position accuracy, a callback delay over 3 s, or a
        // time outside [t0 − 100, lastImuT + 100] ms are counted as rejected.
        if (!s.hasSpeed() || accuracy > 2.0 || s.callbackDelayMs() > 3000
                || (s.horizontalAccuracyM != null && s.horizontalAccuracyM > 50.0)
                || s.measurementTMs < t0 - 100 || s.measurementTMs > lastImuT + 100) {
            rejectedGnss++;
            return;
        }
        // Measurement variance is the squared accuracy, at least 0.04: 0.5 m/s gives 0.25, and
        // below 3 m/s that becomes 1.0.
        double r = Math.max(0.04, accuracy * accuracy);
        // Trust low-speed GNSS speed less.
        if (s.speedMps < 3.0) r *= 4.0;
        final double y = s.speedMps - f.v;
        final double innovation = f.pvv + r;
        // The innovation gate is 4σ of the predicted speed error but never under 5 m/s.
        final double gate = Math.max(5.0, 4.0 * Math.sqrt(innovation));
        if (Math.abs(y) > gate) {
            rejectedGnss++;
            return;
        }
        // Gains for a speed-only measurement: velocity and bias corrections both scale with the
        // same innovation, and velocity is then floored at zero.
        final double kv = f.pvv / innovation;
        final double kb = f.pvb / innovation;
        final double oldVv = f.pvv, oldVb = f.pvb;
        f.v = Math.max(0.0, f.v + kv * y);
        f.bias += kb * y;
        f.pvv = Math.max(1.0e-6, (1.0 - kv) * oldVv);
        f.pvb = (1.0 - kv) * oldVb;
        f.pbb = Math.max(1.0e-7, f.pbb - kb * oldVb);
        go.accepted = true;
        acceptedGnss++;
    }

    /**
     * Live crossing detection between replays. Reaching 100 km/h sets VERIFYING directly, without
     * checking the current state.
     */
    private void checkIncrementalCrossing(CurvePt a, CurvePt b) {
        if (a == null || t0 == null) return;
        if (t60c == null && a.v < 60 && b.v >= 60)
            t60c = t0 + interpolateCrossingSeconds(a, b, 60) * 1000.0;
        if (candidateT100 == null && a.v < 100 && b.v >= 100) {
            candidateT100 = t0 + interpolateCrossingSeconds(a, b, 100) * 1000.0;
            state = VERIFYING;
        }
    }

    /**
     * Linear interpolation: (2.0 s, 55) to (2.1 s, 65) crossing 60 gives 2.05 s; the fraction is
     * clamped to [0, 1], and a flat segment returns b.t.
     */
    private static double interpolateCrossingSeconds(CurvePt a, CurvePt b, double target) {
        final double dv = b.v - a.v;
        if (Math.abs(dv) < 1.0e-9) return b.t;
        final double f = (target - a.v) / dv;
        return a.t + Math.max(0.0, Math.min(1.0, f)) * (b.t - a.t);
    }

    private void evaluateVerification(double currentTime) {
        if (state != VERIFYING || candidateT100 == null || !Double.isFinite(currentTime)) return;
        final boolean verified = hasAcceptedGnssAtOrAfter(candidateT100);
        // Finishes when an accepted fix at or after the candidate exists, or 1.5 s after it
        // without one, recording which case occurred.
        if (verified || currentTime - candidateT100 >= VERIFY_WINDOW_MS) {
            endpointGnssVerified = verified;
            t100c = candidateT100;
            finishReason = "reached100";
            state = FINISHED;
        }
    }

    private boolean hasAcceptedGnssAtOrAfter(double t) {
        for (GpsObservation g : gps)
            if (g.accepted && g.sample.measurementTMs >= t) return true;
        return false;
    }

    private void updateExtremes(double a, double kmh) {
        maxAccelG = Math.max(maxAccelG, a / 9.81);
        vMax = Math.max(vMax, kmh);
    }

    private double gapThreshold() {
        // Six median sample intervals with a 50 ms floor: 10 ms gives 60 ms, and 5 ms gives 50 ms.
        return Math.max(50.0, calib.medianDtMs > 0 ? calib.medianDtMs * 6.0 : 50.0);
    }

    /**
     * Once launched, keeps every motion from t0 on and nothing before it; otherwise the last 30 s.
     * A replay only sees what is kept, so it always starts at launch.
     */
    private void trimMotions(double now) {
        final double cutoff = t0 != null ? t0 : now - HISTORY_MS;
        while (!motions.isEmpty() && motions.get(0).t < cutoff) motions.remove(0);
    }

    private void trimGps(double now) {
        // Fixes from t0 on stay for the replay; older ones go after 30 s.
        final double cutoff = t0 != null ? Math.min(t0, now - HISTORY_MS) : now - HISTORY_MS;
        while (!gps.isEmpty() && gps.get(0).sample.measurementTMs < cutoff) gps.remove(0);
    }

    /**
     * Stopping manually keeps a pending 100 km/h candidate as the result; otherwise the run ends
     * as aborted.
     */
    void finishEarly() {
        if (state != RUNNING && state != VERIFYING) return;
        if (state == VERIFYING && candidateT100 != null) {
            t100c = candidateT100;
            endpointGnssVerified = hasAcceptedGnssAtOrAfter(t100c);
            finishReason = "reached100";
        } else {
            finishReason = "aborted";
        }
        state = FINISHED;
    }

    double getLiveSpeedKmh() {
        return filter != null ? Math.max(0, filter.v * 3.6) : 0.0;
    }

    double getLiveAccelG() {
        return Double.isFinite(aFilt) ? aFilt / 9.81 : 0.0;
    }

    double getLiveElapsed() {
        if (t0 == null) return 0.0;
        return Double.isFinite(lastImuT) ? Math.max(0.0, (lastImuT - t0) / 1000.0) : 0.0;
    }

    Result getResult() {
        final Result r = new Result();
        r.state = state;
        r.reached100 = t100c != null;
        // Reported times are seconds from t0, and 60–100 is the difference of the two crossings.
        r.t0100 = t100c != null && t0 != null ? (t100c - t0) / 1000.0 : null;
        r.t060 = t60c != null && t0 != null ? (t60c - t0) / 1000.0 : null;
        r.t60100 = t100c != null && t60c != null ? (t100c - t60c) / 1000.0 : null;
        r.dist0100 = r.t0100 != null ? distanceTo(r.t0100) : null;
        r.maxAccelG = maxAccelG;
        r.vMax = vMax;
        r.maxGpsKmh = maxGpsKmh;
        r.finishReason = finishReason;
        r.launchSource = launchSource;
        r.gpsFixes = gps.size();
        r.acceptedGnss = acceptedGnss;
        r.rejectedGnss = rejectedGnss;
        // Gaps seen during calibration are added to those counted here.
        r.imuGaps = imuGaps + calib.gapCount;
        // Without a filter the variance is reported as 1.0.
        r.velocityVariance = filter != null ? filter.pvv : 1.0;
        // Filtered forward acceleration nearest the 100 km/h crossing, or nearest the last IMU
        // time if it was not reached.
        r.finalAccelMps2 = accelerationNear(t100c != null ? t100c : lastImuT);
        r.endpointGnssVerified = endpointGnssVerified;
        r.curve = new ArrayList<>(curve);
        r.validity = validity(r);
        return r;
    }

    /**
     * The checks are ordered: no accepted fix gives unvalidated even when GNSS speed was high.
     */
    private String validity(Result r) {
        if (r.acceptedGnss == 0) return "unvalidated";
        if (r.maxGpsKmh >= 50 && r.endpointGnssVerified) return "valid";
        if (r.maxGpsKmh < 20) return "invalid";
        return "uncertain";
    }

    /**
     * Trapezoidal area under the speed curve up to endSeconds; the last segment is cut with
     * interpolated speed, so 0→36 km/h over 1 s adds 5 m.
     */
    private double distanceTo(double endSeconds) {
        if (curve.size() < 2) return 0.0;
        double meters = 0.0;
        for (int i = 1; i < curve.size(); i++) {
            final CurvePt a = curve.get(i - 1), b = curve.get(i);
            if (a.t >= endSeconds) break;
            final double right = Math.min(b.t, endSeconds);
            final double frac = b.t > a.t ? (right - a.t) / (b.t - a.t) : 0.0;
            final double vRight = a.v + (b.v - a.v) * frac;
            final double avgMps = ((a.v + vRight) * 0.5) / 3.6;
            meters += avgMps * Math.max(0.0, right - a.t);
            if (b.t >= endSeconds) break;
        }
        return meters;
    }

    private double accelerationNear(double t) {
        // The nearest stored motion is found by a linear scan, and 1.0 is returned when there is
        // none or the time is not finite.
        if (!Double.isFinite(t) || motions.isEmpty()) return 1.0;
        Motion best = motions.get(0);
        double bestDt = Math.abs(best.t - t);
        for (Motion m : motions) {
            final double d = Math.abs(m.t - t);
            if (d < bestDt) {
                best = m;
                bestDt = d;
            }
        }
        return best.a;
    }

    private static final class Motion {
        double t;
        double a;

        Motion(double t, double a) {
            this.t = t;
            this.a = a;
        }
    }

    private static final class GpsObservation {
        GnssSample sample;
        boolean accepted;

        GpsObservation(GnssSample s) {
            sample = s;
        }
    }

    /**
     * t is in ms, a is the last filtered acceleration in m/s², v and bias are in m/s and m/s², and
     * the p fields are the covariance entries.
     */
    private static final class FilterState {
        double t;
        double a;
        double v;
        double bias;
        double pvv;
        double pvb;
        double pbb;
    }

    /**
     * t is seconds since t0, and v is km/h floored at zero.
     */
    static final class CurvePt {
        double t;
        double v;

        CurvePt(double t, double v) {
            this.t = t;
            this.v = v;
        }
    }

    static final class Result {
        int state;
        boolean reached100;
        Double t0100;
        Double t060;
        Double t60100;
        Double dist0100;
        double maxAccelG;
        double vMax;
        double maxGpsKmh;
        String finishReason;
        String launchSource;
        int gpsFixes;
        int acceptedGnss;
        int rejectedGnss;
        int imuGaps;
        double velocityVariance;
        double finalAccelMps2;
        boolean endpointGnssVerified;
        String validity;
        ArrayList<CurvePt> curve;
    }
}
