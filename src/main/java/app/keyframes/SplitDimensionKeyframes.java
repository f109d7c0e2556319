package app.keyframes;

import M0.b_2;
import M0.m_2;

import java.util.List;

public class SplitDimensionKeyframes implements m_2 {
    public final b_2 xPath;
    public final b_2 yPath;

    public SplitDimensionKeyframes(b_2 xPath, b_2 yPath) {
        this.xPath = xPath;
        this.yPath = yPath;
    }

    @Override
    public J0.a_2 a() {
        return new J0.n_2(this.xPath.a(), this.yPath.a());
    }

    /**
     * Keyframes live in the two per-axis values, so there is no single list to return.
     */
    @Override
    public List b() {
        throw new UnsupportedOperationException("Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
    }

    @Override
    public boolean c() {
        // Static only when both axes are static.
        return this.xPath.c() && this.yPath.c();
    }
}
