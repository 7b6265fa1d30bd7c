// Plain stand-in of the Cube card engine (a renderer that can't be had here): a created card; it records each JS call it gets, where the example and tests read them, and tells its config's layout listener the new bounds of the view it is rendered into.
package com.antfin.cube.antcrystal.api;

import android.graphics.Rect;
import android.view.View;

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
    private final CCardLayoutChangeListener layoutChangeListener;
    private final View.OnLayoutChangeListener onViewLayout = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                layoutChangeListener.onLayout(new Rect(left, top, right, bottom), CubeCard.this);
            }
        }
    };
    private final List<JsCall> jsCalls = new CopyOnWriteArrayList<>();
    private volatile CubeView bindView;
    private volatile boolean recycled;

    CubeCard(String cardUid, CCardLayoutChangeListener layoutChangeListener) {
        this.cardUid = cardUid;
        this.layoutChangeListener = layoutChangeListener;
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
        if (layoutChangeListener != null) {
            view.addOnLayoutChangeListener(onViewLayout);
        }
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
