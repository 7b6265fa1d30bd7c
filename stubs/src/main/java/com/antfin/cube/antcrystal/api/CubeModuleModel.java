// Plain stand-in of the Cube card engine (a renderer that can't be had here): a module registered under a name.
package com.antfin.cube.antcrystal.api;

public class CubeModuleModel {

    private final String name;
    private final String className;
    private final String[] methods;

    public CubeModuleModel(String name, String className, String[] methods) {
        this.name = name;
        this.className = className;
        this.methods = methods;
    }

    public String getName() {
        return name;
    }
}
