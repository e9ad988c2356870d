package com.peldatro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules calibration and the timer engine rest on, fed samples directly (portrait mount, 200 Hz). */
public class EngineRulesTest {
    private static final double G = 9.81;

    private double t = 1000;

    private ImuSample sample(double forward) {
        return new ImuSample(t, new Vec3(0, G, -forward), new Vec3(), t, 3);
    }

    private static GnssSample fix(double t, double speed, Double accuracy) {
        return new GnssSample(t, t, speed, accuracy, 3.0, 12, 9, false);
    }

    /** Holds the phone still with gravity along the given device axis until calibration is done. */
    private Calibration.Result calibrated(Calibration calibration, Vec3 gravity) {
        for (int i = 0; i < 700 && !calibration.getState().done; i++, t += 5) {
            calibration.pushImu(new ImuSample(t, gravity, new Vec3(), t, 3));
        }
        assertTrue(calibration.getState().done);
        return calibration.getState().result;
    }

    private TimerEngine armed() {
        return new TimerEngine(calibrated(new Calibration(Calibration.MODE_PORTRAIT), new Vec3(0, G, 0)));
    }

    /** Pushes ms of IMU at the given forward acceleration. */
    private void drive(TimerEngine engine, int ms, double forward) {
        for (int i = 0; i < ms / 5; i++, t += 5) engine.pushImu(sample(forward));
    }

    @Test
    public void stillnessIsResetByMovementAndNeedsTwentySamplesASecond() {
        Calibration calibration = new Calibration(Calibration.MODE_PORTRAIT);
        for (int i = 0; i < 300; i++, t += 5) calibration.pushImu(sample(0));
        assertEquals(0.47, calibration.getState().stationaryPct, 0.02);
        calibration.pushImu(new ImuSample(t, new Vec3(0, 20, 0), new Vec3(), t, 3));
        assertEquals(0, calibration.getState().stationaryPct, 0);

        Calibration slow = new Calibration(Calibration.MODE_PORTRAIT);
        for (int i = 0; i < 100; i++, t += 60) slow.pushImu(sample(0));
        assertEquals(0, slow.getState().stationaryPct, 0);
        assertFalse(slow.getState().done);
    }

    @Test
    public void gpsLocksOnTwoStationaryFixesAndFlatAndPortraitTakeDifferentForwardAxes() {
        Calibration calibration = new Calibration(Calibration.MODE_FLAT);
        calibration.pushGnss(fix(t, 3.0, 0.3));
        calibration.pushGnss(fix(t + 1000, 0.0, 0.3));
        assertFalse(calibration.getState().gpsLocked);
        calibration.pushGnss(fix(t + 2000, 0.0, 0.3));
        assertTrue(calibration.getState().gpsLocked);

        Calibration.Result flat = calibrated(calibration, new Vec3(0, 0, G));
        assertTrue(flat.gpsLocked);
        assertEquals(1, flat.f.y, 1e-9);
        Calibration.Result portrait = calibrated(new Calibration(Calibration.MODE_PORTRAIT), new Vec3(0, G, 0));
        assertEquals(-1, portrait.f.z, 1e-9);
        assertFalse(portrait.gpsLocked);
    }

    @Test
    public void briefBumpDoesNotLaunchButASustainedPushDoes() {
        TimerEngine engine = armed();
        drive(engine, 100, 3);
        drive(engine, 200, 0);
        assertEquals(TimerEngine.ARMED, engine.state);
        drive(engine, 400, 5);
        assertEquals(TimerEngine.RUNNING, engine.state);
        assertEquals("accel", engine.launchSource);
    }

    @Test
    public void gnssLaunchesOnlyWithTrustedSpeedAccuracy() {
        TimerEngine engine = armed();
        engine.pushGnss(fix(t, 2.0, null));
        assertEquals(TimerEngine.ARMED, engine.state);
        engine.pushGnss(fix(t, 2.0, 0.5));
        assertEquals(TimerEngine.RUNNING, engine.state);
        assertEquals("gps", engine.launchSource);
    }

    @Test
    public void gnssSpeedOutsideTheGateIsRejected() {
        TimerEngine engine = armed();
        drive(engine, 1000, 5);
        engine.pushGnss(fix(t - 5, 20.0, 0.3));
        TimerEngine.Result result = engine.getResult();
        assertEquals(1, result.rejectedGnss);
        assertEquals(0, result.acceptedGnss);
        assertEquals(18, engine.getLiveSpeedKmh(), 1.5);
    }

    @Test
    public void runLongerThanThirtySecondsKeepsItsSpeedWhenAFixReplaysIt() {
        TimerEngine engine = armed();
        drive(engine, 2000, 5);
        engine.pushGnss(fix(t - 5, 10.0, 0.3));
        drive(engine, 31000, 0);
        engine.pushGnss(fix(t - 5, 10.0, 0.3));
        assertEquals(2, engine.getResult().acceptedGnss);
        assertEquals(36, engine.getLiveSpeedKmh(), 1.5);
    }

    @Test
    public void endingEarlyAbortsOrKeepsAPendingHundred() {
        TimerEngine running = armed();
        drive(running, 2000, 5);
        running.finishEarly();
        TimerEngine.Result aborted = running.getResult();
        assertEquals("aborted", aborted.finishReason);
        assertFalse(aborted.reached100);

        TimerEngine verifying = armed();
        drive(verifying, 5700, 5);
        assertEquals(TimerEngine.VERIFYING, verifying.state);
        verifying.finishEarly();
        TimerEngine.Result kept = verifying.getResult();
        assertEquals("reached100", kept.finishReason);
        assertEquals(5.56, kept.t0100, 0.05);
        assertNotNull(kept.t060);
    }

    @Test
    public void hundredWithoutGnssFinishesAfterTheWindowUnverified() {
        TimerEngine engine = armed();
        drive(engine, 5700, 5);
        drive(engine, 1300, 5);
        assertEquals(TimerEngine.VERIFYING, engine.state);
        drive(engine, 200, 5);
        TimerEngine.Result result = engine.getResult();
        assertEquals(TimerEngine.FINISHED, result.state);
        assertFalse(result.endpointGnssVerified);
        assertEquals("unvalidated", result.validity);
    }
}
