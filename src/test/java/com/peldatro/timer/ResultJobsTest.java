/*
 * Opens ResultActivity and VehiclePickerActivity under Robolectric on records saved through
 * TestKit, and checks the screen text, saved state, dialogs, toasts and outgoing intents. Loading,
 * saving, uploading and poster work finish asynchronously, so tests poll with TestKit.await before
 * asserting. Upload tests start a local CloudApiStub, which stopCloud stops after each test. With
 * no stub running, the cloud is unreachable. find walks the view tree depth-first by text or hint
 * and backs field, which finds an input box by its hint; consentDialog waits for the upload
 * consent dialog and checks its title.
 */
package com.peldatro.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cloudapi.CloudApiStub;

/** J6-J8 and J10: the result screen, choosing a vehicle, uploading and sharing a poster. */
@RunWith(RobolectricTestRunner.class)
public class ResultJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudApiStub cloud;

    @After
    public void stopCloud() {
        // Only tests that started the stub stop it; others leave cloud null.
        if (cloud != null) cloud.stop();
    }

    private ResultActivity open(String resultId) {
        Intent intent = new Intent(app, ResultActivity.class);
        // A null id leaves out the extra, so the screen can be tested with no result to show.
        if (resultId != null) intent.putExtra(ResultActivity.EXTRA_RESULT_ID, resultId);
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private ResultActivity shown(TestResultRecord run) {
        ResultActivity activity = open(run.resultId);
        // The quality line appears only once the record has loaded, so this waits for it.
        TestKit.await(() -> TestKit.screen(activity).contains("测量可信度"));
        return activity;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A match on type casts to TextView, so type must be a TextView subclass; a hint match
        // lets empty input boxes be found by their placeholder.
        if (type.isInstance(view) && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The first match in depth-first order wins.
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText field(Activity activity, String hint) {
        return find(activity.getWindow().getDecorView(), EditText.class, hint);
    }

    private AlertDialog consentDialog() {
        // The dialog is shown asynchronously after the upload tap.
        TestKit.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上传成绩前请确认", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void resultScreenShowsTimeGradeQualityAndSplits() {
        ResultActivity activity = shown(TestKit.saveRun(5.23, null, null, TestResultRecord.UploadState.LOCAL));
        String screen = TestKit.screen(activity);
        // 5.23 s falls in the A band (over 4.0, up to 6.0).
        assertTrue(screen, screen.contains("5.23\nA\n"));
        assertTrue(screen, screen.contains("尚未选择车型 · 点击选择\n本地成绩 · 尚未上传"));
        // The two splits, 2.09 + 3.14, add up to the 5.23 total.
        assertTrue(screen, screen.contains("测量可信度 B  ·  预计误差 0.19–0.30 s  ·  未认证成绩\n"
                + "0–60 2.09s  ·  60–100 3.14s  ·  IMU 400 Hz  ·  GNSS 12"));
        // Grade A is drawn in the theme's silver.
        assertEquals(AppTheme.SILVER, find(activity.getWindow().getDecorView(), TextView.class, "A").getCurrentTextColor());
    }

    @Test
    public void resultScreenWithoutOrWithUnknownIdCloses() {
        // With no id the activity finishes during setup; an unknown id finishes only after the
        // failed lookup, with a toast.
        assertTrue(open(null).isFinishing());
        ResultActivity unknown = open("no-such-result");
        TestKit.await(unknown::isFinishing);
        assertEquals("无法读取成绩", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vehicleIsSearchedPickedAndSavedPending() {
        TestResultRecord run = TestKit.saveRun(5.23, null, null, TestResultRecord.UploadState.LOCAL);
        ResultActivity result = shown(run);
        TestKit.tap(result, "选择车型并上传");
        ShadowActivity.IntentForResult pick = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(VehiclePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        VehiclePickerActivity picker = Robolectric.buildActivity(VehiclePickerActivity.class, pick.intent).setup().get();
        // The catalogue loads asynchronously; "model3" then filters out both Porsche and Model Y.
        TestKit.await(() -> TestKit.screen(picker).contains("Porsche 911 2023 Turbo S"));
        field(picker, "搜索品牌、车系或年份").setText("model3");
        TestKit.await(() -> !TestKit.screen(picker).contains("Porsche"));
        String list = TestKit.screen(picker);
        assertTrue(list, list.contains("Tesla Model 3 2024 RWD") && !list.contains("Model Y"));
        TestKit.tap(picker, TestKit.MODEL_3_LABEL);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent chosen = shadowOf(picker).getResultIntent();
        assertEquals(TestKit.MODEL_3, chosen.getStringExtra("variant_id"));

        // Passing the pick back makes the result screen save the vehicle and mark the run PENDING
        // for upload.
        shadowOf(result).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        TestKit.await(() -> TestKit.load(run.resultId).uploadState == TestResultRecord.UploadState.PENDING);
        TestResultRecord saved = TestKit.load(run.resultId);
        assertEquals(TestKit.MODEL_3, saved.vehicleVariantId);
        assertEquals(TestKit.MODEL_3_LABEL, saved.vehicleLabel);
        assertTrue(TestKit.screen(result).contains(TestKit.MODEL_3_LABEL + "  ·  点击更换"));
    }

    @Test
    public void customVehicleGetsCustomIdAndNeedsAName() {
        VehiclePickerActivity picker = Robolectric.buildActivity(VehiclePickerActivity.class).setup().get();
        TestKit.tap(picker, "使用自定义车型");
        // An empty name is refused with a toast, and the picker stays open.
        assertEquals("请填写车型名称", ShadowToast.getTextOfLatestToast());
        field(picker, "例如：2019 款 品牌 车系 版本").setText("  改装 GT86  ");
        TestKit.tap(picker, "使用自定义车型");
        TestKit.await(picker::isFinishing);
        Intent chosen = shadowOf(picker).getResultIntent();
        // Surrounding spaces are trimmed from the name.
        assertEquals("改装 GT86", chosen.getStringExtra("vehicle_label"));
        String id = chosen.getStringExtra("variant_id");
        // The "custom:" prefix is what keeps such runs out of official ranking.
        assertTrue(id, id.startsWith("custom:"));
        try (AppDatabase database = new AppDatabase(app)) {
            assertTrue(database.getVehicle(id).custom);
        }
    }

    @Test
    public void uploadAfterConsentIsRankedAndConsentIsAskedOnce() throws Exception {
        cloud = TestKit.startCloud();
        TestResultRecord run = TestKit.saveRun(5.23, TestKit.MODEL_3, TestKit.MODEL_3_LABEL, TestResultRecord.UploadState.PENDING);
        ResultActivity activity = shown(run);
        TestKit.tap(activity, "上传成绩");
        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.await(() -> TestKit.load(run.resultId).uploadState == TestResultRecord.UploadState.UPLOADED);
        TestKit.await(() -> TestKit.screen(activity).contains("全站 #1  ·  同车型 #1"));
        assertEquals("上传完成，排名已更新", ShadowToast.getTextOfLatestToast());
        // The local record keeps the server id the stub assigned as its remote id.
        assertEquals(cloud.result(run.resultId).getString("serverId"), TestKit.load(run.resultId).remoteId);

        // Resetting first means a missing dialog proves the second sync did not ask for consent
        // again.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        TestKit.tap(activity, "重新同步排名");
        TestKit.await(() -> ShadowToast.shownToastCount() > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("上传完成，排名已更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedConsentUploadsNothing() throws Exception {
        cloud = TestKit.startCloud();
        TestResultRecord run = TestKit.saveRun(5.23, TestKit.MODEL_3, TestKit.MODEL_3_LABEL, TestResultRecord.UploadState.PENDING);
        ResultActivity activity = shown(run);
        TestKit.tap(activity, "上传成绩");
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs any posted work, so an upload, had one started, would have reached the stub.
        ShadowLooper.idleMainLooper();
        assertNull(cloud.result(run.resultId));
        assertEquals(TestResultRecord.UploadState.PENDING, TestKit.load(run.resultId).uploadState);
    }

    @Test
    public void unreachableCloudKeepsTheRunFailed() {
        // No stub is started here, so the upload has no server to reach.
        TestResultRecord run = TestKit.saveRun(5.23, TestKit.MODEL_3, TestKit.MODEL_3_LABEL, TestResultRecord.UploadState.PENDING);
        ResultActivity activity = shown(run);
        TestKit.tap(activity, "上传成绩");
        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestKit.await(() -> TestKit.screen(activity).contains("本地已保存 · 等待重新上传"));
        assertEquals(TestResultRecord.UploadState.FAILED, TestKit.load(run.resultId).uploadState);
        assertEquals("网络暂不可用，成绩已保留，可稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(TestKit.screen(activity).contains("重新上传成绩"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterIsDrawnAndOfferedToOtherApps() throws Exception {
        // 3.91 s lands in grade S.
        ResultActivity activity = shown(TestKit.saveRun(3.91, "tesla-modely-2023-lr", "Tesla Model Y 2023 Long Range AWD",
                TestResultRecord.UploadState.LOCAL));
        TestKit.tap(activity, "生成成绩图并分享");
        TestKit.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The read grant lets the receiving app open the poster's content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri poster = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", poster.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(poster)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(bitmap);
            assertEquals(1080, bitmap.getWidth());
            assertEquals(1440, bitmap.getHeight());
            // Nothing is drawn into the 96 px side margins.
            for (int x = 0; x < 96; x++) {
                for (int y = 0; y < 1440; y++) {
                    // Every pixel must equal the corner pixel at (0, 0), taken as the background.
                    assertEquals(bitmap.getPixel(0, 0), bitmap.getPixel(x, y));
                    assertEquals(bitmap.getPixel(0, 0), bitmap.getPixel(1079 - x, y));
                }
            }
        }
    }

    @Test
    public void posterFailureIsToasted() throws Exception {
        // A file where the posters folder belongs leaves nowhere to write the PNG.
        assertTrue(new File(app.getCacheDir(), "posters").createNewFile());
        ResultActivity activity = shown(TestKit.saveRun(5.23, null, null, TestResultRecord.UploadState.LOCAL));
        TestKit.tap(activity, "生成成绩图并分享");
        // The failure surfaces only as a toast, so the test waits for that toast.
        TestKit.await(() -> "成绩图生成失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
