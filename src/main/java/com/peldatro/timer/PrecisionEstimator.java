/*
 * Turns device capabilities, calibration statistics and a finished run into a QualityReport with
 * an expected timing error band, a letter grade, a source label and warnings. The builders stack:
 * forResult starts from afterCalibration, which starts from preliminary. Warnings from earlier
 * stages stay in the list, while later stages overwrite the error band. When a stage's own input
 * is null, it returns the previous stage's report unchanged. Every completed stage regrades from
 * errorHighS.
 */
package com.peldatro.timer;

final class PrecisionEstimator {
    private PrecisionEstimator() {}

    static QualityReport preliminary(DeviceDiagnostics.Snapshot d) {
        QualityReport q = new QualityReport();
        q.imuRateHz = d == null ? 0 : d.maxImuRateHz();
        // Bands are chosen by IMU rate and GPS. For example, 250 Hz without GPS falls to the 200
        // Hz tier (0.25–0.55 s, grade C). A null snapshot, or one that cannot measure, takes the
        // widest band.
        if (d != null && d.canMeasure()) {
            if (q.imuRateHz >= 300 && d.hasGps) { q.errorLowS = .20; q.errorHighS = .40; }
            else if (q.imuRateHz >= 200) { q.errorLowS = .25; q.errorHighS = .55; }
            else if (q.imuRateHz >= 50) { q.errorLowS = .40; q.errorHighS = .80; q.warnings.add("IMU 采样率偏低"); }
            else { q.errorLowS = .70; q.errorHighS = 1.20; q.warnings.add("IMU 能力不足"); }
        } else { q.errorLowS = .80; q.errorHighS = 1.50; q.warnings.add("缺少加速度计或陀螺仪"); }
        if (d != null && !d.hasGps) q.warnings.add("无 GPS，结果仅由 IMU 推算");
        setGrade(q);
        return q;
    }

    static QualityReport afterCalibration(DeviceDiagnostics.Snapshot d, Calibration.Result c) {
        QualityReport q = preliminary(d);
        if (c == null) return q;
        q.imuRateHz = c.sampleRateHz;
        q.accelNoiseMps2 = c.forwardStd;
        q.gyroNoiseRadps = c.gyroStd;
        q.gnssSpeedAccuracyMps = c.bestSpeedAccuracyMps;
        // Penalties add to a 0.18 s base. For 250 Hz, forward std 0.10, gyro std 0.005, no gaps
        // and locked GPS under 1 m/s, high = 0.18 + 0.04 + 0.08 = 0.30 and low = 0.186, which
        // grades B.
        double high = 0.18;
        if (c.sampleRateHz < 300) high += c.sampleRateHz >= 200 ? .04 : .14;
        if (c.forwardStd > .05) high += Math.min(.30, (c.forwardStd - .05) * 1.6);
        if (c.gyroStd > .005) high += Math.min(.20, (c.gyroStd - .005) * 8.0);
        if (c.gapCount > 0) high += Math.min(.20, c.gapCount * .02);
        if (!c.gpsLocked) { high += .18; q.warnings.add("校准时未获得可靠 GPS 速度"); }
        else if (c.bestSpeedAccuracyMps != null && c.bestSpeedAccuracyMps > 1.0) { high += .12; q.warnings.add("GPS 速度精度偏低"); }
        if (c.sampleRateHz < 200) q.warnings.add("实际 IMU 采样率低于 200 Hz");
        if (c.forwardStd > .15) q.warnings.add("安装处振动或手机未完全静止");
        q.errorHighS = clamp(high, .18, 1.20);
        q.errorLowS = clamp(q.errorHighS * .62, .12, q.errorHighS);
        q.source = c.gpsLocked ? "IMU + GNSS 可融合" : "仅 IMU 预估";
        setGrade(q);
        return q;
    }

    static QualityReport forResult(DeviceDiagnostics.Snapshot d, Calibration.Result c, TimerEngine.Result r) {
        QualityReport q = afterCalibration(d, c);
        if (r == null) return q;
        q.acceptedGnss = r.acceptedGnss;
        q.rejectedGnss = r.rejectedGnss;
        q.source = r.acceptedGnss > 0 ? "时间对齐 IMU + GNSS" : "仅 IMU";
        double startSigma = "gps".equals(r.launchSource) ? .20 : .06;
        double finalAccel = Math.max(1.0, Math.abs(r.finalAccelMps2));
        // Velocity spread divided by acceleration gives a time error at the crossing. The variance
        // floor keeps that spread at 0.05 m/s or more, and the 1 m/s² acceleration floor stops a
        // near-zero acceleration from inflating it.
        double crossingSigma = Math.sqrt(Math.max(.0025, r.velocityVariance)) / finalAccel;
        // With no calibration the mount noise is unknown, so the term takes its 0.35 cap.
        double mountSigma = c == null ? .35 : Math.min(.35, c.forwardStd * Math.max(1.0, r.t0100 == null ? 5.0 : r.t0100) / finalAccel + .05);
        double gapSigma = Math.min(.30, r.imuGaps * .025);
        // Independent terms combine in quadrature. With a non-GPS launch (0.06), crossing 0.05,
        // mount 0.10·6/4+0.05 = 0.20 and no gaps, sigma ≈ 0.215 and high ≈ 0.35, which grades C if
        // GNSS was accepted and verified.
        double modelSigma = Math.sqrt(startSigma*startSigma + crossingSigma*crossingSigma + mountSigma*mountSigma + gapSigma*gapSigma);
        double high = Math.max(.16, modelSigma * 1.64);
        if (r.acceptedGnss == 0) { high += .18; q.warnings.add("本次没有可信 GNSS 速度参与融合"); }
        if (!r.endpointGnssVerified) { high += .08; q.warnings.add("100 km/h 终点未获得后续 GNSS 复核"); }
        if (r.rejectedGnss > 0) q.warnings.add("已拒绝 " + r.rejectedGnss + " 个异常 GNSS 样本");
        if (r.imuGaps > 0) q.warnings.add("检测到 " + r.imuGaps + " 个 IMU 采样缺口");
        q.errorHighS = clamp(high, .16, 1.50);
        q.errorLowS = clamp(q.errorHighS * .62, .10, q.errorHighS);
        setGrade(q);
        return q;
    }

    private static void setGrade(QualityReport q) {
        // Grade depends only on errorHighS: up to 0.20 is A, up to 0.35 is B, up to 0.60 is C, and
        // anything wider is D.
        if (q.errorHighS <= .20) q.grade = "A";
        else if (q.errorHighS <= .35) q.grade = "B";
        else if (q.errorHighS <= .60) q.grade = "C";
        else q.grade = "D";
    }
    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
