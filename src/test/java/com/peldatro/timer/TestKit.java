package com.peldatro.timer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloudapi.CloudApiStub;

/** Shared test helpers: reading and tapping a screen, waiting for background work. */
final class TestKit {
    /** A catalogue vehicle, as the picker returns it. */
    static final String MODEL_3 = "tesla-model3-2024-perf";
    static final String MODEL_3_LABEL = "Tesla Model 3 2024 Performance";

    private TestKit() {}

    /**
     * Saves a run that reached 100 km/h in t0100 s with official-ranking quality; the vehicle may
     * be null.
     */
    static TestResultRecord saveRun(double t0100, String vehicleId, String vehicleLabel,
                                    TestResultRecord.UploadState state) {
        TestResultRecord record = run(t0100, vehicleId, vehicleLabel, state);
        save(record);
        return record;
    }

    static TestResultRecord run(double t0100, String vehicleId, String vehicleLabel, TestResultRecord.UploadState state) {
        return new TestResultRecord(UUID.randomUUID().toString(), System.currentTimeMillis(),
                TestResultRecord.ALGORITHM_VERSION, true, t0100, t0100 * 0.4, t0100 * 0.6, 70.0, 0.55, 104.0,
                TestResultRecord.performanceGrade(t0100), "B", 0.19, 0.30, "valid", "accel", 12, 0, 0, true,
                400.0, Collections.singletonList(new TestResultRecord.CurveSample(t0100, 100.0)),
                vehicleId, vehicleLabel, state, null, null, null);
    }

    static void save(TestResultRecord record) {
        try (AppDatabase database = new AppDatabase(RuntimeEnvironment.getApplication())) {
            database.saveResult(record);
        }
    }

    static TestResultRecord load(String resultId) {
        try (AppDatabase database = new AppDatabase(RuntimeEnvironment.getApplication())) {
            return database.getResult(resultId);
        }
    }

    /** The cloud API stand-in, on the port the app's api_base_url names. */
    static CloudApiStub startCloud() throws Exception {
        return CloudApiStub.start(CloudApiStub.PORT, "target/stub-keystore.p12");
    }

    /** The text of every shown TextView (buttons included), in screen order. */
    static List<String> texts(Activity activity) {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    static String screen(Activity activity) {
        return String.join("\n", texts(activity));
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Taps the shown view whose text starts with the given text. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue("no view showing " + text, view != null);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    static void await(BooleanSupplier condition) {
        // Counted rather than clocked: Robolectric's clock only moves when the test moves it.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 4000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
