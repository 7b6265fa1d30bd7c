// Plain stand-in of the Cube card engine (a renderer that can't be had here): the host's handlers that the engine calls.
package com.antfin.cube.antcrystal.api;

import com.antfin.cube.platform.handler.ICKConfigHandler;
import com.antfin.cube.platform.handler.ICKImageHandler;
import com.antfin.cube.platform.handler.ICKLogHandler;

public class CubeEngineConfig {

    private CExceptionListener exceptionHandler;
    private ICKConfigHandler configHandler;
    private ICKLogHandler logHandler;
    private CPerformanceListener performanceHandler;
    private ICKImageHandler imageLoaderHandler;
    private String resourcePath;

    public CExceptionListener getExceptionHandler() {
        return exceptionHandler;
    }

    public ICKConfigHandler getConfigHandler() {
        return configHandler;
    }

    public ICKLogHandler getLogHandler() {
        return logHandler;
    }

    public CPerformanceListener getPerformanceHandler() {
        return performanceHandler;
    }

    public ICKImageHandler getImageLoaderHandler() {
        return imageLoaderHandler;
    }

    public static class Builder {
        private final CubeEngineConfig config = new CubeEngineConfig();

        public Builder setExceptionHandler(CExceptionListener handler) {
            config.exceptionHandler = handler;
            return this;
        }

        public Builder setConfigHandler(ICKConfigHandler handler) {
            config.configHandler = handler;
            return this;
        }

        public Builder setLogHandler(ICKLogHandler handler) {
            config.logHandler = handler;
            return this;
        }

        public Builder setPerformanceHandler(CPerformanceListener handler) {
            config.performanceHandler = handler;
            return this;
        }

        public Builder setImageLoaderHandler(ICKImageHandler handler) {
            config.imageLoaderHandler = handler;
            return this;
        }

        public Builder setResourcePath(String resourcePath) {
            config.resourcePath = resourcePath;
            return this;
        }

        public CubeEngineConfig build() {
            return config;
        }
    }
}
