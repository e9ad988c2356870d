package com.peldatro.timer;

/**
 * Hand-held attitude estimator: a unit-quaternion gyro integration
 * with a small accelerometer tilt-error correction.
 *
 * State is a unit quaternion {w, x, y, z} with an online-learned
 * gyro-bias estimate; gravity vector and gyro bias can be seeded
 * from calibration.
 *
 * Each IMU sample:
 *   - when correction is armed and the accel-norm gate passes while
 *     the rotation rate is below maxCorrRate, learn gyro bias
 *     (onlineBiasGain) and apply a small tilt-error correction
 *     toward gravity;
 *   - integrate q <- q + 0.5 * dt * q * (0, gyro - bias), normalized.
 *
 * toDevice(g) rotates a vector from world to device frame
 * (q^-1 * v * q).
 */
final class Attitude {
    // 1 g, m/s^2 -- the accel-norm reference.
    private static final double G_REF = 9.81;

    double w = 1, x = 0, y = 0, z = 0;     // unit quaternion
    Vec3 biasEst = new Vec3();              // learned gyro bias
    Vec3 g0 = null;                          // calibrated gravity

    // Enables the accelerometer tilt correction; default false.
    boolean correctionArmed = false;

    // ----- tunables -----
    double corrGain = 0.15;     // fraction of angle corrected/step
    double gatePct = 0.01;      // accel gate, ± fraction of g
    double maxCorrRate = 0.3;   // rad/s rotation-rate limit for correction
    double onlineBiasGain = 0.02;

    void setGravity(Vec3 gravity) { g0 = gravity; }
    void setGyroBias(Vec3 bias) {
        this.biasEst = (bias != null) ? new Vec3(bias.x, bias.y, bias.z) : new Vec3();
    }

    void reset() {
        w = 1; x = 0; y = 0; z = 0;
        biasEst = new Vec3();
    }

    // Integrate one gyro sample; correct tilt when the accel-norm
    // gate passes.
    void update(Vec3 gyroRadS, double dtSec, Vec3 accel) {
        // Written as !(dt > 0) so NaN is rejected along with zero and negative steps; such a
        // sample changes nothing, correction included.
        if (!(dtSec > 0)) return;
        // A null gyro reads as zero rate.
        double wx = gyroRadS != null ? gyroRadS.x : 0;
        double wy = gyroRadS != null ? gyroRadS.y : 0;
        double wz = gyroRadS != null ? gyroRadS.z : 0;
        if (!Double.isFinite(wx) || !Double.isFinite(wy) || !Double.isFinite(wz)) return;

        // accelerometer correction -- only when armed
        if (correctionArmed && accel != null && g0 != null) {
            double am = accel.length();
            double wMag = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // With gatePct 0.01, |accel| must lie within ±0.0981 of 9.81, i.e. 9.7119 to 9.9081
            // m/s².
            boolean accelOk = Math.abs(am - G_REF) < gatePct * G_REF;
            if (accelOk && wMag < maxCorrRate) {
                // gate passed -> near still: learn gyro bias
                biasEst.x += onlineBiasGain * (wx - biasEst.x);
                biasEst.y += onlineBiasGain * (wy - biasEst.y);
                biasEst.z += onlineBiasGain * (wz - biasEst.z);
                // Runs before integration, so this sample already uses the updated bias and the
                // corrected attitude.
                correctTilt(accel);
            }
        }

        // bias-corrected body increment
        double cx = wx - biasEst.x;
        double cy = wy - biasEst.y;
        double cz = wz - biasEst.z;
        double[] dq = qMul(new double[]{w, x, y, z}, new double[]{0, cx, cy, cz});
        // First-order step q + 0.5·dt·q⊗(0,ω). It slowly drifts off unit length, hence the
        // normalization.
        double half = 0.5 * dtSec;
        double[] nq = normalizeQ(new double[]{
                w + half * dq[0],
                x + half * dq[1],
                y + half * dq[2],
                z + half * dq[3]});
        w = nq[0]; x = nq[1]; y = nq[2]; z = nq[3];
    }

    // Small rotation aligning estimated gravity with the
    // accelerometer direction.
    private void correctTilt(Vec3 a) {
        Vec3 gp = toDevice(g0).normalized();
        Vec3 ap = a.normalized();
        double cx = gp.y * ap.z - gp.z * ap.y;
        double cy = gp.z * ap.x - gp.x * ap.z;
        double cz = gp.x * ap.y - gp.y * ap.x;
        double cMag = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double dotv = Vec3.dot(gp, ap);
        // A near-zero cross product means gravity and accel are parallel, so there is no rotation
        // axis.
        if (cMag < 1e-6 || dotv < 0) return;     // no usable axis, or more than 90° apart
        double theta = Math.atan2(cMag, dotv);
        if (theta < 0.001) return;               // tolerance dead-zone
        // Rotates only a fraction of the error: theta 0.1 rad at gain 0.15 gives 0.015 rad. The
        // min caps the step at the full angle if the gain is set above 1.
        double phi = Math.min(theta, corrGain * theta);
        // Dividing by cMag turns the cross product into a unit axis scaled by sin(phi/2). The
        // quaternion is right-multiplied, so the rotation is in the device frame.
        double s = Math.sin(phi / 2) / cMag;
        double c = Math.cos(phi / 2);
        double[] rc = new double[]{c, -s * cx, -s * cy, -s * cz};
        double[] nq = normalizeQ(qMul(new double[]{w, x, y, z}, rc));
        w = nq[0]; x = nq[1]; y = nq[2]; z = nq[3];
    }

    // Rotate a vector from world to device frame
    // (inverse rotation): q^-1 * v * q.
    Vec3 toDevice(Vec3 v) {
        // The conjugate serves as the inverse only because q is kept at unit length.
        double[] qi = new double[]{w, -x, -y, -z};
        double[] qv = new double[]{0, v.x, v.y, v.z};
        double[] r = qMul(qMul(qi, qv), new double[]{w, x, y, z});
        return new Vec3(r[1], r[2], r[3]);
    }

    // Hamilton product, qa * qb, quaternions as {w,x,y,z}.
    static double[] qMul(double[] a, double[] b) {
        return new double[]{
                a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
                a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
                a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
                a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]};
    }

    static double[] normalizeQ(double[] q) {
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        // A near-zero norm resets to identity instead of dividing by almost nothing.
        if (n < 1e-9) return new double[]{1, 0, 0, 0};
        return new double[]{q[0] / n, q[1] / n, q[2] / n, q[3] / n};
    }
}
