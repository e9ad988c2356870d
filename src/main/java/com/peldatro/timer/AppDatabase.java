/*
 * Keeps test results, a vehicle cache and a key-value profile in one local SQLite database.
 * Results and vehicles are written with replace-on-conflict on their id, so saving again
 * overwrites the row. Each cursor row is mapped back through readResult or readVehicle. A curve is
 * stored as a JSON array of [seconds, km/h] pairs in one text column. Results awaiting upload are
 * those in the PENDING, FAILED or UPLOADING state. The profile table also holds an installation id
 * that is created on first request.
 */
package com.peldatro.timer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The database file is opened on the first getReadableDatabase or getWritableDatabase call, not
 * when the helper is constructed.
 */
final class AppDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "qisu.db";
    private static final int DB_VERSION = 1;

    AppDatabase(Context context) {
        // Uses the application context so the helper does not keep a shorter-lived context alive.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Booleans are stored as 0/1 integers, and optional numbers use nullable columns.
        // result_id is the primary key that saveResult's replace depends on.
        db.execSQL("CREATE TABLE results ("
                + "result_id TEXT PRIMARY KEY, created_at INTEGER NOT NULL, algorithm_version TEXT NOT NULL,"
                + "reached_100 INTEGER NOT NULL, t_0100 REAL, t_060 REAL, t_60100 REAL, distance_m REAL,"
                + "max_accel_g REAL NOT NULL, max_speed_kmh REAL NOT NULL, performance_grade TEXT NOT NULL,"
                + "quality_grade TEXT NOT NULL, error_low REAL NOT NULL, error_high REAL NOT NULL,"
                + "validity TEXT NOT NULL, launch_source TEXT, accepted_gnss INTEGER NOT NULL,"
                + "rejected_gnss INTEGER NOT NULL, imu_gaps INTEGER NOT NULL, endpoint_verified INTEGER NOT NULL,"
                + "imu_rate_hz REAL NOT NULL, curve_json TEXT NOT NULL, vehicle_variant_id TEXT, vehicle_label TEXT,"
                + "upload_state TEXT NOT NULL, remote_id TEXT, global_rank INTEGER, vehicle_rank INTEGER)");
        // Supports the newest-first ordering used by listResults.
        db.execSQL("CREATE INDEX idx_results_created ON results(created_at DESC)");
        // Matches listPending's filter on upload_state and its ordering by created_at.
        db.execSQL("CREATE INDEX idx_results_upload ON results(upload_state, created_at)");
        db.execSQL("CREATE TABLE vehicle_cache ("
                + "variant_id TEXT PRIMARY KEY, brand TEXT NOT NULL, series TEXT NOT NULL, model_year TEXT,"
                + "trim_name TEXT, power_type TEXT, search_text TEXT NOT NULL, updated_at INTEGER NOT NULL,"
                + "is_custom INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_vehicle_brand_series ON vehicle_cache(brand, series)");
        // A plain key/value table; putProfile replaces values by key.
        db.execSQL("CREATE TABLE app_profile (profile_key TEXT PRIMARY KEY, profile_value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only schema version 1 exists; nothing to migrate.
    }

    /**
     * With CONFLICT_REPLACE, a record whose result_id already exists has its row replaced. The
     * same call therefore inserts a new result and updates an existing one, for example after its
     * upload state changes.
     */
    void saveResult(TestResultRecord record) {
        getWritableDatabase().insertWithOnConflict("results", null, values(record),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no row matches.
     */
    TestResultRecord getResult(String resultId) {
        try (Cursor cursor = getReadableDatabase().query("results", null, "result_id=?",
                new String[]{resultId}, null, null, null, "1")) {
            return cursor.moveToFirst() ? readResult(cursor) : null;
        }
    }

    /**
     * Returns results newest first, with the limit clamped to 1..500.
     */
    List<TestResultRecord> listResults(int limit) {
        ArrayList<TestResultRecord> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("results", null, null, null, null, null,
                "created_at DESC", String.valueOf(Math.max(1, Math.min(500, limit))))) {
            while (cursor.moveToNext()) {
                result.add(readResult(cursor));
            }
        }
        return result;
    }

    /**
     * Returns results oldest first, so uploads go out in capture order, with the limit clamped to
     * 1..100. UPLOADING rows are included alongside PENDING and FAILED, so a record left in that
     * state is selected again.
     */
    List<TestResultRecord> listPending(int limit) {
        ArrayList<TestResultRecord> result = new ArrayList<>();
        String[] states = new String[]{TestResultRecord.UploadState.PENDING.name(),
                TestResultRecord.UploadState.FAILED.name(), TestResultRecord.UploadState.UPLOADING.name()};
        try (Cursor cursor = getReadableDatabase().query("results", null,
                "upload_state IN (?,?,?)", states, null, null, "created_at ASC",
                String.valueOf(Math.max(1, Math.min(100, limit))))) {
            while (cursor.moveToNext()) {
                result.add(readResult(cursor));
            }
        }
        return result;
    }

    void deleteResult(String resultId) {
        getWritableDatabase().delete("results", "result_id=?", new String[]{resultId});
    }

    String getProfile(String key) {
        try (Cursor cursor = getReadableDatabase().query("app_profile", new String[]{"profile_value"},
                "profile_key=?", new String[]{key}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * A null key or value is ignored, since both columns are NOT NULL.
     */
    void putProfile(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("profile_key", key);
        values.put("profile_value", value);
        getWritableDatabase().insertWithOnConflict("app_profile", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Generates and stores a random UUID on the first call and returns the stored one afterwards.
     * An empty stored value also causes a new id to be generated.
     */
    String getOrCreateInstallationId() {
        String existing = getProfile("installation_id");
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        String generated = UUID.randomUUID().toString();
        putProfile("installation_id", generated);
        return generated;
    }

    /**
     * Counts the same three upload states that listPending selects.
     */
    int countPending() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM results WHERE upload_state IN (?,?,?)",
                new String[]{TestResultRecord.UploadState.PENDING.name(), TestResultRecord.UploadState.FAILED.name(),
                        TestResultRecord.UploadState.UPLOADING.name()})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    int vehicleCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM vehicle_cache", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Replaces the row on variant_id. search_text is computed at write time, so it reflects the
     * vehicle's fields as they were when stored.
     */
    void upsertVehicle(VehicleVariant vehicle) {
        ContentValues values = new ContentValues();
        values.put("variant_id", vehicle.variantId);
        values.put("brand", vehicle.brand);
        values.put("series", vehicle.series);
        values.put("model_year", vehicle.modelYear);
        values.put("trim_name", vehicle.trim);
        values.put("power_type", vehicle.powerType);
        values.put("search_text", vehicle.searchText());
        values.put("updated_at", vehicle.updatedAtMs);
        values.put("is_custom", vehicle.custom ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("vehicle_cache", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    VehicleVariant getVehicle(String variantId) {
        try (Cursor cursor = getReadableDatabase().query("vehicle_cache", null, "variant_id=?",
                new String[]{variantId}, null, null, null, "1")) {
            return cursor.moveToFirst() ? readVehicle(cursor) : null;
        }
    }

    /**
     * Matches the normalized query as a substring of search_text. An empty normalized query
     * returns all rows up to the limit, which is clamped to 1..100. Rows with is_custom 0 sort
     * before custom ones, then by brand and series.
     */
    List<VehicleVariant> searchVehicles(String query, int limit) {
        ArrayList<VehicleVariant> result = new ArrayList<>();
        String normalized = VehicleVariant.normalize(query);
        String selection = normalized.isEmpty() ? null : "search_text LIKE ?";
        String[] args = normalized.isEmpty() ? null : new String[]{"%" + normalized + "%"};
        try (Cursor cursor = getReadableDatabase().query("vehicle_cache", null, selection, args,
                null, null, "is_custom ASC, brand ASC, series ASC",
                String.valueOf(Math.max(1, Math.min(100, limit))))) {
            while (cursor.moveToNext()) {
                result.add(readVehicle(cursor));
            }
        }
        return result;
    }

    /**
     * Arguments follow the VehicleVariant constructor's parameter order, and is_custom 1 maps back
     * to true.
     */
    private static VehicleVariant readVehicle(Cursor cursor) {
        return new VehicleVariant(text(cursor, "variant_id"), text(cursor, "brand"),
                text(cursor, "series"), text(cursor, "model_year"), text(cursor, "trim_name"),
                text(cursor, "power_type"), integer(cursor, "is_custom") == 1,
                number(cursor, "updated_at").longValue());
    }

    /**
     * Column names must match onCreate and readResult. A null validity is stored as "unvalidated"
     * because that column is NOT NULL. Nullable numbers go through put() so that they stay SQL
     * NULL.
     */
    private static ContentValues values(TestResultRecord record) {
        ContentValues values = new ContentValues();
        values.put("result_id", record.resultId);
        values.put("created_at", record.createdAtMs);
        values.put("algorithm_version", record.algorithmVersion);
        values.put("reached_100", record.reached100 ? 1 : 0);
        put(values, "t_0100", record.t0100);
        put(values, "t_060", record.t060);
        put(values, "t_60100", record.t60100);
        put(values, "distance_m", record.distanceM);
        values.put("max_accel_g", record.maxAccelG);
        values.put("max_speed_kmh", record.maxSpeedKmh);
        values.put("performance_grade", record.performanceGrade);
        values.put("quality_grade", record.qualityGrade);
        values.put("error_low", record.errorLowS);
        values.put("error_high", record.errorHighS);
        values.put("validity", record.validity != null ? record.validity : "unvalidated");
        values.put("launch_source", record.launchSource);
        values.put("accepted_gnss", record.acceptedGnss);
        values.put("rejected_gnss", record.rejectedGnss);
        values.put("imu_gaps", record.imuGaps);
        values.put("endpoint_verified", record.endpointGnssVerified ? 1 : 0);
        values.put("imu_rate_hz", record.imuRateHz);
        values.put("curve_json", curveJson(record.curve));
        values.put("vehicle_variant_id", record.vehicleVariantId);
        values.put("vehicle_label", record.vehicleLabel);
        values.put("upload_state", record.uploadState.name());
        values.put("remote_id", record.remoteId);
        put(values, "global_rank", record.globalRank);
        put(values, "vehicle_rank", record.vehicleRank);
        return values;
    }

    /**
     * Reverses values(). 0/1 integers become booleans, NULL columns become null, the curve JSON is
     * parsed, and an unrecognised upload_state becomes LOCAL.
     */
    private static TestResultRecord readResult(Cursor c) {
        return new TestResultRecord(text(c, "result_id"), number(c, "created_at").longValue(),
                text(c, "algorithm_version"), integer(c, "reached_100") == 1,
                nullableDouble(c, "t_0100"), nullableDouble(c, "t_060"), nullableDouble(c, "t_60100"),
                nullableDouble(c, "distance_m"), number(c, "max_accel_g").doubleValue(),
                number(c, "max_speed_kmh").doubleValue(), text(c, "performance_grade"),
                text(c, "quality_grade"), number(c, "error_low").doubleValue(),
                number(c, "error_high").doubleValue(), text(c, "validity"), text(c, "launch_source"),
                integer(c, "accepted_gnss"), integer(c, "rejected_gnss"), integer(c, "imu_gaps"),
                integer(c, "endpoint_verified") == 1, number(c, "imu_rate_hz").doubleValue(),
                parseCurve(text(c, "curve_json")), text(c, "vehicle_variant_id"),
                text(c, "vehicle_label"), uploadState(text(c, "upload_state")), text(c, "remote_id"),
                nullableInteger(c, "global_rank"), nullableInteger(c, "vehicle_rank"));
    }

    /**
     * Rounds each sample to milliseconds and hundredths of km/h before storing, so 1.23456 s at
     * 56.789 km/h becomes [1.235, 56.79].
     */
    private static String curveJson(List<TestResultRecord.CurveSample> curve) {
        JSONArray array = new JSONArray();
        for (TestResultRecord.CurveSample sample : curve) {
            JSONArray point = new JSONArray();
            try {
                point.put(Math.round(sample.seconds * 1000.0) / 1000.0);
                point.put(Math.round(sample.speedKmh * 100.0) / 100.0);
                array.put(point);
            } catch (JSONException ignored) {
                // Rounded values are always finite; the point is skipped otherwise.
            }
        }
        return array.toString();
    }

    /**
     * A null or empty string yields an empty list. Entries that are not arrays, or that have fewer
     * than two values, are skipped.
     */
    private static List<TestResultRecord.CurveSample> parseCurve(String json) {
        ArrayList<TestResultRecord.CurveSample> result = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONArray point = array.optJSONArray(i);
                if (point != null && point.length() >= 2) {
                    result.add(new TestResultRecord.CurveSample(point.optDouble(0), point.optDouble(1)));
                }
            }
        } catch (JSONException ignored) {
            // Corrupt JSON yields an empty curve.
        }
        return result;
    }

    /**
     * valueOf throws on a null or unknown name, and both cases map to LOCAL.
     */
    private static TestResultRecord.UploadState uploadState(String value) {
        try {
            return TestResultRecord.UploadState.valueOf(value);
        } catch (RuntimeException ignored) {
            return TestResultRecord.UploadState.LOCAL;
        }
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Every numeric column is read as a double, and callers convert with longValue or doubleValue.
     * Millisecond timestamps such as created_at lose no precision in that round trip, because they
     * are far below 2^53.
     */
    private static Number number(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static Double nullableDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    /**
     * A NULL rank stays null instead of being read as 0.
     */
    private static Integer nullableInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Integers are stored as integers, and any other Number is stored as a double. A null value
     * becomes SQL NULL rather than 0.
     */
    private static void put(ContentValues values, String key, Number value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Integer) {
            values.put(key, value.intValue());
        } else {
            values.put(key, value.doubleValue());
        }
    }
}
