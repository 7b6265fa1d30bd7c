// Plain stand-in of the Cube card engine (a renderer that can't be had here): a created card; it records each JS call it gets, where the example and tests read them.
package com.antfin.cube.antcrystal.api;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CubeCard {

    /**
     * One call of a card's JS function.
     */
    public static final class JsCall {
        public final String function;
        public final Object[] args;

        JsCall(String function, Object[] args) {
            this.function = function;
            this.args = args;
        }

        @Override
        public String toString() {
            return function + Arrays.toString(args);
        }
    }

    private final String cardUid;
    private final List<JsCall> jsCalls = new CopyOnWriteArrayList<>();
    private volatile CubeView bindView;
    private volatile boolean recycled;

    CubeCard(String cardUid) {
        this.cardUid = cardUid;
    }

    public String getCardUid() {
        return cardUid;
    }

    public void callJsFunction(String function, Object[] args) {
        jsCalls.add(new JsCall(function, args));
    }

    public List<JsCall> getJsCalls() {
        return jsCalls;
    }

    public void renderView(CubeView view) {
        bindView = view;
    }

    public CubeView getBindView() {
        return bindView;
    }

    public void recycle() {
        bindView = null;
        recycled = true;
    }

    public boolean isRecycled() {
        return recycled;
    }
}
