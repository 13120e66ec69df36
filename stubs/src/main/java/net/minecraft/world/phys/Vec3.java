package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/** Stand-in for the host class net.minecraft.world.phys.Vec3. */
public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    public final double f_82479_, f_82480_, f_82481_, x, y, z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = this.x = x;
        this.f_82480_ = this.y = y;
        this.f_82481_ = this.z = z;
    }

    public static Vec3 m_82528_(Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

    public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }

    public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }

    public static Vec3 m_82498_(float pitch, float yaw) {
        // Exact double trigonometry is used in this stub, while Minecraft uses its float sine
        // table, so results can differ slightly.
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
        return new Vec3(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }

    public Vec3 m_82549_(Vec3 o) { return m_82520_(o.x, o.y, o.z); }

    public Vec3 m_82546_(Vec3 o) { return m_82520_(-o.x, -o.y, -o.z); }

    public Vec3 subtract(Vec3 o) { return m_82546_(o); }

    public Vec3 m_82542_(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }

    public Vec3 m_82490_(double f) { return m_82542_(f, f, f); }

    public double m_82526_(Vec3 o) { return x * o.x + y * o.y + z * o.z; }

    public Vec3 m_82537_(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }

    public double m_82556_() { return x * x + y * y + z * z; }

    public double lengthSqr() { return m_82556_(); }

    public double m_82553_() { return Math.sqrt(m_82556_()); }

    public Vec3 m_82541_() {
        double l = m_82553_();
        return l < 1.0E-4 ? f_82478_ : new Vec3(x / l, y / l, z / l);
    }

    public double m_82557_(Vec3 o) { return m_82546_(o).m_82556_(); }

    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }

    public double m_165925_() { return x * x + z * z; }

    public double m_165924_() { return Math.sqrt(m_165925_()); }

    public Vec3 m_165921_(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }

    public Vec3 lerp(Vec3 to, double t) { return m_165921_(to, t); }

    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
