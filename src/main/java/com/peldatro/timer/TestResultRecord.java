/*
 * Holds one finished timing run as an immutable value: times, distance, peaks, grades,
 * data-quality counts, a speed curve thinned to about 240 points, and the vehicle and upload
 * details. from builds a new LOCAL record from the engine, calibration and quality outputs, and
 * puts defaults in place of any missing input. withVehicle and withUpload return copies that keep
 * the id, the creation time and every measurement. eligibleForOfficialRanking and performanceGrade
 * turn the stored values into a ranking decision and a letter grade.
 */
package com.peldatro.timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Local record of a completed run, with a compact speed curve.
 */
final class TestResultRecord {
    /**
     * Every record made by from is stamped with this value, and the copy methods keep it
     * unchanged.
     */
    static final String ALGORITHM_VERSION = "fusion-v2.1";

    /**
     * from always starts at LOCAL, and only withUpload moves a record to another state.
     */
    enum UploadState { LOCAL, PENDING, UPLOADING, UPLOADED, FAILED }

    static final class CurveSample {
        final double seconds;
        final double speedKmh;

        CurveSample(double seconds, double speedKmh) {
            this.seconds = seconds;
            this.speedKmh = speedKmh;
        }
    }

    final String resultId;
    final long createdAtMs;
    final String algorithmVersion;
    final boolean reached100;
    final Double t0100;
    final Double t060;
    final Double t60100;
    final Double distanceM;
    final double maxAccelG;
    final double maxSpeedKmh;
    final String performanceGrade;
    final String qualityGrade;
    final double errorLowS;
    final double errorHighS;
    final String validity;
    final String launchSource;
    final int acceptedGnss;
    final int rejectedGnss;
    final int imuGaps;
    final boolean endpointGnssVerified;
    final double imuRateHz;
    final List<CurveSample> curve;
    final String vehicleVariantId;
    final String vehicleLabel;
    final UploadState uploadState;
    final String remoteId;
    final Integer globalRank;
    final Integer vehicleRank;

    TestResultRecord(String resultId, long createdAtMs, String algorithmVersion,
                     boolean reached100, Double t0100, Double t060, Double t60100,
                     Double distanceM, double maxAccelG, double maxSpeedKmh,
                     String performanceGrade, String qualityGrade,
                     double errorLowS, double errorHighS, String validity,
                     String launchSource,
                     int acceptedGnss, int rejectedGnss, int imuGaps,
                     boolean endpointGnssVerified, double imuRateHz,
                     List<CurveSample> curve,
                     String vehicleVariantId, String vehicleLabel,
                     UploadState uploadState, String remoteId,
                     Integer globalRank, Integer vehicleRank) {
        this.resultId = resultId;
        this.createdAtMs = createdAtMs;
        this.algorithmVersion = algorithmVersion;
        this.reached100 = reached100;
        this.t0100 = t0100;
        this.t060 = t060;
        this.t60100 = t60100;
        this.distanceM = distanceM;
        this.maxAccelG = maxAccelG;
        this.maxSpeedKmh = maxSpeedKmh;
        this.performanceGrade = performanceGrade;
        this.qualityGrade = qualityGrade;
        this.errorLowS = errorLowS;
        this.errorHighS = errorHighS;
        this.validity = validity;
        this.launchSource = launchSource;
        this.acceptedGnss = acceptedGnss;
        this.rejectedGnss = rejectedGnss;
        this.imuGaps = imuGaps;
        this.endpointGnssVerified = endpointGnssVerified;
        this.imuRateHz = imuRateHz;
        // The curve is copied and wrapped so that neither the caller's list nor outside code can
        // change a stored record.
        this.curve = Collections.unmodifiableList(new ArrayList<>(curve));
        this.vehicleVariantId = vehicleVariantId;
        this.vehicleLabel = vehicleLabel;
        this.uploadState = uploadState;
        this.remoteId = remoteId;
        this.globalRank = globalRank;
        this.vehicleRank = vehicleRank;
    }

