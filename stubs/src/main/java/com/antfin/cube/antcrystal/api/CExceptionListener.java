// Plain stand-in of the Cube card engine (a renderer that can't be had here): receives the engine's exceptions.
package com.antfin.cube.antcrystal.api;

public interface CExceptionListener {
    void onException(CExceptionInfo exceptionInfo);
}
