/*
 * Integer codes that JsBridge writes into callback envelopes: Result_OK and Result_Fail for the
 * result field, and the negative codes for a failure's code field.
 */
package com.evteza.gp.js;

public class JsResult {

    public static final int Result_OK = 0;
    public static final int Result_Fail = -1;

    /**
     * Json返回码
     */
    public static final int Code_Java_Exception = -3;// java 异常

    public static final int Code_None = -2;
    public static final int Code_IllegalArgument = -4;// 非法参数

    public static final int Code_Busy = -100; // 服务器繁忙，请稍后再试
    public static final int AUTHORIZE_FAIL = -5;
    public static final int SERVER_BUSY = -6; // 服务器繁忙
    public static final int NOT_SUPPORT = -7;
}
