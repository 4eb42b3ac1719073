/*
 * Integer result codes. 0 means success and 1xxx to 4xxx are errors reported by the server. -1 and
 * 102 to 122 are set on the client for initialization, HTTP, parameter and download failures. No
 * two values are equal, so one int tells the cases apart.
 */
package com.evteza.gp.constant;

/**
 * Fields in an interface are implicitly public static final, so the modifiers here change nothing.
 */
public interface ErrorCode {
    //服务器返回
    public static final int OKAY = 0;
    /**
     * 没有登录
     */
    public static final int ERR_NO_LOGIN = 1001;
    /**
     * token无效
     */
    public static final int ERR_INVALID_TOKEN = 1002;
    /**
     * 重复登录
     */
    public static final int ERR_LOGIN_REPEAT = 1003;
    /**
     * 登录用户被冻结
     */
    public static final int ERR_LOGIN_USER_FROZEN = 1004;
    /**
     * 无效的公共参数
     */
    public static final int ERR_INVALID_BASIC_PARAMS = 2001;
    /**
     * 无效的业务参数
     */
    public static final int ERR_INVALID_BUSSI_PARAMS = 2002;
    /**
     * 系统异常
     */
    public static final int ERR_SYSTEM_EXCEPTION = 3001;
    /**
     * 处理中
     */
    public static final int ERR_PROCESSING = 4001;

    /**
     * Shares the 4xxx range with ERR_PROCESSING.
     */
    public static final int ERR_CHECKING = 4002;

    public static final int ERR_NO_CREDITES = 4003;

    /**
     * 未初始化
     */
    public static final int ERROR_NOT_INIT = -1;
    /**
     * 连接超时
     */
    public static final int ERROR_HTTP_CONNECT_TIMEOUT = 102;
    /**
     * 传输超时
     */
    public static final int ERROR_HTTP_SO_TIMEOUT = 103;
    /**
     * IO异常
     */
    public static final int ERROR_HTTP_IO_EXCEPTION = 104;
    /**
     * HTTP协议错误
     */
    public static final int ERROR_HTTP_CLENT_PROTOCOL_EXCEPTION = 105;
    /**
     * HTTP其他错误
     */
    public static final int ERROR_HTTP_EXCEPTION = 106;
    /**
     * 没有http response报文
     */
    public static final int ERROR_HTTP_RESPONSE_NULL = 111;
    /**
     * HTTP返回错误 http code 非200
     */
    public static final int ERROR_HTTP_RESPONSE_HTTP_CODE = 112;
    /**
     * response错误 服务器没有返回ret字段
     */
    public static final int ERROR_HTTP_RESPONSE_EXCEPTION = 113;

    /**
     * 参数无效（没有url,没有http method,没有http 方法 get/post）
     */
    public static final int ERROR_INVAID_PARAMS = 120;
    /**
     * 下载资源时，发生异常
     */
    public static final int ERROR_DOWNLOAD = 121;

    /**
     * 取消下载
     */
    public static final int CANCEL_DOWNLOAD = 122;
}
