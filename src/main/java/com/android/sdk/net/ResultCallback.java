package com.android.sdk.net;

/**
 * 接口请求回调
 */
public interface ResultCallback {
    /**
     * 请求完成
     * @param result 结果对象
     * @param code 结果码
     * @param msg 信息
     */
    void onResult(Object result, String code, String msg);

    /**
     * 服务端返回失败或数据无法解析
     */
    void onFailure(String code, String msg);

    /**
     * 网络或参数异常
     */
    void onError(Exception e);
}
