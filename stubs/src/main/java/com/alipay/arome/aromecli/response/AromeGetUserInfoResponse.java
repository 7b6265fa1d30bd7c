// Replacement of the Arome service client library (outside code): the reply to
// AromeGetUserInfoRequest; its message is JSON whose "result" holds the user info.
package com.alipay.arome.aromecli.response;

public class AromeGetUserInfoResponse extends AromeResponse {
}
