/*
 * Gates uploading behind a stored consent version. If the profile already holds the current
 * version, the callback runs at once; otherwise a dialog asks. Declining closes without running
 * it. Accepting stores the version and runs the callback only when saving succeeds, so changing
 * VERSION asks again.
 */
package com.peldatro.timer;

import android.app.Activity;
import android.app.AlertDialog;

final class PrivacyConsent {
    private static final String PROFILE_KEY = "privacy_consent_version";
    private static final String VERSION = "1";
    private PrivacyConsent() {}

    static void ensure(Activity activity, ResultRepository repository, Runnable accepted) {
        repository.profile(PROFILE_KEY, (value, error) -> {
            if (VERSION.equals(value)) {
                accepted.run();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("上传成绩前请确认")
                    .setMessage("为生成全站及同车型排名，将上传：匿名安装标识的哈希值、昵称、车型、零百成绩、测量质量与算法版本。不会上传定位轨迹、手机号或设备账号。\n\n你可以拒绝，测速、本地保存和分享仍可正常使用。")
                    .setNegativeButton("暂不上传", null)
                    .setPositiveButton("同意并继续", (dialog, which) ->
                            repository.putProfile(PROFILE_KEY, VERSION, (ok, saveError) -> {
                                if (saveError == null) accepted.run();
                            }))
                    .show();
        });
    }
}