    static TestResultRecord from(TimerEngine.Result result, Calibration.Result calibration,
                                  QualityReport quality) {
        ArrayList<CurveSample> retained = new ArrayList<>();
        if (result != null && result.curve != null) {
            // The stride is ceil(n/240); for 1000 points it is 5, which keeps indices 0, 5, …, 995
            // (200 points) before the last point is added.
            int step = Math.max(1, (int) Math.ceil(result.curve.size() / 240.0));
            for (int i = 0; i < result.curve.size(); i += step) {
                TimerEngine.CurvePt point = result.curve.get(i);
                retained.add(new CurveSample(point.t, point.v));
            }
            // The final point is appended unless the stride already landed on it, so the stored
            // curve always ends at the same time as the full one.
            if (!result.curve.isEmpty()) {
                TimerEngine.CurvePt last = result.curve.get(result.curve.size() - 1);
                if (retained.isEmpty() || retained.get(retained.size() - 1).seconds != last.t) {
                    retained.add(new CurveSample(last.t, last.v));
                }
            }
        }
        Double t0100 = result != null ? result.t0100 : null;
        // With null inputs the record still builds, with default values: an empty curve, quality
        // "D", an error band of 0.60–1.20 s, validity "unvalidated" and an IMU rate of 0, and no
        // vehicle, rank or remote id.
        return new TestResultRecord(
                UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                ALGORITHM_VERSION,
                result != null && result.reached100,
                t0100,
                result != null ? result.t060 : null,
                result != null ? result.t60100 : null,
                result != null ? result.dist0100 : null,
                result != null ? result.maxAccelG : 0.0,
                result != null ? result.vMax : 0.0,
                performanceGrade(t0100),
                quality != null ? quality.grade : "D",
                quality != null ? quality.errorLowS : 0.60,
                quality != null ? quality.errorHighS : 1.20,
                result != null ? result.validity : "unvalidated",
                result != null ? result.launchSource : null,
                result != null ? result.acceptedGnss : 0,
                result != null ? result.rejectedGnss : 0,
                result != null ? result.imuGaps : 0,
                result != null && result.endpointGnssVerified,
                calibration != null ? calibration.sampleRateHz : 0.0,
                retained,
                null,
                null,
                UploadState.LOCAL,
                null,
                null,
                null);
    }

    /**
     * Only the vehicle fields change; the upload state and ranks are carried over.
     */
    TestResultRecord withVehicle(String variantId, String label) {
        return copy(variantId, label, uploadState, remoteId, globalRank, vehicleRank);
    }

    TestResultRecord withUpload(UploadState state, String remoteId, Integer globalRank,
                                Integer vehicleRank) {
        return copy(vehicleVariantId, vehicleLabel, state, remoteId, globalRank, vehicleRank);
    }

    /**
     * The original curve list is passed back to the constructor, which copies it again.
     */
    private TestResultRecord copy(String variantId, String label, UploadState state,
                                  String remoteId, Integer globalRank, Integer vehicleRank) {
        return new TestResultRecord(resultId, createdAtMs, algorithmVersion, reached100,
                t0100, t060, t60100, distanceM, maxAccelG, maxSpeedKmh,
                performanceGrade, qualityGrade, errorLowS, errorHighS, validity,
                launchSource, acceptedGnss, rejectedGnss, imuGaps, endpointGnssVerified,
                imuRateHz, curve, variantId, label, state, remoteId, globalRank, vehicleRank);
    }

    /**
     * Every condition must hold: a 0–100 time between 1.5 and 60 s, validity "valid", a
     * GNSS-verified endpoint, at least 2 accepted fixes, an upper error of at most 0.45 s, an IMU
     * rate of at least 100 Hz, at most 3 gaps, and a vehicle id that does not start with
     * "custom:". A record straight from from has no vehicle id, so it can only qualify after
     * withVehicle.
     */
    boolean eligibleForOfficialRanking() {
        return reached100
                && t0100 != null
                && t0100 >= 1.50
                && t0100 <= 60.0
                && "valid".equals(validity)
                && endpointGnssVerified
                && acceptedGnss >= 2
                && errorHighS <= 0.45
                && imuRateHz >= 100.0
                && imuGaps <= 3
                && vehicleVariantId != null
                && !vehicleVariantId.startsWith("custom:");
    }

    /**
     * Bands are inclusive at the top: 4.0 s gives "S", 5.2 s gives "A", 6.01 s gives "B", and a
     * null or non-finite time gives a dash.
     */
    static String performanceGrade(Double t0100) {
        if (t0100 == null || !Double.isFinite(t0100)) return "—";
        if (t0100 <= 4.0) return "S";
        if (t0100 <= 6.0) return "A";
        return "B";
    }
}
