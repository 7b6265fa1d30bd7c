/*
 * Receives typed messages and supplies the current location as a fastjson JSONObject.
 */
package com.alipay.arome.ext_client_api.callback;

import com.alibaba.fastjson.JSONObject;

public interface MessageRecevier {

  /**
   * Type codes 0 to 3 and 1001 to 1004 form two separate ranges, so a single int is enough to tell
   * them apart.
   */
  int WIDGET_INFO = 0;
  int NAVIGATION = 1;
  int LAUNCH_APP = 2;
  int EXTEND_INFO = 3;

  int CHAT_WIDGET_QUERY = 1001;
  int CHAT_WIDGET_RENDER_MESSAGE = 1002;
  int CHAT_WIDGET_LOCATION = 1003;
  int CHAT_WIDGET_TRADE_PAY = 1004;

  void onReceivedMessage(int messageType, String message);

  /**
   * 返回当前位置信息
   */
  JSONObject getCurrentLocation();
}
