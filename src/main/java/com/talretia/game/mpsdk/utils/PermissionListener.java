/*
 * Reports the outcome of a permission request: all granted, which were denied, and completion.
 */
package com.talretia.game.mpsdk.utils;

import java.util.List;

/**
 * 权限申请回调
 */
public interface PermissionListener {
    void granted();

    void denied(List<String> deniedPermissions);

    void complete();
}
