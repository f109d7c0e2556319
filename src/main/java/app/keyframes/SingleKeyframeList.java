package app.keyframes;

import M0.m_2;

import java.util.List;

public class SingleKeyframeList implements m_2 {
    public final List keyframes;

    public SingleKeyframeList(List list) {
        this.keyframes = list;
    }

    @Override
    public J0.a_2 a() {
        // Only the first keyframe decides which type is built. An empty list throws
        // IndexOutOfBoundsException here.
        if (((T0.a_2) this.keyframes.get(0)).i()) {
            return new J0.k_2(this.keyframes);
        }
        return new J0.j_2(this.keyframes);
    }

    @Override
    public List b() {
        return this.keyframes;
    }

    @Override
    public boolean c() {
        // Unlike KeyframeList, an empty list is not static here.
        return this.keyframes.size() == 1 && ((T0.a_2) this.keyframes.get(0)).i();
    }
}
