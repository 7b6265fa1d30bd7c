// Plain stand-in of the Cube card engine (a renderer that can't be had here): answers createCard.
package com.antfin.cube.antcrystal.api;

public interface CCardCallback {
    void onLoaded(CubeCard cubeCard, CCardType cardType, CubeCardConfig cardConfig, CubeCardResultCode resultCode);
}
