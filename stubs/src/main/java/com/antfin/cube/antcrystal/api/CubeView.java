// Plain stand-in of the Cube card engine (a renderer that can't be had here): the Android view a card is rendered into.
package com.antfin.cube.antcrystal.api;

import android.content.Context;
import android.widget.FrameLayout;

public class CubeView extends FrameLayout {

    public CubeView(Context context) {
        super(context);
    }
}
