// Plain stand-in of the Cube card engine (a renderer that can't be had here): the outcome of creating a card.
package com.antfin.cube.antcrystal.api;

public enum CubeCardResultCode {
    CubeCardResultSucc,
    CubeCardResultTemplateInvalid
}
