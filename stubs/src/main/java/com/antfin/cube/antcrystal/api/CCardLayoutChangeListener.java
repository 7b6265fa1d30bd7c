// Plain stand-in of the Cube card engine (a renderer that can't be had here): told when a card's layout changes.
package com.antfin.cube.antcrystal.api;

import android.graphics.Rect;

public interface CCardLayoutChangeListener {
    void onLayout(Rect size, CubeCard cardInstance);
}
