package app.keyframes;

import M0.m_2;

import java.util.Arrays;
import java.util.List;

public abstract class KeyframeList implements m_2 {
    public final List keyframes;

    public KeyframeList(List list) {
        this.keyframes = list;
    }

    @Override
    public List b() {
        return this.keyframes;
    }

    @Override
    public boolean c() {
        // An empty list counts as static, and so does a single keyframe whose i() holds.
        return this.keyframes.isEmpty() || (this.keyframes.size() == 1 && ((T0.a_2) this.keyframes.get(0)).i());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty list prints as an empty string rather than "values=[]".
        if (!this.keyframes.isEmpty()) {
            sb.append("values=");
            sb.append(Arrays.toString(this.keyframes.toArray()));
        }
        return sb.toString();
    }
}
