/*
 * Response type for AHA calls that adds a data string to the inherited success, code, resultCode
 * and resultMsg fields and prints all five in toString; the nested Error subclass fills the
 * inherited fields from its constructor.
 */
package com.alipay.arome.ext_client_sdk;

public class AromeAhaResponse extends AromeChatResponse {

    public String data;

    @Override
    public String toString() {
        return "AromeAhaResponse{" +
                "success=" + success +
                ", code=" + code +
                ", resultCode='" + resultCode + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", data='" + data + '\'' +
                '}';
    }

    /**
     * 错误返回
     */
    static class Error extends AromeAhaResponse {

        /**
         * Only the four inherited fields are set, so data stays null on an error response.
         */
        public Error(boolean success, int code, String resultCode, String resultMsg) {
            this.success = success;
            this.code = code;
            this.resultCode = resultCode;
            this.resultMsg = resultMsg;
        }
    }
}
