/*
 * Shows the profile screen: leaderboard nickname, a summary and history of locally saved results,
 * a button to resend unsynced results, and a donation dialog. onCreate builds the views, then
 * loads results and the nickname through repository callbacks that fill those views in. refresh
 * reruns the load after a sync. The repository and sync manager live as long as the activity and
 * are shut down in onDestroy.
 */
package com.peldatro.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public final class ProfileActivity extends Activity {
    private ResultRepository repository;
    private ScoreSyncManager syncManager;
    private Button nickname, retry;
    private TextView summary;
    private LinearLayout history;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Views are built before refresh and the nickname lookup because those callbacks write
        // into them.
        repository = new ResultRepository(this); syncManager = new ScoreSyncManager(this); buildUi(); refresh();
        repository.profile("nickname", (value, error) -> renderNickname(value));
    }
    @Override protected void onDestroy() { if (syncManager != null) syncManager.shutdown(); if (repository != null) repository.shutdown(); super.onDestroy(); }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(AppTheme.CARBON);
        root.setPadding(AppTheme.dp(this,20), AppTheme.dp(this,28), AppTheme.dp(this,20), AppTheme.dp(this,18));
        root.addView(AppTheme.text(this,"QISU / PROFILE",12,AppTheme.MUTED,true));
        root.addView(AppTheme.text(this,"我的",42,AppTheme.BONE,true));
        nickname = AppTheme.button(this,"昵称：匿名车友",false); nickname.setOnClickListener(v -> editNickname());
        root.addView(nickname,AppTheme.matchWrap());
        summary = AppTheme.text(this,"正在读取本地成绩…",15,AppTheme.CYAN,false); summary.setPadding(0,AppTheme.dp(this,12),0,AppTheme.dp(this,4));
        root.addView(summary,AppTheme.matchWrap());
        retry = AppTheme.button(this,"重新上传待同步成绩",true); retry.setOnClickListener(v -> retryPending());
        root.addView(retry,AppTheme.matchWrap());
        ScrollView scroll = new ScrollView(this); history = new LinearLayout(this); history.setOrientation(LinearLayout.VERTICAL); scroll.addView(history);
        // Zero height with weight 1 lets the history scroll take the leftover space, which keeps
        // the donate button and navigation bar at the bottom.
        root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));
        Button donate = AppTheme.button(this,"赞赏开发者",false); donate.setOnClickListener(v -> showDonation());
        root.addView(donate, AppTheme.matchWrap());
        root.addView(AppTheme.navigation(this,2),AppTheme.matchWrap()); setContentView(root);
    }

    /**
     * Loads at most 100 records. On a read error only the summary text changes, and the current
     * history rows stay.
     */
    private void refresh() { repository.list(100,(records,error)->{ if(error!=null){summary.setText("无法读取本地成绩");return;} render(records); }); }

    private void showDonation() {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(AppTheme.dp(this,16),AppTheme.dp(this,4),AppTheme.dp(this,16),AppTheme.dp(this,8));
        body.setBackgroundColor(AppTheme.MACHINE);
        ImageView qr = new ImageView(this); qr.setImageResource(R.drawable.donate_wechat); qr.setAdjustViewBounds(true);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER); body.addView(qr,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AppTheme.dp(this,390)));
        TextView note = AppTheme.text(this,"赞赏完全自愿，不影响测速精度、软件功能或排行榜名次。请使用微信扫码。",13,AppTheme.BONE,false);
        note.setPadding(0,AppTheme.dp(this,8),0,0); body.addView(note,AppTheme.matchWrap());
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("赞赏开发者").setView(body).setPositiveButton("完成",null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppTheme.CYAN));
        dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(AppTheme.round(AppTheme.MACHINE,AppTheme.dp(this,12)));
    }

    /**
     * Blank or whitespace-only values show the default name; a non-blank value is shown as stored,
     * untrimmed.
     */
    private void renderNickname(String value) { nickname.setText("昵称：" + (value == null || value.trim().isEmpty() ? "匿名车友" : value)); }
    private void editNickname() {
        repository.profile("nickname",(current,error)->{
            EditText input = new EditText(this); input.setSingleLine(true); input.setHint("匿名车友"); input.setText(current == null ? "" : current); input.setSelection(input.length());
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            new AlertDialog.Builder(this).setTitle("排行榜昵称").setMessage("最多 20 个字，不填写则显示“匿名车友”。").setView(input)
                    .setNegativeButton("取消",null).setPositiveButton("保存",(d,w)->{
                        // Removes control characters, angle brackets and zero-width spaces, then
                        // trims. Clearing the field saves an empty string, which renderNickname
                        // shows as the default name.
                        String clean = input.getText().toString().replaceAll("[\\p{Cntrl}<>\u200b]","").trim();
                        repository.putProfile("nickname",clean,(ok,e)->{if(e!=null){Toast.makeText(this,"昵称保存失败",Toast.LENGTH_LONG).show();return;}renderNickname(clean);Toast.makeText(this,"昵称已保存",Toast.LENGTH_SHORT).show();});
                    }).show();
        });
    }

    private void retryPending() {
        // Without a configured server nothing is sent and no consent dialog appears.
        if (!syncManager.isConfigured()) { Toast.makeText(this,"云排行榜尚未部署，本地成绩不会丢失",Toast.LENGTH_LONG).show(); return; }
        // The button is disabled while syncing to block a second run. Afterwards refresh reapplies
        // render's rule, so the button ends enabled only if results are still pending.
        PrivacyConsent.ensure(this,repository,()->{ retry.setEnabled(false); retry.setText("正在同步…"); syncManager.syncPending(50,(uploaded,failed,error)->{ retry.setEnabled(true); retry.setText("重新上传待同步成绩"); refresh(); Toast.makeText(this,"同步完成：成功 "+uploaded+"，失败 "+failed,Toast.LENGTH_LONG).show(); }); });
    }

    private void render(List<TestResultRecord> records) {
        int completed=0,pending=0; double best=Double.POSITIVE_INFINITY;
        // A run counts as completed only when it reached 100 with a time. Failed and in-flight
        // uploads count as pending alongside waiting ones, and best stays infinite when no run
        // completed.
        if(records!=null) for(TestResultRecord r:records){ if(r.reached100&&r.t0100!=null){completed++;best=Math.min(best,r.t0100);} if(r.uploadState==TestResultRecord.UploadState.PENDING||r.uploadState==TestResultRecord.UploadState.FAILED||r.uploadState==TestResultRecord.UploadState.UPLOADING) pending++; }
        // With times 6.80 and 7.20 plus one unfinished run, the summary shows two completed with
        // best 6.80s; with no completed run a dash replaces the time.
        summary.setText("完成 "+completed+" 次  ·  最佳 "+(Double.isFinite(best)?String.format(Locale.getDefault(),"%.2fs",best):"—")+"  ·  待同步 "+pending); retry.setEnabled(pending>0);
        // A null or empty list shows a placeholder row instead of history.
        history.removeAllViews(); if(records==null||records.isEmpty()){history.addView(AppTheme.text(this,"完成测试后，成绩会安全保存在这里。",14,AppTheme.MUTED,false));return;}
        // Only UPLOADED and FAILED get their own labels; pending and uploading rows show the local
        // label. Tapping a row opens ResultActivity with that record's id.
        for(TestResultRecord r:records){ String sync=r.uploadState==TestResultRecord.UploadState.UPLOADED?"已上传":r.uploadState==TestResultRecord.UploadState.FAILED?"待重试":"本地"; TextView row=AppTheme.text(this,(r.t0100!=null?String.format(Locale.getDefault(),"%.2fs",r.t0100):"未完成")+"   "+(r.vehicleLabel!=null?r.vehicleLabel:"未填写车型")+"\n"+r.performanceGrade+"级性能  ·  "+r.qualityGrade+"级可信度  ·  "+sync,14,AppTheme.BONE,false); row.setPadding(0,AppTheme.dp(this,13),0,AppTheme.dp(this,13)); row.setOnClickListener(v->startActivity(new Intent(this,ResultActivity.class).putExtra("result_id",r.resultId))); history.addView(row,AppTheme.matchWrap()); }
    }
}
