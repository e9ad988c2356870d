package com.peldatro.timer;

/**
 * A mutable 3-vector in the device (or world) frame, with the few operations the sensor pipeline
 * uses.
 */
final class Vec3 {
    double x, y, z;

    Vec3() {}

    Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static Vec3 add(Vec3 a, Vec3 b) { return new Vec3(a.x + b.x, a.y + b.y, a.z + b.z); }
    static Vec3 sub(Vec3 a, Vec3 b) { return new Vec3(a.x - b.x, a.y - b.y, a.z - b.z); }
    static double dot(Vec3 a, Vec3 b) { return a.x * b.x + a.y * b.y + a.z * b.z; }
    static Vec3 mul(Vec3 v, double s) { return new Vec3(v.x * s, v.y * s, v.z * s); }

    double length() { return Math.sqrt(x * x + y * y + z * z); }

    /**
     * A zero vector has no direction and stays zero.
     */
    Vec3 normalized() {
        double n = length();
        return n > 0 ? mul(this, 1.0 / n) : new Vec3();
    }
}
