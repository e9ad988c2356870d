package com.peldatro.timer;

import java.util.Locale;

/**
 * One vehicle variant from the catalogue, or one the user typed in (custom, id "custom:…").
 */
final class VehicleVariant {
    final String variantId;
    final String brand;
    final String series;
    final String modelYear;
    final String trim;
    final String powerType;
    final boolean custom;
    final long updatedAtMs;

    VehicleVariant(String variantId, String brand, String series, String modelYear, String trim,
                   String powerType, boolean custom, long updatedAtMs) {
        this.variantId = variantId;
        this.brand = brand;
        this.series = series;
        this.modelYear = modelYear;
        this.trim = trim;
        this.powerType = powerType;
        this.custom = custom;
        this.updatedAtMs = updatedAtMs;
    }

    /**
     * Lower case without spaces or punctuation, so "Model 3" and "model3" match. Null gives "".
     */
    static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[\\s\\p{P}\\p{S}]", "");
    }

    String searchText() {
        return normalize(label() + (powerType != null ? powerType : ""));
    }

    /**
     * Brand, series, year and trim, the parts that are set, separated by spaces.
     */
    String label() {
        StringBuilder b = new StringBuilder();
        for (String part : new String[]{brand, series, modelYear, trim}) {
            if (part != null && !part.isEmpty()) b.append(b.length() > 0 ? " " : "").append(part);
        }
        return b.toString();
    }
}
