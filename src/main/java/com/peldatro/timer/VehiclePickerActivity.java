package com.peldatro.timer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Searches the cached vehicle catalogue, or takes a custom vehicle, and returns the choice as
 * extras "variant_id" and "vehicle_label".
 */
public final class VehiclePickerActivity extends Activity {
    /**
     * Ships in the app's assets: a header line, then variant_id,brand,series,model_year,trim,power_type.
     */
    private static final String CATALOGUE = "vehicles.csv";

    private AppDatabase database;
    /**
     * One thread runs the catalogue load and every search in order, so the first search sees the
     * loaded catalogue and a later query's rows are never replaced by an earlier one's.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private EditText custom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new AppDatabase(this);
        buildUi();
        io.execute(() -> {
            if (database.vehicleCount() == 0) loadCatalogue();
        });
        search("");
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        database.close();
        super.onDestroy();
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(AppTheme.CARBON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AppTheme.dp(this, 20), AppTheme.dp(this, 28), AppTheme.dp(this, 20), AppTheme.dp(this, 24));
        sv.addView(root);

        root.addView(AppTheme.text(this, "选择车型", 32, AppTheme.BONE, true));
        EditText query = input("搜索品牌、车系或年份");
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { search(s.toString()); }
        });
        root.addView(query, AppTheme.matchWrap());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, AppTheme.matchWrap());

        TextView note = AppTheme.text(this, "找不到车型？填写自定义车型（不参与正式排名）", 13, AppTheme.MUTED, false);
        note.setPadding(0, AppTheme.dp(this, 18), 0, 0);
        root.addView(note, AppTheme.matchWrap());
        custom = input("例如：2019 款 品牌 车系 版本");
        root.addView(custom, AppTheme.matchWrap());
        Button useCustom = AppTheme.button(this, "使用自定义车型", false);
        useCustom.setOnClickListener(v -> useCustom());
        root.addView(useCustom, AppTheme.matchWrap());
        setContentView(sv);
    }

    private EditText input(String hint) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextColor(AppTheme.BONE);
        input.setHintTextColor(AppTheme.MUTED);
        input.setTypeface(AppTheme.body(this));
        return input;
    }

    private void search(String query) {
        io.execute(() -> {
            List<VehicleVariant> found = database.searchVehicles(query, 100);
            main.post(() -> render(found));
        });
    }

    private void render(List<VehicleVariant> vehicles) {
        list.removeAllViews();
        if (vehicles.isEmpty()) {
            list.addView(AppTheme.text(this, "没有匹配的车型", 14, AppTheme.MUTED, false));
            return;
        }
        for (VehicleVariant vehicle : vehicles) {
            String power = vehicle.powerType != null ? "  ·  " + vehicle.powerType : "";
            TextView row = AppTheme.text(this, vehicle.label() + power, 16, AppTheme.BONE, false);
            row.setPadding(0, AppTheme.dp(this, 12), 0, AppTheme.dp(this, 12));
            row.setOnClickListener(v -> choose(vehicle));
            list.addView(row, AppTheme.matchWrap());
        }
    }

    private void choose(VehicleVariant vehicle) {
        setResult(RESULT_OK, new Intent()
                .putExtra("variant_id", vehicle.variantId)
                .putExtra("vehicle_label", vehicle.label()));
        finish();
    }

    /**
     * A custom vehicle is stored with an id starting "custom:", which official ranking refuses.
     */
    private void useCustom() {
        String name = custom.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "请填写车型名称", Toast.LENGTH_SHORT).show();
            return;
        }
        VehicleVariant vehicle = new VehicleVariant("custom:" + UUID.randomUUID(), name, "", null, null,
                null, true, System.currentTimeMillis());
        io.execute(() -> {
            database.upsertVehicle(vehicle);
            main.post(() -> choose(vehicle));
        });
    }

    private void loadCatalogue() {
        long now = System.currentTimeMillis();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open(CATALOGUE), StandardCharsets.UTF_8))) {
            reader.readLine(); // the header
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",", -1);
                if (f.length < 6) continue;
                database.upsertVehicle(new VehicleVariant(f[0], f[1], f[2], f[3], f[4], f[5], false, now));
            }
        } catch (IOException e) {
            main.post(() -> Toast.makeText(this, "无法读取车型库", Toast.LENGTH_LONG).show());
        }
    }
}
