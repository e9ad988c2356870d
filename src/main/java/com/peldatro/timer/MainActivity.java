/*
 * Runs a phone-based 0–100 km/h timing test. It builds its screen in code, takes IMU and GNSS
 * samples from SensorSource, and sends them to a Calibration while calibrating and to a
 * TimerEngine once ready. Sample callbacks touch the calibration, the engine and the posted flags
 * under measurementLock, and they hand every screen change to the UI thread through runOnUiThread.
 * The state moves from IDLE to CALIBRATING on the button. It moves to READY when calibration
 * passes the sample-rate and noise checks, then follows the engine through RUNNING and VERIFYING
 * to FINISHED, where the result is scored, saved and drawn. Pausing mid-test, cancelling or
 * restarting drops the calibration and the engine and returns to IDLE.
 */
package com.peldatro.timer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 主界面。
 *
 * 状态机：IDLE → CALIBRATING → READY → RUNNING → VERIFYING → FINISHED。
 * 结果由 {@link PrecisionEstimator} 给出质量等级与误差估算，并通过
 * {@link ResultRepository} 保存。
 */
public class MainActivity extends Activity implements SensorSource.Listener {
    /**
     * Request code for the location prompt; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int REQ_LOCATION = 100;
    private static final int COLOR_BG = AppTheme.CARBON;
    private static final int COLOR_SURFACE = AppTheme.MACHINE;
    private static final int COLOR_PRIMARY = AppTheme.SIGNAL;
    private static final int COLOR_TEXT = 0xFFF2F2F5;
    private static final int COLOR_MUTED = 0xFF8A8A93;
    /**
     * gradeColor maps grades A and B to this colour, C to COLOR_WARN, and anything else, including
     * a null grade, to COLOR_BAD.
     */
    private static final int COLOR_GOOD = AppTheme.CYAN;
    private static final int COLOR_WARN = 0xFFF2B84B;
    private static final int COLOR_BAD = 0xFFE35D6A;

    /**
     * Screen phases; setState sets the phase on the UI thread, and the sample callbacks read it to
     * route each sample.
     */
    private enum AppState {
        IDLE, CALIBRATING, READY, RUNNING, VERIFYING, FINISHED
    }

    /**
     * Shared by the sample callbacks and UI-thread actions; calibration, engine and both posted
     * flags are written only while it is held, so a sample never reaches a half-replaced
     * calibration or engine.
     */
    private final Object measurementLock = new Object();

    private SensorSource source;
    private TimerEngine engine;
    private Calibration calibration;

    /**
     * Volatile because setState writes it on the UI thread while sample callbacks and posted
     * lambdas read it.
     */
    private volatile AppState state = AppState.IDLE;

    private DeviceDiagnostics.Snapshot diagnostics;
    private Calibration.Result calibrationResult;
    /**
     * Replaced at each phase: preliminary from the device alone, afterCalibration once READY,
     * forResult when the run ends.
     */
    private QualityReport quality;
    private TestResultRecord lastCompletedRecord;
    private ResultRepository resultRepository;
    private GnssSample lastGnssSample;

    /**
     * Set only from the fine-location result; coarse-only access leaves it false.
     */
    private boolean permissionGranted;
    /**
     * Keeps the end of a calibration posted to onCalibrated once, because calibration reports done
     * on every sample after it finishes.
     */
    private boolean calibrationTransitionPosted;
    /**
     * Shared by the engine's FINISHED post and the early-end button, so onFinished runs once per
     * run whichever path gets there first.
     */
    private boolean finishPosted;
    /**
     * Calibration.MODE_PORTRAIT or MODE_FLAT; this value is passed to Calibration.
     */
    private int mountMode = Calibration.MODE_PORTRAIT;
    /**
     * Throttle timestamp shared by the calibration (100 ms) and running (50 ms) UI posts;
     * postDiagnosticRefresh reads it but does not update it.
     */
    private long lastUiMs;

    private TextView statusText;
    private TextView qualityText;
    private TextView mainText;
    private TextView sideText;
    private TextView subText;
    private TextView placementText;
    private TextView diagnosticText;
    private RadioGroup mountGroup;
    private Button actionButton;
    private SpeedChartView chart;
    private LinearLayout communityNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Diagnostics must exist before the preliminary quality and the SensorSource, which both
        // take the snapshot.
        diagnostics = DeviceDiagnostics.inspect(this);
        quality = PrecisionEstimator.preliminary(diagnostics);
        resultRepository = new ResultRepository(this);

