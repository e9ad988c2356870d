/*
 * Unit tests of the pure rules on TestResultRecord and PrecisionEstimator; the only test double is
 * TestKit.run, which builds records in memory.
 */
package com.peldatro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The grading and official-ranking rules that results, uploads and the leaderboard rest on. */
public class RecordRulesTest {
    private static final TestResultRecord.UploadState LOCAL = TestResultRecord.UploadState.LOCAL;

    @Test
    public void officialRankingNeedsACatalogueVehicleAndAPlausibleTime() {
        assertTrue(TestKit.run(5.23, "tesla-model3-2024-perf", "Tesla", LOCAL).eligibleForOfficialRanking());
        // A run without a vehicle cannot rank.
        assertFalse(TestKit.run(5.23, null, null, LOCAL).eligibleForOfficialRanking());
        // Ids starting "custom:" (what the picker gives custom vehicles) are excluded.
        assertFalse(TestKit.run(5.23, "custom:tuned", "改装车", LOCAL).eligibleForOfficialRanking());
        // 1.49 s is below the plausible range, even for a catalogue vehicle.
        assertFalse(TestKit.run(1.49, "tesla-model3-2024-perf", "Tesla", LOCAL).eligibleForOfficialRanking());
        // A run without calibration or quality never qualifies.
        assertFalse(TestResultRecord.from(null, null, null).withVehicle("tesla-model3-2024-perf", "Tesla")
                .eligibleForOfficialRanking());
    }

    @Test
    public void performanceGradeBoundaries() {
        // Boundaries are inclusive: up to 4.0 is S, over 4.0 up to 6.0 is A, over 6.0 is B, and a
        // missing time is a dash.
        assertEquals("S", TestResultRecord.performanceGrade(4.0));
        assertEquals("A", TestResultRecord.performanceGrade(4.01));
        assertEquals("A", TestResultRecord.performanceGrade(6.0));
        assertEquals("B", TestResultRecord.performanceGrade(6.01));
        assertEquals("—", TestResultRecord.performanceGrade(null));
    }

    @Test
    public void qualityGradeFollowsTheUpperErrorBound() {
        // With no diagnostics the estimate is D, and the warning names the missing sensors.
        QualityReport unknown = PrecisionEstimator.preliminary(null);
        assertEquals("D", unknown.grade);
        assertEquals("缺少加速度计或陀螺仪", unknown.warningText());

        DeviceDiagnostics.Snapshot phone = new DeviceDiagnostics.Snapshot();
        phone.hasAccelerometer = phone.hasGyroscope = phone.hasGps = true;
        phone.accelRateHz = phone.gyroRateHz = 400;
        Calibration.Result still = new Calibration.Result();
        still.sampleRateHz = 400;
        still.gpsLocked = true;
        // At 400 Hz with GPS locked the grade is A.
        assertEquals("A", PrecisionEstimator.afterCalibration(phone, still).grade);
        still.gpsLocked = false;
        QualityReport noGps = PrecisionEstimator.afterCalibration(phone, still);
        // Losing only the GPS lock drops the grade two steps, to C.
        assertEquals("C", noGps.grade);
        assertEquals("校准时未获得可靠 GPS 速度", noGps.warningText());
        // A result without a calibration takes the mount term at its cap.
        assertEquals("D", PrecisionEstimator.forResult(phone, null, new TimerEngine.Result()).grade);
    }
}
