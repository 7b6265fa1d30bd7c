/*
 * Reports a widget load with a code and a message, and reports destroy and close without
 * arguments; its two texts cover a bad widget id and a bad widget package.
 */
package com.alipay.arome.ext_client_api.callback;

public interface WidgetStatusCallback {

  int CODE_SUCCESS = 0;
  int CODE_FAILURE = 1;

  String WIDGETID_IS_EMPTY = "widgetId is empty or error";
  String WIDGET_PACKAGE_IS_EMPTY = "widgetPackage is empty or error";

  void onLoadWidget(int code, String msg);

  void onDestroyWidget();

  void onCloseWidget();

}
