/*
 * Shared constants for the exchange between client and server: numeric command codes the client
 * sends, numeric message codes that come back, key names for bundle and request fields, business
 * type names, response and error codes, request type names, card types and native event names.
 * Both sides must hold the same values, so changing any of them changes the protocol between them.
 */
package com.alipay.arome.ext_client_api;

public class AromeExtConstants {

  public static final String TAG = "AromeExt";
  public static final String TAG_CLI = TAG + "_Client";

  /**
   * Command codes run from 1 to 8. They overlap the SERVER_MSG codes, which run from 1 to 5, so a
   * receiver must know which way a message travels before it can read its code.
   */
  public static final int CMD_INIT = 1;
  public static final int CMD_REGISTER_BIZ = 2;
  public static final int CMD_UNREGISTER_BIZ = 3;
  public static final int CMD_SEND_RPC = 4;
  public static final int CMD_REPORT_SPM = 5;
  public static final int CMD_NOTIFY_NATIVE = 6;
  public static final int CMD_CHAT_QUERY = 7;
  public static final int CMD_COMMON_EVENT = 8;

  public static final int SERVER_MSG_INIT_RESULT = 1;
  public static final int SERVER_MSG_MESSAGE = 2;
  public static final int SERVER_MSG_RPC_RESULT = 3;
  public static final int SERVER_MSG_NATIVE = 4;
  public static final int SERVER_MSG_CHAT_CALLBACK = 5;

  /**
   * Key under which a payload is stored in a bundle.
   */
  public static final String BUNDLE_DATA_KEY = "data";

  /**
   * These are the fully qualified class names of a server-side service and a client-side service,
   * written out as plain strings.
   */
  public static final String SERVER_SERVICE_NAME =
      "com.alipay.arome.ext.server.AromeExtServerService";
  public static final String CLIENT_SERVICE_NAME =
      "com.alipay.arome.ext_client_sdk.AromeExtClientService";

  public static final String KEY_PRODUCT_ID = "productId";
  public static final String KEY_DEVICE_ID = "deviceId";
  public static final String KEY_HOST_APP_ID = "hostAppId";
  public static final String KEY_SIGNATURE = "signature";
  public static final String KEY_DEVICE_UNIQ_ID = "deviceUniqId";
  public static final String RPC_REQUEST_DATA = "requestData";

  /**
   * Zero means success, and 2000 is the only other response code this class defines.
   */
  public static final int RESPONSE_CODE_SUCCESS = 0;
  public static final int RESPONSE_CODE_ERROR_SERVER_ERROR = 2000;

  /**
   * These business type names mix hyphenated and underscored forms, so each must be matched
   * exactly as written.
   */
  public static final String REGISTER_BIZ_WIDGET_PACKAGE = "WIDGET-PACKAGE-PUSH";
  public static final String REGISTER_BIZ_WIDGET_CONTENT = "WIDGET-CONTENT-PUSH";

  public static final String REGISTER_BIZ_AMPE_EVENT = "AMPE-EVENT-PUSH";

  public static final String REGISTER_BIZ_AMPE_SERVICE = "AMPE_SERVICE";

  public static final String REGISTER_BIZ_AMPE_USER_SERVICE = "AMPE_USER_SERVICE";

  public static final String REGISTER_BIZ_AMPE_ACT_SERVICE = "AMPE-ACT-SERVICE";

  public static final String AMPE_EVENT_LOG_UPLOAD = "AMPE_EVENT_LOG_UPLOAD";

  // 获取卡片
  public static final String GET_WIDGET_PACKAGE = "getWidgetPackage";
  // 查询推荐
  public static final String QUERY_RECOMMEND_BY_WIDGET = "queryRecommendByWidget";

  public static final String ACTIVE_DEVICE_OPERATOR = "signcheck";

  /**
   * CHAT_QUERY and REQUEST_TYPE_CHAT hold the same string, "chat", so a value that equals one also
   * equals the other.
   */
  public static final String CHAT_QUERY = "chat";

  public static final String CLIENT_NAME = "clientName";
  public static final String CLIENT_VERSION = "clientVersion";

  public static final String CLIENT_RUN_TYPE = "runType";

  /**
   * Error codes fill the range 1001 to 1009, which stays clear of the response codes 0 and 2000.
   */
  public static final int ERROR_CODE_CALLER_INVALID = 1001;
  public static final int ERROR_CODE_WIGET_ID_ERROR = 1002;
  public static final int ERROR_CODE_WIGET_PACKAGE_ERROE = 1003;
  public static final int ERROR_CODE_RENDER_FAILED = 1004;
  public static final int ERROR_CODE_REFRESH_FAILED = 1005;
  public static final int ERROR_CODE_JS_EXCEPTION = 1006;
  public static final int ERROR_CODE_FATAL_EXCEPTION = 1007;
  public static final int ERROR_CODE_WIDGET_OPTIONS_NULL = 1008;
  public static final int ERROR_CODE_WIDGET_CREATE_FAILED = 1009;

  /**
   * Request types are string keys and are separate from the numeric CMD codes above.
   */
  public static final String REQUEST_TYPE_LOAD_WIDGET = "loadWidget";
  public static final String REQUEST_TYPE_DESTROY_WIDGET = "destroyWidget";
  public static final String REQUEST_TYPE_NOTIFY_WIDGET = "notifyWidget";
  public static final String REQUEST_TYPE_SEND_RPC = "sendRpc";
  public static final String REQUEST_TYPE_REGISTER_BIZ = "registerBizCallback";
  public static final String REQUEST_TYPE_UNREGISTER_BIZ = "unRegisterBizCallback";
  public static final String REQUEST_TYPE_CLOSE_WIDGET = "closeWidget";
  public static final String REQUEST_TYPE_NOTIFY_NATIVE = "notifyNative";
  public static final String REQUEST_TYPE_CHAT = "chat";

  public static final String CARD_TYPE_NORMAL = "NORMAL";
  public static final String CARD_TYPE_NATIVE = "NATIVE";

  public static final String NATIVE_EVENT_LAUNCH_APP = "launchApp";
  public static final String NATIVE_EVENT_ENABLED = "onEnabled";
  public static final String NATIVE_EVENT_DISABLED = "onDisabled";
  public static final String NATIVE_EVENT_DELETED = "onDeleted";
  public static final String NATIVE_EVENT_UPDATE = "onUpdate";

}
