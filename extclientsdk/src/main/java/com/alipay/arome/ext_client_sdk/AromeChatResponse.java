/*
 * A plain data holder for one parsed chat reply. It carries the status (success, code, resultCode,
 * resultMsg), the session and request ids, and the content: at most one text item, one TTS item, a
 * list of widget cards and extInfo. AromeChatImpl fills the content fields only on success. The
 * nested Error sets only the status fields, so its content fields stay null, cardItemList
 * included.
 */
package com.alipay.arome.ext_client_sdk;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class AromeChatResponse {

    public boolean success;
    public int code;
    public String resultCode;
    public String resultMsg;
    /**
     * A Boolean, so it stays null unless the reply contains an isSessionLocked key.
     */
    public Boolean isSessionLocked;

    public String intentCode;
    public String reqNo;

    public String sessionId;

    /**
     * False when the reply has no hasStream key.
     */
    public boolean hasStream;

    /**
     * Holds only the new part of a streamed text, not the full text so far.
     */
    public TextItem textItem;
    public TTSItem ttsItem;

    public List<CardItem> cardItemList;
    public JSONObject extInfo;

    @Override
    public String toString() {
        return "AromeChatResponse{" +
                "success=" + success +
                ", code=" + code +
                ", resultCode='" + resultCode + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", isSessionLocked='" + isSessionLocked + '\'' +
                ", intentCode='" + intentCode + '\'' +
                ", reqNo='" + reqNo + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", hasStream=" + hasStream +
                ", textItem=" + (textItem == null ? "null" : textItem.toString()) +
                ", ttsItem=" + (ttsItem == null ? "null" : ttsItem.toString()) +
                ", cardItemList=" + cardItemList +
                ", extInfo=" + extInfo +
                '}';
    }


    /**
     * One widget card: its id comes from the item's widgetInfo, and hasNext from the item.
     */
    public static class CardItem {
        public long widgetId;
        public boolean hasNext;

        @Override
        public String toString() {
            return "CardItem{" +
                    "widgetId=" + widgetId +
                    ", hasNext=" + hasNext +
                    '}';
        }
    }

    public static class TextItem {
        public String text;
        public boolean hasNext;

        @Override
        public String toString() {
            return "TextItem{" +
                    "text='" + text + '\'' +
                    ", hasNext=" + hasNext +
                    '}';
        }
    }

    public static class TTSItem {
        public String tts;
        public boolean hasNext;

        @Override
        public String toString() {
            return "TTSItem{" +
                    "tts='" + tts + '\'' +
                    ", hasNext=" + hasNext +
                    '}';
        }
    }

    /**
     * Used for invalid parameters and for failed replies. success is passed in as false by every
     * caller shown.
     */
    static class Error extends AromeChatResponse {
        public Error(boolean success, int code, String resultCode, String message) {
            this.success = success;
            this.code = code;
            this.resultCode = resultCode;
            this.resultMsg = message;
        }
    }


}
