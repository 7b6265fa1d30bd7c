// Plain stand-in of the Cube card engine (a renderer that can't be had here): where a card's template package is and its MD5.
package com.antfin.cube.antcrystal.api;

public class CTemplateInfo {

    String templateId;
    String revision;
    String fileUrl;
    String md5;

    public String getFileUrl() {
        return fileUrl;
    }

    public String getMD5() {
        return md5;
    }

    public static class Builder {
        private final CTemplateInfo info = new CTemplateInfo();

        public Builder setTemplateId(String templateId) {
            info.templateId = templateId;
            return this;
        }

        public Builder setTemplateResourceRevision(String revision) {
            info.revision = revision;
            return this;
        }

        public Builder setFileUrl(String fileUrl) {
            info.fileUrl = fileUrl;
            return this;
        }

        public Builder setMD5(String md5) {
            info.md5 = md5;
            return this;
        }

        public CTemplateInfo build() {
            return info;
        }
    }
}
