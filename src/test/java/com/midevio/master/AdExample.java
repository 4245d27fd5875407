/*
 * Runs the two library calls in order against a running server. It asks for an ad order for user
 * demo and prints its fields, then reports that order's ad as watched, passing on the returned
 * order_id and order_token, and prints either outcome. Each step blocks on a Recorder, so the
 * report starts only after the order has been answered or the wait has timed out.
 */
package com.midevio.master;

import android.app.Activity;

import com.midevio.master.entity.JSMasterErrorInfo;
import com.midevio.master.entity.pay.JSMasterGotAdPayInfo;
import com.midevio.master.http.JSMasterAdNotifyTask;
import com.midevio.master.http.JSMasterGotAdOrderNewTask;
import com.midevio.master.http.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, end to end: get an ad order, then report its ad as watched. Not run by the
 * default build; start stubs/AdServer.java and run
 * mvn -q test -Dtest=AdExample -Dmaster.urls=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Recorder<JSMasterGotAdPayInfo> order = new Recorder<>();
        JSMasterGotAdOrderNewTask.newInstance(activity)
                .doRequest(activity, "{\"username\":\"demo\",\"money\":\"1.00\"}", order);
        // await gives up after 10 s, so success and failed can both be null when no answer came;
        // print covers that case.
        JSMasterGotAdPayInfo info = order.await().success;
        if (info == null) {
            print("order", order.failed);
            return;
        }
        System.out.println("order: order_id=" + info.getOrder_id() + " order_token=" + info.getOrder_token()
                + " username=" + info.getUsername() + " money=" + info.getMoney() + " jump_ad=" + info.getJump_ad());

        Recorder<Boolean> report = new Recorder<>();
        JSMasterAdNotifyTask.newInstance(activity)
                .doRequest(activity, info.getOrder_id(), info.getOrder_token(), "demo-ad", "", null, report);
        if (report.await().success != null) {
            System.out.println("ad watched, reported: " + report.success);
        } else {
            print("report", report.failed);
        }
    }

    /**
     * A null error means the wait ran out with no callback at all, not that the server refused.
     */
    private static void print(String step, JSMasterErrorInfo error) {
        System.out.println(step + " failed: " + (error == null
                ? "no answer (check -Dmaster.urls and that the server runs)"
                : error.getCode() + " " + error.getMsg()));
    }
}
