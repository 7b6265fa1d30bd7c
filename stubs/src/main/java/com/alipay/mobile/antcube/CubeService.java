// Plain stand-in of the Cube card engine (a renderer that can't be had here): the engine's entry; initEngine keeps the config and its handlers.
package com.alipay.mobile.antcube;

import android.app.Application;

import com.antfin.cube.antcrystal.api.CubeEngine;
import com.antfin.cube.antcrystal.api.CubeEngineConfig;

public class CubeService {

    private static final CubeService INSTANCE = new CubeService();

    private volatile CubeEngineConfig config;
    private volatile CubeEngine engine;

    public static CubeService instance() {
        return INSTANCE;
    }

    public void initEngine(CubeEngineConfig config, Application application) {
        this.config = config;
        this.engine = new CubeEngine();
    }

    /**
     * Null until initEngine.
     */
    public CubeEngine getEngine() {
        return engine;
    }

    public CubeEngineConfig getConfig() {
        return config;
    }
}
