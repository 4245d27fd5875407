/*
 * Implements both callback interfaces, so one object can receive either kind of task result, and
 * each callback just stores its argument. await runs the Robolectric main looper in 10 ms steps
 * until a field is set or 10 s pass, so results posted to the main thread get delivered.
 */
package com.midevio.master.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midevio.master.callback.JSMasterCallBack;
import com.midevio.master.callback.JSMasterHttpCallBack;
import com.midevio.master.entity.JSMasterErrorInfo;

/**
 * Records what a task reports, and runs the main looper until it has reported (at most 10 s).
 */
public class Recorder<T> implements JSMasterCallBack<T>, JSMasterHttpCallBack {
    public T success;
    public JSMasterErrorInfo failed;
    public String response;
    public boolean cancelled;

    @Override
    public void onSuccess(T result) {
        success = result;
    }

    @Override
    public void onFailed(JSMasterErrorInfo errorInfo) {
        failed = errorInfo;
    }

    @Override
    public void onResponse(String str) {
        response = str;
    }

    @Override
    public void onCancel() {
        cancelled = true;
    }

    public Recorder<T> await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // A call of onSuccess(null) leaves success null and does not end the wait; only a non-null
        // value or a cancellation ends it early.
        while (success == null && failed == null && response == null && !cancelled
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }
}
