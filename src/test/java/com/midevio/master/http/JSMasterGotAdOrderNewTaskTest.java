/*
 * Tests the ad-order request. The caller's JSON text is posted unchanged to /ad/pay_new, and the
 * waiting dialog is closed after the answer. An answer with status "1" and a data object fills a
 * JSMasterGotAdPayInfo. A refusal and a status-1 answer without data fail with -100204 and the
 * server's msg. A non-JSON answer, every address failing, and having no network fail with -100000.
 * The tested failures also show a toast.
 */
package com.midevio.master.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.midevio.master.entity.pay.JSMasterGotAdPayInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JSMasterGotAdOrderNewTaskTest extends LocalServerTest {
    /**
     * Queues one answer, sends a fixed body and waits. Each call consumes the next queued answer,
     * so a test may call it twice.
     */
    private Recorder<JSMasterGotAdPayInfo> request(String answer) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(answer));
        Recorder<JSMasterGotAdPayInfo> recorder = new Recorder<>();
        JSMasterGotAdOrderNewTask.newInstance(activity).doRequest(activity, "{\"username\":\"u\"}", recorder);
        return recorder.await();
    }

    @Test
    public void anOrderIsFilledFromTheAnswersData() throws Exception {
        JSMasterGotAdPayInfo info = request("{\"status\":\"1\",\"data\":{\"order_id\":\"7\",\"order_token\":\"t\","
                + "\"username\":\"u\",\"money\":\"1.00\",\"jump_ad\":\"0\"}}").success;

        assertEquals("7 t u 1.00 0", info.getOrder_id() + " " + info.getOrder_token() + " " + info.getUsername()
                + " " + info.getMoney() + " " + info.getJump_ad());
        RecordedRequest sent = server.takeRequest();
        // The body arrives exactly as passed in, not encrypted as the notify report is.
        assertEquals("/ad/pay_new {\"username\":\"u\"}", sent.getPath() + " " + sent.getBody().readUtf8());
        // The waiting dialog must already be closed once the answer has been handled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherStatusOrNoDataFailsWithTheServersMsg() throws Exception {
        Recorder<JSMasterGotAdPayInfo> refused = request("{\"status\":\"0\",\"msg\":\"no stock\"}");
        assertEquals(-100204, refused.failed.getCode());
        assertEquals("no stock", refused.failed.getMsg());
        // The toast is a fixed prefix, a colon and the server's msg.
        assertEquals("生成订单失败:no stock", ShadowToast.getTextOfLatestToast());

        // Status 1 with no data object still fails, carrying the answer's msg.
        assertEquals("empty", request("{\"status\":\"1\",\"msg\":\"empty\"}").failed.getMsg());
    }

    @Test
    public void anAnswerThatIsNotJsonFailsAsANetworkError() throws Exception {
        // A body that is not JSON gets the network code and only the bare prefix in the toast.
        assertEquals(-100000, request("<html>").failed.getCode());
        assertEquals("生成订单失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyAddressFailingIsANetworkError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));

        Recorder<JSMasterGotAdPayInfo> recorder = new Recorder<>();
        JSMasterGotAdOrderNewTask.newInstance(activity).doRequest(activity, "{}", recorder);
        assertEquals(-100000, recorder.await().failed.getCode());
    }

    @Test
    public void withoutNetworkAToastIsShownAndNothingIsSent() throws Exception {
        // The shadow reports no active network, so the device looks offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Recorder<JSMasterGotAdPayInfo> recorder = new Recorder<>();
        JSMasterGotAdOrderNewTask.newInstance(activity).doRequest(activity, "{}", recorder);
        assertEquals("没有网络,请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(recorder.success);
        assertEquals(-100000, recorder.failed.getCode());
        // The checks run without await, and the server has counted no request.
        assertEquals(0, server.getRequestCount());
    }
}
