/*
 * Uploads one result, or a batch of pending results, to the backend and records each outcome in
 * the local database through a repository of its own. sync checks the record and the configuration
 * and saves the record as uploading. It then chains the installation id, session, nickname and
 * upload calls, each starting from the previous callback, and ends by saving the record as
 * uploaded or failed. syncPending runs sync over the pending records strictly one after another.
 */
package com.peldatro.timer;

import android.content.Context;

import java.util.List;

/**
 * Uploads a result once a vehicle is chosen. The local record is always kept and is marked failed
 * when the backend is unavailable or not configured.
 */
final class ScoreSyncManager {
    interface Callback {
        void onComplete(TestResultRecord updated, ApiClient.ApiError error);
    }

    interface BatchCallback {
        void onComplete(int uploaded, int failed, ApiClient.ApiError lastError);
    }

    private final ResultRepository repository;
    private final ApiClient api;

    ScoreSyncManager(Context context) {
        repository = new ResultRepository(context.getApplicationContext());
        api = new ApiClient(context.getApplicationContext());
    }

    boolean isConfigured() {
        return api.isConfigured();
    }

    void sync(TestResultRecord local, Callback callback) {
        if (local == null) {
            // These two checks call back synchronously, before sync returns, and save nothing, so
            // a missing vehicle leaves the stored upload state as it was.
            callback.onComplete(null, new ApiClient.ApiError(0, "NO_RESULT", "成绩不存在"));
            return;
        }
        if (local.vehicleVariantId == null || local.vehicleVariantId.isEmpty()) {
            callback.onComplete(local, new ApiClient.ApiError(
                    0, "VEHICLE_REQUIRED", "请先选择车型"));
            return;
        }
        if (!api.isConfigured()) {
            markFailed(local,
                    new ApiClient.ApiError(0, "NOT_CONFIGURED", "云排行榜尚未部署，本地成绩已保留"),
                    callback);
            return;
        }

        // The remote id and ranks are carried over, so a failure after this point still keeps the
        // ranks from an earlier upload.
        TestResultRecord pending = local.withUpload(TestResultRecord.UploadState.UPLOADING, local.remoteId,
                local.globalRank, local.vehicleRank);
        repository.save(pending, (ignored, saveError) -> {
            // If this first save fails, the caller gets the original record back and it is not
            // marked failed.
            if (saveError != null) {
                callback.onComplete(local,
                        new ApiClient.ApiError(0, "LOCAL_SAVE", "无法更新本地同步状态"));
                return;
            }
            repository.installationId((installationId, idError) -> {
                if (idError != null || installationId == null) {
                    markFailed(pending,
                            new ApiClient.ApiError(0, "INSTALLATION_ID", "无法读取匿名安装标识"),
                            callback);
                    return;
                }
                // The session token is not used further here; only a session error stops the
                // chain.
                api.openSession(installationId, (token, sessionError) -> {
                    if (sessionError != null) {
                        markFailed(pending, sessionError, callback);
                        return;
                    }
                    // A failed nickname read is ignored, and the upload goes ahead with whatever
                    // value came back, which may be null.
                    repository.profile("nickname", (nickname, ignoredError) ->
                            api.upload(pending, nickname, (receipt, uploadError) -> {
                        if (uploadError == null && receipt != null) {
                            TestResultRecord uploaded = pending.withUpload(TestResultRecord.UploadState.UPLOADED,
                                    receipt.remoteId, receipt.globalRank, receipt.vehicleRank);
                            // The upload has already been accepted at this point, so a failed
                            // local save still returns the uploaded record, together with a
                            // LOCAL_SAVE error.
                            repository.save(uploaded, (ignoredSave, finalError) -> {
                                if (finalError != null) {
                                    callback.onComplete(uploaded,
                                            new ApiClient.ApiError(0, "LOCAL_SAVE",
                                                    "成绩已上传，但本地排名保存失败"));
                                } else {
                                    callback.onComplete(uploaded, null);
                                }
                            });
                        } else {
                            // A null receipt with no error also counts as a failure and gets its
                            // own error code.
                            markFailed(pending,
                                    uploadError != null ? uploadError
                                            : new ApiClient.ApiError(0, "EMPTY_RECEIPT",
                                                    "服务器未返回凭据"),
                                    callback);
                        }
                    }));
                });
            });
        });
    }

    /**
     * Synchronizes pending results one at a time and reports the counts and the last error.
     */
    void syncPending(int limit, BatchCallback callback) {
        repository.pending(limit, (pending, error) -> {
            if (error != null) {
                callback.onComplete(0, 0, new ApiClient.ApiError(0, "LOCAL_READ", "无法读取待同步成绩"));
                return;
            }
            // Counts start at zero; a null list reports zero uploaded, zero failed and no error.
            syncNext(pending, 0, 0, 0, null, callback);
        });
    }

    private void syncNext(List<TestResultRecord> pending, int index, int uploaded, int failed,
                          ApiClient.ApiError lastError, BatchCallback callback) {
        // Each step waits for sync's callback before moving to the next index, so only one upload
        // runs at a time. For example, with three records where the second fails, the batch
        // reports 2 uploaded, 1 failed and the second record's error. lastError changes only when
        // a new error arrives.
        if (pending == null || index >= pending.size()) {
            callback.onComplete(uploaded, failed, lastError);
            return;
        }
        TestResultRecord result = pending.get(index);
        sync(result, (ignored, error) -> syncNext(
                pending, index + 1,
                uploaded + (error == null ? 1 : 0),
                failed + (error == null ? 0 : 1),
                error == null ? lastError : error,
                callback));
    }

    /**
     * The failed record keeps the remote id and ranks of the record given, and the caller gets it
     * with the original error even if this save fails too.
     */
    private void markFailed(TestResultRecord local, ApiClient.ApiError error, Callback callback) {
        TestResultRecord failed = local.withUpload(TestResultRecord.UploadState.FAILED, local.remoteId,
                local.globalRank, local.vehicleRank);
        repository.save(failed, (ignored, saveError) -> callback.onComplete(failed, error));
    }

    /**
     * Shuts down the API client and the repository that this manager created.
     */
    void shutdown() {
        api.shutdown();
        repository.shutdown();
    }
}
