// Plain stand-in of the Cube card engine (a renderer that can't be had here): what a card is created from.
package com.antfin.cube.antcrystal.api;

import com.alibaba.fastjson.JSONObject;

public class CubeCardConfig {

    private String templateId;
    private String version;
    private CTemplateInfo templateInfo;
    private CCardEnvData envData;
    private CCardLayoutChangeListener layoutChangeListener;
    private int width;
    private int height;
    private JSONObject data;

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTemplateInfo(CTemplateInfo templateInfo) {
        this.templateInfo = templateInfo;
    }

    public CTemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    public void setEnvData(CCardEnvData envData) {
        this.envData = envData;
    }

    public void setLayoutChangeListener(CCardLayoutChangeListener layoutChangeListener) {
        this.layoutChangeListener = layoutChangeListener;
    }

    public CCardLayoutChangeListener getLayoutChangeListener() {
        return layoutChangeListener;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
