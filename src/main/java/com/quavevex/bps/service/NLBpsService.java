package com.quavevex.bps.service;

import android.app.Activity;

import com.quavevex.bps.entity.NLBpsConfig;

import java.util.Map;

/**
 * Contract of the tracking SDK. init must run first; trackEvent throws while appId is still empty.
 */
public interface NLBpsService {

    /**
     * 初始化方法，在使用前需对类中标识进行初始化 对网络状态、终端设备进行配置
     * @param app 项目启动类
     * @param config 传入参数 包括 appId、debug参数
     */
    void init(Activity app, NLBpsConfig config);

    /**
     * 事件触发
     * @param page 当前页面的上下文对象，用于判断当前页是否存在
     * @param eventName 事件名称
     * @param data 事件参数
     */
    void trackEvent(Object page, String eventName, Map<String, Object> data);

    /**
     * 页面离开
     * @param page 当前页面的上下文对象
     */
    void leavePage(Object page);

    /**
     * 控制台日志
     * @param msg message
     */
    void logUtil(String msg);

}
