/*
 * Drives the app from launch through device preflight, mount choice, calibration and timed runs
 * under Robolectric, with simulated sensor events and GPS fixes standing in for a real drive.
 * device() installs the fake phone, and start() launches the app and keeps its controller and
 * activity for the screen() and tap helpers. imu() and fix() feed data on the device clock: imu()
 * steps the paused main looper before each sample, and fix() runs the measurement thread's looper
 * to completion so each fix is fully processed before the test reads the screen. accelerate()
 * keeps launchMs and sawVerifying across calls, so one run can be built from several calls until
 * openedResult() finds the saved result.
 */
package com.peldatro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** J1-J5: preflight, mount choice, calibration, the timed run and its early ends, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementJobsTest {
    /**
     * Gravity in m/s², the reading a still phone gives along whichever axis points up.
     */
    private static final float G = 9.81f;

    private Application app;
    private SensorManager sensors;
    private Sensor accelerometer, gyroscope;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Elapsed-realtime ms of the first accelerate() call of a run; 0 means no run has started, and
     * the test must reset it before a second run.
     */
    private double launchMs;
    /**
     * Latches true once any 100 ms step of a run shows the endpoint-verification text; it is never
     * reset between runs.
     */
    private boolean sawVerifying;

    /** A phone with a 400 Hz accelerometer and gyroscope and an enabled GPS. */
    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        sensors = app.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // A minimum delay of 2500 µs is 1e6 / 2500 = 400 Hz, the rate the preflight screen
        // reports.
        shadowOf(accelerometer).setMinDelay(2500);
        shadowOf(gyroscope).setMinDelay(2500);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void start(boolean locationGranted) throws Exception {
        // Granting before launch means the permission is already held at the first check; with
        // false the activity asks, as the first test checks.
        if (locationGranted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = AppStart.launch();
        activity = controller.get();
    }

    private String screen() {
        return TestKit.screen(activity);
    }

    /** count IMU samples, one every dtMs on the device clock: accelerometer (x, y, z), gyroscope at rest. */
    private void imu(int dtMs, int count, float x, float y, float z) {
        for (int i = 0; i < count; i++) {
            // Idling the paused main looper advances SystemClock, so samples are exactly dtMs
            // apart; at 5 ms that is 200 Hz, the rate calibration measures, not the 400 Hz the
            // sensors advertise.
            ShadowLooper.idleMainLooper(dtMs, TimeUnit.MILLISECONDS);
            long t = SystemClock.elapsedRealtimeNanos();
            // Both events share one timestamp; the gyroscope goes first and reads zero, so the
            // phone never rotates.
            send(gyroscope, t, 0, 0, 0);
            send(accelerometer, t, x, y, z);
        }
    }

    private void send(Sensor sensor, long t, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(t).build(), sensor);
    }

    /** One GPS fix measured now, handed to the app's measurement thread and processed there. */
    private void fix(double speedMps) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setAccuracy(4f);
        location.setSpeed((float) speedMps);
        // 0.3 m/s is the speed accuracy the calibration screen shows as "0.30 m/s".
        location.setSpeedAccuracyMetersPerSecond(0.3f);
        location.setTime(System.currentTimeMillis());
        // Stamped on the same elapsed-realtime clock as the IMU timestamps, so fixes and samples
        // line up in time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The location goes to a listener on the app's measurement thread, so that thread must be
        // run before the fix has any effect.
        settleMeasurementThread();
    }

    private void settleMeasurementThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Matched by thread name; the isAlive check skips loopers whose thread has already
            // ended.
            if (looper.getThread().getName().equals("zero100-measurements") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The screen throttles its live updates on the wall clock, which these samples outrun. */
    private void letUiUpdate() throws InterruptedException {
        // The sleep lets only the next sample through the throttle, so tests send one more sample
        // before reading the screen.
        Thread.sleep(160);
    }

    /** Taps start and holds the phone still, upright in its mount, with GPS fixes, for 3.2 s. */
    private void calibrateUpright() {
        TestKit.tap(activity, "确认已固定 · 开始校准");
        // 8 rounds of 80 samples at 5 ms give 3.2 s, with a zero-speed fix every 400 ms; gravity
        // on +y means upright in a portrait mount.
        for (int i = 0; i < 8; i++) {
            fix(0);
            imu(5, 80, 0, G, 0);
        }
    }

    /** Accelerates at 5 m/s² (portrait: forward is -z) for up to ms, with GNSS speed every 100 ms. */
    private void accelerate(int ms) {
        // Set only on the first call, so later calls continue the same run and GPS speed keeps
        // rising.
        if (launchMs == 0) launchMs = SystemClock.elapsedRealtime();
        // Each round is 20 samples of 5 ms, i.e. 100 ms; the loop stops once any activity has
        // started, so no samples follow a finished run.
        for (int i = 0; i < ms / 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            imu(5, 20, 0, G, -5);
            sawVerifying |= screen().contains("终点复核中");
            // At 5 m/s², speed is 5 × elapsed seconds: 1 s gives 5 m/s = 18 km/h, 60 km/h (16.67
            // m/s) comes at 3.33 s and 100 km/h (27.78 m/s) at 5.56 s.
            fix(5 * (SystemClock.elapsedRealtime() - launchMs) / 1000.0);
        }
    }

    private TestResultRecord openedResult() {
        // Saving and opening the result happen asynchronously; getNextStartedActivity then removes
        // the intent it returns.
        TestKit.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), opened.getComponent().getClassName());
        // The record is read back from the database by the id the intent carries, so the test
        // proves the run was saved.
        try (AppDatabase database = new AppDatabase(app)) {
            TestResultRecord saved = database.getResult(opened.getStringExtra("result_id"));
            assertNotNull(saved);
            return saved;
        }
    }

    @Test
    public void startShowsPreflightAsksLocationAndRefusalKeepsImuOnly() throws Exception {
        start(false);
        String screen = screen();
        assertTrue(screen, screen.contains("QISU / 设备预检"));
        // Before calibration the grade is only an estimate from device capability.
        assertTrue(screen, screen.contains("C 级 · 预计 ±0.20–0.40 s · 能力预估"));
        assertTrue(screen, screen.contains("IMU 最高 400 Hz · GPS 可用"));
        assertTrue(screen, screen.contains("定位未授权 · 标准 GNSS · 双频待室外定位检测"));

        // Launch without the permission makes the activity request fine location itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Denial still lets the run go ahead; the toast warns that only the IMU is used and the
        // error will grow.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("定位权限未授权：仍可使用 IMU，但预计误差会扩大", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void satelliteStatusReachesPreflightAndCalibration() throws Exception {
        start(true);
        // Three satellites are visible: two GPS ones used in the fix on the L1 (1575.42 MHz) and
        // L5 (1176.45 MHz) carriers, which the app reports as dual frequency, and one Galileo one
        // not in the fix, hence "2/3".
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 41, 50, 90, true, true, true, true, 1575.42e6f, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 38, 50, 90, true, true, true, true, 1176.45e6f, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 7, 19, 12, 200, false, false, false, false, 0, false, 0)
                .build();
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(status);
        settleMeasurementThread();
        assertTrue(screen(), screen().contains("定位已授权 · 标准 GNSS · 已观察到双频"));
        TestKit.tap(activity, "确认已固定 · 开始校准");
        // One sample is enough for the calibration screen to draw the satellite count.
        imu(5, 1, 0, G, 0);
        assertTrue(screen(), screen().contains("卫星 2/3"));
    }

    @Test
    public void flatMountSwitchesGuideAndForwardAxis() throws Exception {
        start(true);
        TestKit.tap(activity, "平放");
        assertTrue(screen().contains("平放规范"));
        // Lying flat, gravity on z: the flat mount takes device +y as forward and calibrates.
        TestKit.tap(activity, "确认已固定 · 开始校准");
        // 660 samples × 5 ms = 3.3 s with gravity on z, and no GPS fixes are needed to reach
        // ready.
        imu(5, 660, 0, 0, G);
        assertTrue(screen(), screen().contains("已就绪"));

        // Pausing ends the ready state, so the mount can be chosen again after resume.
        controller.pause().resume();
        TestKit.tap(activity, "竖屏支架");
        assertTrue(screen().contains("竖屏规范"));
        // The portrait mount's forward axis (-z) is vertical on a flat phone, so no calibration forms.
        TestKit.tap(activity, "确认已固定 · 开始校准");
        // 4 s of flat samples run progress to 100% but never reach ready.
        imu(5, 800, 0, 0, G);
        letUiUpdate();
        imu(5, 1, 0, 0, G);
        String screen = screen();
        assertTrue(screen, screen.contains("静态自检") && screen.contains("100%"));
    }

    @Test
    public void stillCalibrationReachesReadyWithGrade() throws Exception {
        start(true);
        TestKit.tap(activity, "确认已固定 · 开始校准");
        assertTrue(screen().contains("静态自检"));
        // Four of the eight calibration rounds, 1.6 s, so progress is partway.
        for (int i = 0; i < 4; i++) {
            fix(0);
            imu(5, 80, 0, G, 0);
        }
        letUiUpdate();
        imu(5, 1, 0, G, 0);
        String halfway = screen();
        // The percent must be two digits from 10 to 99; "GPS 已锁定" follows from the zero-speed
        // fixes.
        assertTrue(halfway, halfway.matches("(?s).*\n[1-9]\\d%\nIMU 200 Hz\nGPS 已锁定\n.*"));
        assertTrue(halfway, halfway.contains("GPS 速度精度 0.30 m/s"));
        for (int i = 0; i < 4; i++) {
            fix(0);
            imu(5, 80, 0, G, 0);
        }
        String ready = screen();
        // The measured rate is 200 Hz with no gaps, and the grade comes out B.
        assertTrue(ready, ready.contains("已就绪\nB 级 · 预计 ±0.14–0.22 s\nREADY"));
        assertTrue(ready, ready.contains("实测 IMU 200 Hz · P95 间隔 5.00 ms · 缺口 0"));
    }

    @Test
    public void slowNoisyOrCancelledCalibrationReturnsToIdle() throws Exception {
        start(true);
        TestKit.tap(activity, "确认已固定 · 开始校准");
        // 25 ms spacing is 40 Hz, under the 50 Hz floor; 140 samples cover 3.5 s.
        imu(25, 140, 0, G, 0);
        assertEquals("IMU 实际采样率不足 50 Hz", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("确认已固定 · 开始校准"));

        // Forward-axis vibration leaves |accel| steady, so the phone counts as still but noisy.
        TestKit.tap(activity, "确认已固定 · 开始校准");
        // z alternates ±0.5 for 660 samples (3.3 s); both give magnitude √(G² + 0.25).
        for (int i = 0; i < 330; i++) {
            imu(5, 1, 0, G, 0.5f);
            imu(5, 1, 0, G, -0.5f);
        }
        assertEquals("静态噪声过高，请检查支架并重新校准", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("确认已固定 · 开始校准"));

        TestKit.tap(activity, "确认已固定 · 开始校准");
        // 100 samples, 0.5 s, leave calibration unfinished when it is cancelled, and the app goes
        // back to preflight.
        imu(5, 100, 0, G, 0);
        TestKit.tap(activity, "取消校准");
        assertTrue(screen().contains("QISU / 设备预检"));
    }

    @Test
    public void deviceWithoutGyroscopeIsToldSo() throws Exception {
        // Removed before launch, so the app sees a device with no gyroscope.
        shadowOf(sensors).removeSensor(gyroscope);
        start(true);
        TestKit.tap(activity, "确认已固定 · 开始校准");
        assertEquals("当前设备缺少加速度计或陀螺仪，无法开始测试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchToHundredIsTimedSavedAndOpened() throws Exception {
        start(true);
        calibrateUpright();
        accelerate(1000);
        letUiUpdate();
        imu(5, 1, 0, G, -5);
        // After 1 s: 17–19.x km/h, a time of 1.0x s, and 5 / 9.81 ≈ 0.51 g longitudinal.
        assertTrue(screen(), screen().matches("(?s)融合测速\n.*\n1[789]\\.\\d\nkm/h\n1\\.0\\d s\n纵向加速度 0.5\\dg.*"));
        // Far longer than needed; accelerate() stops once the result screen opens after about 5.56
        // s.
        accelerate(8000);
        TestResultRecord saved = openedResult();
        assertTrue(sawVerifying);
        assertTrue(saved.reached100);
        assertEquals(5.56, saved.t0100, 0.15);
        assertEquals(3.33, saved.t060, 0.15);
        assertEquals("valid", saved.validity);
        assertTrue(saved.endpointGnssVerified);
        String screen = screen();
        assertTrue(screen, screen.contains("测试结果") && screen.contains("秒\n0–100 km/h") && screen.contains("0–60 3.3"));
        assertTrue(screen, screen.contains("再测一次"));
    }

    @Test
    public void endTappedAsAFixVerifiesTheHundredSavesOnce() throws Exception {
        start(true);
        calibrateUpright();
        // 50 rounds reach 25 m/s (90 km/h); 120 more samples add 0.6 s without fixes, so only the
        // IMU has passed 100 km/h and the end button shows.
        accelerate(5000);
        imu(5, 120, 0, G, -5);
        assertTrue(screen(), screen().contains("结束并使用当前结果"));
        // The fix verifies the hundred on the measurement thread; its finish post waits for the tap.
        fix(28.5);
        TestKit.tap(activity, "结束并使用当前结果");
        openedResult();
        // Time for a second save, had one been started.
        letUiUpdate();
        try (AppDatabase database = new AppDatabase(app)) {
            // Exactly one record means the tap and the verified finish did not both save.
            assertEquals(1, database.listResults(10).size());
        }
        ShadowLooper.idleMainLooper();
        // Idling the main looper starts no second result screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void endEarlyPauseAndTestAgain() throws Exception {
        start(true);
        calibrateUpright();
        accelerate(2000);
        TestKit.tap(activity, "放弃本次测试");
        assertTrue(screen(), screen().contains("结束原因：用户结束"));
        TestResultRecord aborted = openedResult();
        assertFalse(aborted.reached100);
        // Two seconds at 5 m/s² reach 10 m/s = 36 km/h.
        assertEquals(36, aborted.maxSpeedKmh, 3);

        TestKit.tap(activity, "再测一次");
        assertTrue(screen().contains("QISU / 设备预检"));
        calibrateUpright();
        // Reset so the new run's GPS speeds start from zero again.
        launchMs = 0;
        accelerate(1000);
        // Pausing mid-run stops the test and sends the user back to recalibrate.
        controller.pause();
        assertEquals("测试已暂停，请重新固定手机并校准", ShadowToast.getTextOfLatestToast());
        assertTrue(screen().contains("确认已固定 · 开始校准"));
    }
}
