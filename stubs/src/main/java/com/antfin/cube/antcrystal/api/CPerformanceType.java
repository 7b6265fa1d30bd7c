// Plain stand-in of the Cube card engine (a renderer that can't be had here): what a performance record measures.
package com.antfin.cube.antcrystal.api;

public enum CPerformanceType {
    CARD_RENDER
}
