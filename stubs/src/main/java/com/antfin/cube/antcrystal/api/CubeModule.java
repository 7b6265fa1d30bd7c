// Plain stand-in of the Cube card engine (a renderer that can't be had here): base of a module whose @JsMethod methods card scripts call.
package com.antfin.cube.antcrystal.api;

public abstract class CubeModule {
}
