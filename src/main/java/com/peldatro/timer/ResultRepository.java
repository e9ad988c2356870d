/*
 * Wraps AppDatabase so that each call queues its work on one background thread and posts the
 * value, or the caught RuntimeException, back to the main thread. Because the executor has a
 * single thread, tasks run in the order they were submitted. The owner calls shutdown when it is
 * done with the repository.
 */
package com.peldatro.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs database work on a single background thread and delivers each outcome on the main thread.
 */
final class ResultRepository {
    /**
     * A non-null error means the work failed and the value is null; on success the error is null,
     * but the value can still be null, for example from get with an unknown id.
     */
    interface Callback<T> { void onComplete(T value, RuntimeException error); }

    private final AppDatabase database;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    ResultRepository(Context context) {
        database = new AppDatabase(context);
    }

    void save(TestResultRecord result, Callback<TestResultRecord> callback) {
        io.execute(() -> complete(callback, () -> {
            database.saveResult(result);
            // Returns the same record that was passed in, so callers get back exactly what was
            // saved.
            return result;
        }));
    }

    void list(int limit, Callback<List<TestResultRecord>> callback) {
        io.execute(() -> complete(callback, () -> database.listResults(limit)));
    }

    void get(String id, Callback<TestResultRecord> callback) {
        io.execute(() -> complete(callback, () -> database.getResult(id)));
    }

    void pending(int limit, Callback<List<TestResultRecord>> callback) {
        io.execute(() -> complete(callback, () -> database.listPending(limit)));
    }

    void delete(String id, Callback<Boolean> callback) {
        io.execute(() -> complete(callback, () -> { database.deleteResult(id); return true; }));
    }

    void profile(String key, Callback<String> callback) {
        io.execute(() -> complete(callback, () -> database.getProfile(key)));
    }

    void putProfile(String key, String value, Callback<Boolean> callback) {
        io.execute(() -> complete(callback, () -> { database.putProfile(key, value); return true; }));
    }

    void installationId(Callback<String> callback) {
        io.execute(() -> complete(callback, database::getOrCreateInstallationId));
    }

    void pendingCount(Callback<Integer> callback) {
        io.execute(() -> complete(callback, database::countPending));
    }

    void shutdown() {
        io.shutdown();
        database.close();
    }

    private interface Work<T> { T run(); }
    /**
     * Only RuntimeException is caught. The work still runs when the callback is null, and only the
     * delivery is skipped. The results are copied into final locals so the posted lambda can
     * capture them.
     */
    private <T> void complete(Callback<T> callback, Work<T> work) {
        T value = null;
        RuntimeException error = null;
        try {
            value = work.run();
        } catch (RuntimeException e) {
            error = e;
        }
        if (callback == null) return;
        T finalValue = value;
        RuntimeException finalError = error;
        main.post(() -> callback.onComplete(finalValue, finalError));
    }
}
