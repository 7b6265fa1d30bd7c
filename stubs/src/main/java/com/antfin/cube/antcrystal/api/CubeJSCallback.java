// Plain stand-in of the Cube card engine (a renderer that can't be had here): answers a card script's call.
package com.antfin.cube.antcrystal.api;

public interface CubeJSCallback {
    void invoke(Object result);
}
