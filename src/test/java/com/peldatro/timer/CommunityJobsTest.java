package com.peldatro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cloudapi.CloudApiStub;

/** J9, J11 and J12: the leaderboard, the profile and the navigation bar. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudApiStub cloud;

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
    }

    /** Saves a run and uploads it through the app's own sync. */
    private TestResultRecord uploaded(double t0100, String vehicleId, String vehicleLabel) {
        TestResultRecord run = TestKit.saveRun(t0100, vehicleId, vehicleLabel, TestResultRecord.UploadState.PENDING);
        ScoreSyncManager sync = new ScoreSyncManager(app);
        sync.sync(run, (updated, error) -> assertNull(error));
        TestKit.await(() -> TestKit.load(run.resultId).uploadState == TestResultRecord.UploadState.UPLOADED);
        sync.shutdown();
        return run;
    }

    private static <T extends Activity> T shown(Class<T> type, Intent intent, String text) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestKit.await(() -> TestKit.screen(activity).contains(text));
        return activity;
    }

    @Test
    public void leaderboardListsRankedRunsGloballyAndByVehicle() throws Exception {
        cloud = TestKit.startCloud();
        TestResultRecord model3 = uploaded(5.23, TestKit.MODEL_3, TestKit.MODEL_3_LABEL);
        uploaded(3.10, "porsche-911-2023-turbo-s", "Porsche 911 2023 Turbo S");
        uploaded(6.10, TestKit.MODEL_3, TestKit.MODEL_3_LABEL);
        uploaded(2.90, "custom:tuned", "改装车");

        String global = TestKit.screen(shown(LeaderboardActivity.class, null, "#1"));
        assertTrue(global, global.contains("全站排行榜\n共 3 条认证成绩\n"
                + "#1  3.10s  匿名车友\nPorsche 911 2023 Turbo S  ·  B级可信度\n"
                + "#2  5.23s  匿名车友\n" + TestKit.MODEL_3_LABEL + "  ·  B级可信度\n"
                + "#3  6.10s  匿名车友\n"));

        ResultActivity result = shown(ResultActivity.class,
                new Intent(app, ResultActivity.class).putExtra("result_id", model3.resultId), "测量可信度");
        TestKit.tap(result, "查看排行榜");
        Intent board = shadowOf(app).getNextStartedActivity();
        String vehicle = TestKit.screen(shown(LeaderboardActivity.class, board, "#1"));
        assertTrue(vehicle, vehicle.contains(TestKit.MODEL_3_LABEL + " 排行榜\n共 2 条认证成绩\n#1  5.23s"));
        assertTrue(vehicle, vehicle.contains("#2  6.10s") && !vehicle.contains("Porsche"));
    }

    @Test
    public void leaderboardShowsWhyItFailed() {
        shown(LeaderboardActivity.class, null, "排行榜加载失败：");
    }

    @Test
    public void profileEditsNicknameSummarisesOpensHistoryAndShowsDonation() {
        TestResultRecord best = TestKit.saveRun(5.23, TestKit.MODEL_3, TestKit.MODEL_3_LABEL, TestResultRecord.UploadState.UPLOADED);
        TestKit.saveRun(6.10, null, null, TestResultRecord.UploadState.FAILED);
        TestKit.save(TestResultRecord.from(null, null, null));
        ProfileActivity profile = shown(ProfileActivity.class, null, "完成 2 次  ·  最佳 5.23s  ·  待同步 1");

        TestKit.tap(profile, "昵称：匿名车友");
        TestKit.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(" <Fast>\u0007Ann ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.await(() -> TestKit.screen(profile).contains("昵称：FastAnn"));
        try (AppDatabase database = new AppDatabase(app)) {
            assertEquals("FastAnn", database.getProfile("nickname"));
        }

        TestKit.tap(profile, "5.23s   " + TestKit.MODEL_3_LABEL);
        assertEquals(best.resultId, shadowOf(app).getNextStartedActivity().getStringExtra("result_id"));

        TestKit.tap(profile, "赞赏开发者");
        AlertDialog donation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("赞赏开发者", shadowOf(donation).getTitle().toString());
        ImageView qr = (ImageView) ((ViewGroup) shadowOf(donation).getView()).getChildAt(0);
        assertEquals(R.drawable.donate_wechat, shadowOf(qr.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pendingRunsAreReuploadedAfterConsent() throws Exception {
        cloud = TestKit.startCloud();
        TestKit.saveRun(5.23, TestKit.MODEL_3, TestKit.MODEL_3_LABEL, TestResultRecord.UploadState.PENDING);
        TestKit.saveRun(6.10, TestKit.MODEL_3, TestKit.MODEL_3_LABEL, TestResultRecord.UploadState.FAILED);
        ProfileActivity profile = shown(ProfileActivity.class, null, "待同步 2");
        TestKit.tap(profile, "重新上传待同步成绩");
        TestKit.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.await(() -> "同步完成：成功 2，失败 0".equals(ShadowToast.getTextOfLatestToast()));
        TestKit.await(() -> TestKit.screen(profile).contains("待同步 0"));
    }

    @Test
    public void navigationBarOpensEachScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = AppStart.launch().get();
        TestKit.tap(main, "测试");
        assertNull(shadowOf(app).getNextStartedActivity());
        TestKit.tap(main, "排行榜");
        assertEquals(LeaderboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestKit.tap(main, "我的");
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestKit.tap(profile, "测试");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }
}
