/*
 * Displays one stored test result, loaded by the id passed in the intent, and lets the user attach
 * a vehicle, upload the result, share a poster or open the leaderboard. onCreate builds the views
 * with placeholder text first and then loads the record in the background. render fills the views
 * once the record field is set, and it runs again after each vehicle save or sync completes. Every
 * button handler returns early while the record is still null, and the record is replaced through
 * its with-methods rather than changed in place.
 */
package com.peldatro.timer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Shows a saved result with its timing, grade and measurement quality, and offers vehicle selection,
 * cloud upload, poster sharing and the leaderboard.
 */
public final class ResultActivity extends Activity {
    /**
     * Intent extra key that carries the id of the record to show; without it the activity finishes
     * at once.
     */
    static final String EXTRA_RESULT_ID = "result_id";
    private static final int PICK_VEHICLE = 301;

    /**
     * Null until the repository's get callback delivers the record; the handlers check it, and
     * render assumes it is set.
     */
    private TestResultRecord result;
    private ResultRepository repository;
    private ScoreSyncManager syncManager;
    private TextView grade;
    private TextView time;
    private TextView vehicle;
    private TextView ranks;
    private TextView detail;
    private Button upload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers hold background executors that onDestroy releases; the sync manager builds
        // its own repository, so its saves run on a different thread from this activity's.
        repository = new ResultRepository(this);
        syncManager = new ScoreSyncManager(this);
        buildUi();
        String id = getIntent().getStringExtra(EXTRA_RESULT_ID);
        if (id == null) {
            finish();
            return;
        }
        // The callback arrives on the main thread, so it can touch views directly; a read failure
        // and a missing row both end the activity with a toast.
        repository.get(id, (r, error) -> {
            if (error != null || r == null) {
                Toast.makeText(this, "无法读取成绩", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            result = r;
            render();
        });
    }

    @Override
    protected void onDestroy() {
        if (syncManager != null) syncManager.shutdown();
        if (repository != null) repository.shutdown();
        super.onDestroy();
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(AppTheme.CARBON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AppTheme.dp(this, 22), AppTheme.dp(this, 28), AppTheme.dp(this, 22), AppTheme.dp(this, 24));
        sv.addView(root);

        root.addView(AppTheme.text(this, "QISU / RESULT", 12, AppTheme.MUTED, true));
        LinearLayout hero = new LinearLayout(this);
        hero.setGravity(Gravity.BOTTOM);
        time = AppTheme.text(this, "--.--", 88, AppTheme.BONE, true);
        grade = AppTheme.text(this, "—", 96, AppTheme.COPPER, true);
        grade.setGravity(Gravity.END);
        // Zero width with weight 1 lets the time take all the space left beside the fixed 100 dp
        // grade column.
        hero.addView(time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hero.addView(grade, new LinearLayout.LayoutParams(AppTheme.dp(this, 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(hero, AppTheme.matchWrap());
        root.addView(AppTheme.text(this, "0–100 km/h  /  PERFORMANCE CLASS", 13, AppTheme.MUTED, true));

        vehicle = AppTheme.text(this, "尚未选择车型", 19, AppTheme.BONE, false);
        vehicle.setPadding(0, AppTheme.dp(this, 24), 0, AppTheme.dp(this, 8));
        vehicle.setOnClickListener(v -> chooseVehicle());
        root.addView(vehicle, AppTheme.matchWrap());
        ranks = AppTheme.text(this, "本地成绩 · 尚未上传", 14, AppTheme.CYAN, false);
        root.addView(ranks, AppTheme.matchWrap());
        detail = AppTheme.text(this, "正在读取测量质量…", 13, AppTheme.MUTED, false);
        detail.setPadding(0, AppTheme.dp(this, 18), 0, AppTheme.dp(this, 18));
        root.addView(detail, AppTheme.matchWrap());

        upload = AppTheme.button(this, "选择车型并上传", true);
        upload.setOnClickListener(v -> {
            if (result == null) return;
            // With no vehicle yet, a tap only opens the picker; once a vehicle is stored,
            // performUpload is handed to PrivacyConsent.ensure as the step to run next.
            if (result.vehicleVariantId == null) chooseVehicle();
            else PrivacyConsent.ensure(this, repository, this::performUpload);
        });
        root.addView(upload, AppTheme.matchWrap());
        Button poster = AppTheme.button(this, "生成成绩图并分享", false);
        poster.setOnClickListener(v -> sharePoster());
        LinearLayout.LayoutParams lp = AppTheme.matchWrap();
        lp.topMargin = AppTheme.dp(this, 10);
        root.addView(poster, lp);
        Button board = AppTheme.button(this, "查看排行榜", false);
        board.setOnClickListener(v -> {
            Intent boardIntent = new Intent(this, LeaderboardActivity.class);
            if (result != null) {
                boardIntent.putExtra("vehicle_id", result.vehicleVariantId);
                boardIntent.putExtra("vehicle_label", result.vehicleLabel);
            }
            startActivity(boardIntent);
        });
        root.addView(board, lp);
        setContentView(sv);
    }

    private void chooseVehicle() {
        Intent intent = new Intent(this, VehiclePickerActivity.class);
        startActivityForResult(intent, PICK_VEHICLE);
    }

    private void performUpload() {
        if (result == null) return;
        // The button stays disabled for the whole sync so repeated taps cannot start overlapping
        // uploads, and the callback re-enables it whatever the outcome.
        upload.setEnabled(false);
        upload.setText("正在安全上传…");
        syncManager.sync(result, (updated, error) -> {
            upload.setEnabled(true);
            // sync can return a changed record together with an error, such as one marked failed,
            // so any non-null record replaces the field before rendering.
            if (updated != null) result = updated;
            render();
            if (error != null) {
                // Retryable errors get a fixed message saying the result is kept; all other errors
                // show the message carried by the error.
                String message = error.retryable()
                        ? "网络暂不可用，成绩已保留，可稍后重试"
                        : error.message;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "上传完成，排名已更新", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void render() {
        grade.setText(result.performanceGrade);
        grade.setTextColor(AppTheme.gradeColor(result.performanceGrade));
        // Two decimals in the default locale, so 4.237 shows as 4.24, or as 4,24 where a comma is
        // the decimal separator.
        time.setText(result.t0100 == null ? "--.--" : String.format(Locale.getDefault(), "%.2f", result.t0100));
        vehicle.setText(result.vehicleLabel == null ? "尚未选择车型 · 点击选择" : result.vehicleLabel + "  ·  点击更换");
        String credentials = result.eligibleForOfficialRanking() ? "满足正式榜认证条件" : "未认证成绩";
        detail.setText(String.format(Locale.getDefault(),
                "测量可信度 %s  ·  预计误差 %.2f–%.2f s  ·  %s\n0–60 %s  ·  60–100 %s  ·  IMU %.0f Hz  ·  GNSS %d",
                result.qualityGrade, result.errorLowS, result.errorHighS, credentials, format(result.t060),
                format(result.t60100), result.imuRateHz, result.acceptedGnss));
        // The upload state chooses both the ranks line and the button label; pending, and any
        // other state not tested here, falls through to the last branch.
        if (result.uploadState == TestResultRecord.UploadState.UPLOADED) {
            String global = result.globalRank == null ? "全站未入榜" : "全站 #" + result.globalRank;
            String model = result.vehicleRank == null ? "同车型未入榜" : "同车型 #" + result.vehicleRank;
            ranks.setText(global + "  ·  " + model);
            upload.setText("重新同步排名");
        } else if (result.uploadState == TestResultRecord.UploadState.FAILED) {
            ranks.setText("本地已保存 · 等待重新上传");
            // The label for a failed record depends on configuration, because with no backend
            // configured sync only marks the record failed again.
            upload.setText(syncManager.isConfigured() ? "重新上传成绩" : "云排行榜尚未启用");
        } else if (result.uploadState == TestResultRecord.UploadState.UPLOADING) {
            ranks.setText("正在上传 · 请稍候");
            upload.setText("正在安全上传…");
        } else {
            ranks.setText("本地成绩 · 尚未上传");
            upload.setText(result.vehicleVariantId == null ? "选择车型并上传" : "上传成绩");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The record can still be null if the picker returns before the first load has finished;
        // in that case the reply is dropped.
        if (requestCode != PICK_VEHICLE || resultCode != RESULT_OK || data == null || result == null) return;
        String variant = data.getStringExtra("variant_id");
        String label = data.getStringExtra("vehicle_label");
        // A new vehicle resets the state to pending and clears the remote id and both ranks, so
        // ranks from an earlier upload are not shown for the new vehicle.
        result = result.withVehicle(variant, label).withUpload(TestResultRecord.UploadState.PENDING, null, null, null);
        // render runs even if the save fails, because the in-memory record has already changed;
        // only a successful save shows the toast.
        repository.save(result, (saved, error) -> {
            render();
            if (error == null) {
                Toast.makeText(this, "车型已保存，确认后即可上传", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sharePoster() {
        if (result == null) return;
        Toast.makeText(this, "正在生成 1080×1440 成绩图…", Toast.LENGTH_SHORT).show();
        PosterGenerator.generate(this, result, (file, error) -> {
            if (error != null || file == null) {
                Toast.makeText(this, "成绩图生成失败", Toast.LENGTH_LONG).show();
            } else {
                PosterGenerator.share(this, file);
            }
        });
    }

    /**
     * Formats an optional split time with two decimals and an s suffix, so 2.1 becomes 2.10s; a
     * null value gives a dash.
     */
    private static String format(Double value) {
        return value == null ? "—" : String.format(Locale.getDefault(), "%.2fs", value);
    }
}
