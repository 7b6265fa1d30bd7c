// Plain stand-in of the Cube card engine (a renderer that can't be had here): the kind of card created.
package com.antfin.cube.antcrystal.api;

public enum CCardType {
    CARD
}
