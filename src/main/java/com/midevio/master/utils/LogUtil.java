/*
 * Thin wrappers over android.util.Log. i and the one-argument e always log under the tag
 * libMaster, and the two-argument e logs under the caller's tag.
 */
package com.midevio.master.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    /// 默认日志标签
    private static final String TAG = "libMaster";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