        // Views are built before setState, which writes to them, and before any callback can post
        // UI work.
        buildUi();
        source = new SensorSource(this, this, diagnostics);
        setState(AppState.IDLE);
        // Comes after source is created, because an already granted permission starts location at
        // once.
        requestLocationPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the source, so location is restarted here if it was granted.
        if (source != null && permissionGranted) source.startLocation();
        if (state == AppState.IDLE) refreshIdleUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every sensor on each pause, including when the activity is finishing.
        if (source != null) source.stop();

        // If the app is paused during a test, the measurement is reset and a
        // fresh, still calibration is required.
        if (!isFinishing() && state != AppState.IDLE && state != AppState.FINISHED) {
            synchronized (measurementLock) {
                calibration = null;
                calibrationResult = null;
                engine = null;
                // Back to the device-only estimate, so the idle panel no longer shows a grade from
                // the dropped calibration.
                quality = PrecisionEstimator.preliminary(diagnostics);
            }
            setState(AppState.IDLE);
            toast("测试已暂停，请重新固定手机并校准");
        }
    }

    @Override
    protected void onDestroy() {
        if (source != null) source.shutdown();
        if (resultRepository != null) resultRepository.shutdown();
        super.onDestroy();
    }

    private void requestLocationPermissions() {
        // Already granted: location starts without a prompt.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
            source.startLocation();
            return;
        }
        // Asks for fine and coarse location together; the answer arrives in
        // onRequestPermissionsResult.
        requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQ_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_LOCATION) return;
        // Only the first entry is checked, which is fine location in the order requested; an empty
        // result, as from a dismissed dialog, counts as denied.
        permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) source.startLocation();
        else toast("定位权限未授权：仍可使用 IMU，但预计误差会扩大");
        // Redraws the idle text so the permission line in the preflight diagnostics matches the
        // answer.
        refreshIdleUi();
    }

    // ───────────────────────── SensorSource 回调 ─────────────────────────

    @Override
    public void onImuSample(ImuSample sample) {
        synchronized (measurementLock) {
            // While calibrating, samples go to the Calibration, and progress is posted no more
            // than once per 100 ms.
            if (state == AppState.CALIBRATING && calibration != null) {
                calibration.pushImu(sample);
                Calibration.State calibrationState = calibration.getState();
                postCalibrationUi(calibrationState);
                // The flag makes the transition post once, even though done stays true for every
                // later sample.
                if (calibrationState.done && !calibrationTransitionPosted) {
                    calibrationTransitionPosted = true;
                    // The result is captured under the lock, so the posted onCalibrated sees this
                    // calibration's result even if the fields are replaced before it runs.
                    final Calibration.Result result = calibrationState.result;
                    runOnUiThread(() -> onCalibrated(result));
                }
            } else if ((state == AppState.READY || state == AppState.RUNNING
                    || state == AppState.VERIFYING) && engine != null) {
                engine.pushImu(sample);
                postEngineStateIfNeeded();
                postRunningUi();
            }
        }
    }

    @Override
    public void onGnssSample(GnssSample sample) {
        // Stored outside the lock and not read anywhere in this class.
        lastGnssSample = sample;
        synchronized (measurementLock) {
            if (state == AppState.CALIBRATING && calibration != null) {
                // GNSS feeds the calibration but posts no progress; only IMU samples drive the
                // progress display.
                calibration.pushGnss(sample);
            } else if ((state == AppState.READY || state == AppState.RUNNING
                    || state == AppState.VERIFYING) && engine != null) {
                engine.pushGnss(sample);
                postEngineStateIfNeeded();
            }
        }
        postDiagnosticRefresh();
    }

    @Override
    public void onGnssStatusChanged(DeviceDiagnostics.Snapshot next) {
        // The new snapshot is not stored; the refresh redraws from the diagnostics field captured
        // in onCreate.
        postDiagnosticRefresh();
    }

    // ───────────────────────── 状态机 ─────────────────────────

    private void startCalibration() {
        // Without an accelerometer and a gyroscope the test cannot start, and the state stays
        // IDLE.
        if (!diagnostics.canMeasure()) {
            toast("当前设备缺少加速度计或陀螺仪，无法开始测试");
            return;
        }
        // The calibration and flags are reset before the IMU starts. State is still IDLE here, so
        // any sample that arrives early is ignored rather than pushed into the old calibration.
        synchronized (measurementLock) {
            calibration = new Calibration(mountMode);
            calibrationResult = null;
            engine = null;
            calibrationTransitionPosted = false;
            finishPosted = false;
        }
        // If the IMU cannot start, a toast explains it and the state stays IDLE.
        if (!source.startImu()) {
            toast("无法启动 IMU，请检查传感器权限或设备状态");
            return;
        }
        if (permissionGranted) source.startLocation();
        setState(AppState.CALIBRATING);
    }

    private void onCalibrated(Calibration.Result result) {
        // A late post after cancel or pause finds the state no longer CALIBRATING and is dropped.
        if (state != AppState.CALIBRATING || result == null) return;
        // Rejects a calibration below 50 Hz, with forwardStd above 0.30, or with gyroStd above
        // 0.05. When the rate fails, its message wins: 48 Hz with low noise reports the rate,
        // while 100 Hz with forwardStd 0.35 reports noise.
        if (result.sampleRateHz < 50.0 || result.forwardStd > 0.30 || result.gyroStd > 0.05) {
            String reason;
            if (result.sampleRateHz < 50.0) reason = "IMU 实际采样率不足 50 Hz";
            else reason = "静态噪声过高，请检查支架并重新校准";
            toast(reason);
            resetToIdle();
            return;
        }

        // The engine is installed before the state becomes READY, so the first sample routed to
        // the engine finds it non-null.
        synchronized (measurementLock) {
            calibrationResult = result;
            engine = new TimerEngine(result);
            quality = PrecisionEstimator.afterCalibration(diagnostics, result);
        }
        setState(AppState.READY);
    }

    /**
     * Runs on the sensor callback path while measurementLock is held, and only posts state changes
     * to the UI thread.
     */
    private void postEngineStateIfNeeded() {
        if (engine == null) return;
        int engineState = engine.state;
        // Each sample seen while the state is still READY posts another lambda; the recheck inside
        // turns the extra posts into no-ops.
        if (engineState == TimerEngine.RUNNING && state == AppState.READY) {
            runOnUiThread(() -> { if (state == AppState.READY) setState(AppState.RUNNING); });
        } else if (engineState == TimerEngine.VERIFYING && state != AppState.VERIFYING) {
            // The engine can report VERIFYING before the earlier RUNNING post has run, so
            // VERIFYING is accepted from READY as well as RUNNING.
            runOnUiThread(() -> {
                if (state == AppState.READY || state == AppState.RUNNING) setState(AppState.VERIFYING);
            });
        } else if (engineState == TimerEngine.FINISHED && !finishPosted) {
            finishPosted = true;
            runOnUiThread(this::onFinished);
        }
    }

    private void onFinished() {
        // A finish posted before a reset finds engine null and is dropped.
        if (engine == null) return;
        TimerEngine.Result result;
        synchronized (measurementLock) {
            // Result, quality and record are built together under the lock, so they all describe
            // the same calibration and engine.
            result = engine.getResult();
            quality = PrecisionEstimator.forResult(diagnostics, calibrationResult, result);
            lastCompletedRecord = TestResultRecord.from(result, calibrationResult, quality);
        }
        TestResultRecord completed = lastCompletedRecord;
        // On a successful save the callback opens ResultActivity with the stored id, unless the
        // activity is finishing; a failed save leaves the result on this screen only.
        resultRepository.save(completed, (saved, error) -> {
            if (error == null && saved != null && !isFinishing()) {
                startActivity(new Intent(this, ResultActivity.class)
                        .putExtra("result_id", saved.resultId));
            }
        });
        // Sensors stop once the run ends; resetToIdle restarts location later.
        source.stop();
        setState(AppState.FINISHED);

        // Missing splits show as zero: with t060 null, the line reads "0–60 0.00s".
        if (result.reached100) {
            mainText.setText(String.format("%.2f", result.t0100));
            sideText.setText("秒\n0–100 km/h");
            subText.setText(String.format(
                    "0–60 %.2fs  ·  60–100 %.2fs\n最大 %.2fg  ·  距离 %.0fm",
                    result.t060 != null ? result.t060 : 0.0,
                    result.t60100 != null ? result.t60100 : 0.0,
                    result.maxAccelG,
                    result.dist0100 != null ? result.dist0100 : 0.0));
        } else {
            // When 100 km/h was not reached, the top speed is shown with the mapped finish reason.
            mainText.setText(String.format("%.1f", result.vMax));
            sideText.setText("km/h\n未完成");
            subText.setText("结束原因：" + reasonText(result.finishReason));
        }

        qualityText.setText(quality.headline());
        qualityText.setTextColor(gradeColor(quality.grade));
        diagnosticText.setText(resultDiagnostics(result, quality));

        chart.setData(result.curve, result.t060, result.t0100);
        // Must follow setState(FINISHED), which keeps the chart's current GONE state; without this
        // line the chart would stay hidden.
        chart.setVisibility(View.VISIBLE);

        toast(result.reached100
                ? "结果已生成：" + quality.errorText()
                : "测试未完成");
    }

    private void resetToIdle() {
        // Sensors stop first so no sample arrives mid-reset; location is restarted at the end if
        // permitted.
        source.stop();
        synchronized (measurementLock) {
            calibration = null;
            calibrationResult = null;
            engine = null;
            calibrationTransitionPosted = false;
            finishPosted = false;
            quality = PrecisionEstimator.preliminary(diagnostics);
        }
        chart.setVisibility(View.GONE);
        setState(AppState.IDLE);
        if (permissionGranted) source.startLocation();
    }

    private void onActionClick() {
        // READY has no button action because the run starts on its own. Ending early finishes the
        // engine under the lock and then builds the result at once instead of waiting for the
        // engine's post, unless that post is already on its way.
        switch (state) {
            case IDLE:
                startCalibration();
                break;
            case CALIBRATING:
                resetToIdle();
                break;
            case RUNNING:
            case VERIFYING:
                synchronized (measurementLock) {
                    if (engine != null) engine.finishEarly();
                    // Leaves the switch and releases the lock, skipping onFinished because the
                    // engine's post is already queued and will build the result.
                    if (finishPosted) break;
                    finishPosted = true;
                }
                // Runs after the lock is released; onFinished takes the lock itself.
                onFinished();
                break;
            case FINISHED:
                resetToIdle();
                break;
            default:
                break;
        }
    }

    // ───────────────────────── UI 状态渲染 ─────────────────────────

    private void setState(AppState next) {
        // The state is assigned before any view work, so posted lambdas that check it already see
        // the new phase.
        state = next;
        mountGroup.setVisibility(next == AppState.IDLE ? View.VISIBLE : View.GONE);
        placementText.setVisibility(next == AppState.IDLE ? View.VISIBLE : View.GONE);
        // The chart is hidden in every phase but FINISHED, where its visibility is left as it is
        // for onFinished to set.
        chart.setVisibility(next == AppState.FINISHED ? chart.getVisibility() : View.GONE);
        if (communityNav != null) {
            communityNav.setVisibility(next == AppState.IDLE || next == AppState.FINISHED
                    ? View.VISIBLE : View.GONE);
        }

        switch (next) {
            case IDLE:
                refreshIdleUi();
                actionButton.setText("确认已固定 · 开始校准");
                actionButton.setVisibility(View.VISIBLE);
                break;
            case CALIBRATING:
                statusText.setText("静态自检");
                qualityText.setText("正在测量实际采样率与静态噪声");
                qualityText.setTextColor(COLOR_WARN);
                mainText.setText("0%");
                sideText.setText("保持静止\n约 3 秒");
                subText.setText("车辆和手机必须完全静止");
                diagnosticText.setText("IMU 采样率计算中 · GPS 速度精度计算中");
                actionButton.setText("取消校准");
                actionButton.setVisibility(View.VISIBLE);
                break;
            case READY:
                statusText.setText("已就绪");
                qualityText.setText(quality.headline());
                qualityText.setTextColor(gradeColor(quality.grade));
                mainText.setText("READY");
                sideText.setText("等待起步\n自动计时");
                subText.setText("保持手机固定，平稳踩下油门；轻碰不会启动计时");
                diagnosticText.setText(calibrationDiagnostics());
                // INVISIBLE keeps the button's space, so the layout does not jump when it returns
                // in RUNNING.
                actionButton.setVisibility(View.INVISIBLE);
                break;
            case RUNNING:
                // mainText is left as it is here; postRunningUi fills it with live speed.
                statusText.setText("融合测速");
                actionButton.setText("放弃本次测试");
                actionButton.setVisibility(View.VISIBLE);
                break;
            case VERIFYING:
                statusText.setText("终点复核中");
                qualityText.setText("已跨越 100 km/h · 等待时间对齐 GNSS 样本");
                qualityText.setTextColor(COLOR_WARN);
                // The side text is replaced once, and postRunningUi stops overwriting it with
                // elapsed time in this phase.
                sideText.setText("最长 1.5 秒\n请保持行驶状态");
                actionButton.setText("结束并使用当前结果");
                actionButton.setVisibility(View.VISIBLE);
                break;
            case FINISHED:
                statusText.setText("测试结果");
                actionButton.setText("再测一次");
                actionButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void refreshIdleUi() {
        // Falls back to the device-only estimate if no quality has been set.
        if (quality == null) quality = PrecisionEstimator.preliminary(diagnostics);
        statusText.setText("QISU / 设备预检");
        qualityText.setText(quality.headline() + " · 能力预估");
        qualityText.setTextColor(gradeColor(quality.grade));
        mainText.setText("0–100");
        sideText.setText("km/h\n融合计时");
        subText.setText(diagnostics.capabilityLine());
        placementText.setText(placementGuide());
        diagnosticText.setText(preflightDiagnostics());
    }

    private String placementGuide() {
        if (mountMode == Calibration.MODE_FLAT) {
            return "平放规范\n屏幕朝上，手机顶部指向车头。使用防滑刚性支架，不能放在座椅、软垫或手中。校准后不得移动手机。";
        }
        return "竖屏规范\n手机竖直刚性固定，屏幕朝向驾驶者。不得手持或使用会晃动的夹具。校准后不得改变角度。";
    }

    private String preflightDiagnostics() {
        String gps = permissionGranted ? "定位已授权" : "定位未授权";
        String raw = diagnostics.rawMeasurements ? "原始 GNSS 可用" : "标准 GNSS";
        String dual = diagnostics.dualFrequencyObserved ? "已观察到双频" : "双频待室外定位检测";
        return gps + " · " + raw + " · " + dual
                + "\n请停在尽量水平且安全的位置，确认车辆完全静止后再开始。\n"
                + "误差范围是工程估算，并非计量认证。";
    }

    private void postCalibrationUi(Calibration.State st) {
        long now = System.currentTimeMillis();
        // Drops the post if another UI post happened within 100 ms.
        if (now - lastUiMs < 100) return;
        lastUiMs = now;
        runOnUiThread(() -> {
            if (state != AppState.CALIBRATING) return;
            // stationaryPct is treated as a fraction and truncated: 0.999 shows 99%, 0.42 shows
            // 42%.
            mainText.setText(String.format("%d%%", (int) (st.stationaryPct * 100)));
            sideText.setText(String.format("IMU %.0f Hz\nGPS %s",
                    st.sampleRateHz, st.gpsLocked ? "已锁定" : "等待中"));
            // Zero means the stillness timer was reset by motion, so the prompt warns instead of
            // encouraging.
            subText.setText(st.stationaryPct > 0
                    ? "保持当前姿态，不要触碰车辆或手机"
                    : "检测到移动或振动，静止计时已重置");
            String speedAcc = st.speedAccuracyMps == null ? "待获取"
                    : String.format("%.2f m/s", st.speedAccuracyMps);
            diagnosticText.setText(String.format(
                    "加速度噪声 %.3f m/s² · 陀螺仪噪声 %.4f rad/s\nGPS 速度精度 %s · 卫星 %d/%d",
                    st.accelStd, st.gyroStd, speedAcc,
                    diagnostics.usedSatelliteCount, diagnostics.satelliteCount));
        });
    }

    private void postRunningUi() {
        long now = System.currentTimeMillis();
        // Live readings are posted at most once per 50 ms.
        if (now - lastUiMs < 50) return;
        lastUiMs = now;
        // The engine is copied to a local and its values read on the callback path, so the lambda
        // captures only plain numbers.
        TimerEngine local = engine;
        if (local == null) return;
        final double speed = local.getLiveSpeedKmh();
        final double elapsed = local.getLiveElapsed();
        final double accel = local.getLiveAccelG();
        runOnUiThread(() -> {
            if (state != AppState.RUNNING && state != AppState.VERIFYING) return;
            mainText.setText(String.format("%.1f", speed));
            // Elapsed time is shown only while RUNNING, so the VERIFYING message set by setState
            // stays in place.
            if (state == AppState.RUNNING) {
                sideText.setText(String.format("km/h\n%.2f s", elapsed));
            }
            subText.setText(String.format(
                    "纵向加速度 %.2fg · 时间轴为 IMU 单调时钟", accel));
        });
    }

    private void postDiagnosticRefresh() {
        long now = System.currentTimeMillis();
        // Skips the refresh if a throttled UI post happened within 150 ms; other phases ignore the
        // refresh.
        if (now - lastUiMs < 150) return;
        runOnUiThread(() -> {
            if (state == AppState.IDLE) refreshIdleUi();
            else if (state == AppState.READY) diagnosticText.setText(calibrationDiagnostics());
        });
    }

    private String calibrationDiagnostics() {
        // Null until a calibration passes; a missing best speed accuracy is shown as 无.
        if (calibrationResult == null) return "等待校准结果";
        String speedAcc = calibrationResult.bestSpeedAccuracyMps == null ? "无"
                : String.format("%.2f m/s", calibrationResult.bestSpeedAccuracyMps);
        return String.format(
                "实测 IMU %.0f Hz · P95 间隔 %.2f ms · 缺口 %d\n"
                        + "纵向噪声 %.3f m/s² · GPS 速度精度 %s\n%s",
                calibrationResult.sampleRateHz, calibrationResult.p95DtMs,
                calibrationResult.gapCount, calibrationResult.forwardStd,
                speedAcc, quality.warningText());
    }

    private String resultDiagnostics(TimerEngine.Result r, QualityReport q) {
        return String.format(
                "%s · 接受 GNSS %d · 拒绝 %d · IMU 缺口 %d\n"
                        + "实测 IMU %.0f Hz · 终点 GNSS 复核 %s\n%s\n误差为模型估算，需用 Dragy/VBOX 完成道路标定。",
                q.source, r.acceptedGnss, r.rejectedGnss, r.imuGaps,
                calibrationResult != null ? calibrationResult.sampleRateHz : 0.0,
                r.endpointGnssVerified ? "完成" : "未完成",
                q.warningText());
    }

    private String reasonText(String reason) {
        // Known finish codes are translated, unknown codes are shown as they are, and null becomes
        // 未知.
        if ("aborted".equals(reason)) return "用户结束";
        if ("reached100".equals(reason)) return "已达到 100 km/h";
        return reason != null ? reason : "未知";
    }

    private int gradeColor(String grade) {
        if ("A".equals(grade) || "B".equals(grade)) return COLOR_GOOD;
        if ("C".equals(grade)) return COLOR_WARN;
        return COLOR_BAD;
    }

    // ───────────────────────── UI 构建 ─────────────────────────

    private void buildUi() {
        // The whole screen is a ScrollView over one vertical LinearLayout; the order of addView
        // calls sets the on-screen order.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(COLOR_BG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(30), dp(20), dp(24));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusText = label(12, COLOR_MUTED, Typeface.BOLD);
        statusText.setLetterSpacing(0.16f);
        root.addView(statusText, matchWrap());

        qualityText = label(15, COLOR_GOOD, Typeface.BOLD);
        qualityText.setPadding(dp(12), dp(10), dp(12), dp(10));
        qualityText.setBackground(rounded(COLOR_SURFACE, dp(8)));
        LinearLayout.LayoutParams qualityLp = matchWrap();
        qualityLp.topMargin = dp(10);
        root.addView(qualityText, qualityLp);

        LinearLayout instrument = new LinearLayout(this);
        instrument.setOrientation(LinearLayout.HORIZONTAL);
        instrument.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams instrumentLp = matchWrap();
        instrumentLp.topMargin = dp(22);
        root.addView(instrument, instrumentLp);

        mainText = label(76, COLOR_TEXT, Typeface.BOLD);
        mainText.setTypeface(AppTheme.display(this), Typeface.BOLD);
        mainText.setGravity(Gravity.START | Gravity.BOTTOM);
        // Zero width with weight 1 gives mainText all the width sideText does not take, keeping
        // the units on the right edge.
        instrument.addView(mainText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        sideText = label(13, COLOR_MUTED, Typeface.BOLD);
        sideText.setGravity(Gravity.END | Gravity.BOTTOM);
        sideText.setPadding(dp(8), 0, 0, dp(12));
        instrument.addView(sideText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        subText = label(14, COLOR_MUTED, Typeface.NORMAL);
        subText.setLineSpacing(dp(2), 1.0f);
        root.addView(subText, matchWrap());

        mountGroup = new RadioGroup(this);
        mountGroup.setOrientation(LinearLayout.HORIZONTAL);
        mountGroup.setPadding(0, dp(18), 0, dp(8));
        // Fixed ids 101 and 102 let the listener tell the two mounts apart.
        RadioButton portrait = radio("竖屏支架", 101);
        RadioButton flat = radio("平放", 102);
        mountGroup.addView(portrait, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mountGroup.addView(flat, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The button is checked before the listener is attached, so no callback fires. mountMode's
        // default already matches portrait.
        portrait.setChecked(true);
        mountGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Radio id 102 maps to the flat mount; any other id maps to portrait.
            mountMode = checkedId == 102 ? Calibration.MODE_FLAT : Calibration.MODE_PORTRAIT;
            placementText.setText(placementGuide());
        });
        root.addView(mountGroup, matchWrap());

        placementText = label(14, COLOR_TEXT, Typeface.NORMAL);
        placementText.setLineSpacing(dp(3), 1.0f);
        placementText.setPadding(dp(14), dp(12), dp(14), dp(12));
        placementText.setBackground(rounded(COLOR_SURFACE, dp(8)));
        root.addView(placementText, matchWrap());

        diagnosticText = label(12, COLOR_MUTED, Typeface.NORMAL);
        diagnosticText.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        diagnosticText.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams diagnosticLp = matchWrap();
        diagnosticLp.topMargin = dp(14);
        root.addView(diagnosticText, diagnosticLp);

        actionButton = new Button(this);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(15);
        actionButton.setTypeface(AppTheme.body(this), Typeface.BOLD);
        actionButton.setAllCaps(false);
        actionButton.setBackground(rounded(COLOR_PRIMARY, dp(10)));
        actionButton.setPadding(dp(22), dp(12), dp(22), dp(12));
        actionButton.setOnClickListener(v -> onActionClick());
        LinearLayout.LayoutParams actionLp = matchWrap();
        actionLp.topMargin = dp(18);
        root.addView(actionButton, actionLp);

        chart = new SpeedChartView(this);
        chart.setVisibility(View.GONE);
        LinearLayout.LayoutParams chartLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(190));
        chartLp.topMargin = dp(18);
        root.addView(chart, chartLp);

        // The navigation row is added last, below the chart; setState shows it only in IDLE and
        // FINISHED.
        communityNav = AppTheme.navigation(this, 0);
        root.addView(communityNav, matchWrap());

        setContentView(scroll);
    }

    private TextView label(int sp, int color, int style) {
        // Every label uses the body typeface and start gravity; callers change these for special
        // cases.
        TextView view = new TextView(this);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(AppTheme.body(this), style);
        view.setGravity(Gravity.START);
        return view;
    }

    private RadioButton radio(String text, int id) {
        RadioButton button = new RadioButton(this);
        button.setId(id);
        button.setText(text);
        button.setTextColor(COLOR_TEXT);
        button.setTextSize(14);
        button.setTypeface(AppTheme.body(this));
        return button;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels with rounding: at density 2.75, dp(20) is
        // 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
