// Plain stand-in of the Cube card engine (a renderer that can't be had here): the host's configuration for the engine.
package com.antfin.cube.platform.handler;

public interface ICKConfigHandler {
    String getConfig(String configName);

    String getSingleConfig(String configName);
}
