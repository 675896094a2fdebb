/*
 * Callback run once MPSDK has finished initializing.
 */
package com.talretia.game.mpsdk.utils;

/**
 * MPSDK初始化完成回调
 */
public interface OnInitCallbackListener {
    void complete();
}
