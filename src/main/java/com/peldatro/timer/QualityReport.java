/*
 * Holds an estimated timing error band, grade, source label and warnings. The defaults (grade D,
 * 0.6–1.2 s) stand until an estimator overwrites them.
 */
package com.peldatro.timer;

import java.util.ArrayList;
import java.util.List;

final class QualityReport {
    String grade = "D";
    double errorLowS = 0.6, errorHighS = 1.2;
    double imuRateHz, accelNoiseMps2, gyroNoiseRadps;
    int acceptedGnss, rejectedGnss;
    Double gnssSpeedAccuracyMps;
    String source = "仅 IMU";
    final ArrayList<String> warnings = new ArrayList<>();
    String errorText() { return String.format("预计 ±%.2f–%.2f s", errorLowS, errorHighS); }
    String headline() { return grade + " 级 · " + errorText(); }
    /**
     * Joins warnings with a full-width semicolon, or returns a fixed message when there are none.
     */
    String warningText() {
        if (warnings.isEmpty()) return "当前质量指标正常";
        StringBuilder b = new StringBuilder(); for (int i=0;i<warnings.size();i++) { if(i>0) b.append("；"); b.append(warnings.get(i)); } return b.toString();
    }
    List<String> warnings() { return warnings; }
}
