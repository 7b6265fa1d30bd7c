// Replacement of the AHA IPC client library (outside code): which service the client binds to.
package com.alipay.android.common.aha_ipc_sdk;

public class AhaIpcConfig {

    final String targetPackage;
    final String targetService;
    final AhaIpcLogger logger;

    private AhaIpcConfig(Builder builder) {
        targetPackage = builder.targetPackage;
        targetService = builder.targetService;
        logger = builder.logger;
    }

    public static class Builder {
        private String targetPackage;
        private String targetService;
        private AhaIpcLogger logger;

        public Builder targetPackage(String targetPackage) {
            this.targetPackage = targetPackage;
            return this;
        }

        public Builder targetService(String targetService) {
            this.targetService = targetService;
            return this;
        }

        public Builder logger(AhaIpcLogger logger) {
            this.logger = logger;
            return this;
        }

        public AhaIpcConfig build() {
            return new AhaIpcConfig(this);
        }
    }
}
