// Plain stand-in of the Cube card engine (a renderer that can't be had here): the host app's name and version shown to a card.
package com.antfin.cube.antcrystal.api;

public class CCardEnvData {

    String clientName;
    String clientVersion;

    public static class Builder {
        private final CCardEnvData data = new CCardEnvData();

        public Builder setClientName(String clientName) {
            data.clientName = clientName;
            return this;
        }

        public Builder setClinetVersion(String clientVersion) {
            data.clientVersion = clientVersion;
            return this;
        }

        public CCardEnvData build() {
            return data;
        }
    }
}
