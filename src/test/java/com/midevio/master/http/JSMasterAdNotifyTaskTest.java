/*
 * Tests the watched-ad report. The task builds a JSON object from order_id, order_token, ad_token,
 * ad_ext and the optional template map, encrypts it with CSRsaTool and posts it. Status 1 gives
 * onSuccess(true), and a string status "0" gives onFailed with code -100204 and the server's msg.
 * Every address failing, or the dialog being dismissed, gives onFailed with -100000. An empty
 * order id sends nothing and calls neither callback.
 */
package com.midevio.master.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class JSMasterAdNotifyTaskTest extends LocalServerTest {
    private Recorder<Boolean> report(String orderId, Map<String, Object> template) {
        Recorder<Boolean> recorder = new Recorder<>();
        // The arguments show up in the decrypted report as order_id, order_token "ot", ad_token
        // "at" and ad_ext "ext".
        JSMasterAdNotifyTask.newInstance(activity).doRequest(activity, orderId, "ot", "at", "ext", template, recorder);
        return recorder;
    }

    /** Decrypts the body as the server does, with stubs/ad_server_private.key. */
    private static JSONObject decrypt(String body) throws Exception {
        byte[] key = Base64.decode(new String(Files.readAllBytes(Paths.get("stubs/ad_server_private.key"))).trim(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        byte[] data = Base64.decode(body, Base64.NO_WRAP);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed 128-byte blocks match a 1024-bit key, with one 128-byte ciphertext per chunk of at
        // most 117 bytes.
        for (int offset = 0; offset < data.length; offset += 128) {
            out.write(cipher.doFinal(data, offset, 128));
        }
        return new JSONObject(out.toString("UTF-8"));
    }

    @Test
    public void theEncryptedReportReachesTheServerAndSucceeds() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":1}"));
        Map<String, Object> template = new HashMap<>();
        // The note alone is about 170 characters, so the JSON passes 117 bytes and the
        // split-and-join path over several RSA blocks is exercised.
        template.put("note", "a long enough value to need a second RSA block: " + "x".repeat(120));

        // A numeric status 1 is accepted as success.
        assertEquals(Boolean.TRUE, report("42", template).await().success);
        JSONObject sent = decrypt(server.takeRequest().getBody().readUtf8());
        assertEquals("42 ot at ext", sent.getString("order_id") + " " + sent.getString("order_token") + " "
                + sent.getString("ad_token") + " " + sent.getString("ad_ext"));
        // Template entries are merged into the same encrypted object as the fixed fields.
        assertEquals(template.get("note"), sent.getString("note"));
    }

    @Test
    public void anotherStatusFailsWithTheServersMsg() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\",\"msg\":\"bad token\"}"));

        Recorder<Boolean> recorder = report("42", null).await();
        // The server's msg is passed through unchanged.
        assertEquals(-100204, recorder.failed.getCode());
        assertEquals("bad token", recorder.failed.getMsg());
    }

    @Test
    public void everyAddressFailingIsANetworkError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));

        // With one base address and a 500 from it, nothing is left to try.
        assertEquals(-100000, report("42", null).await().failed.getCode());
    }

    @Test
    public void anEmptyOrderIdSendsNothing() throws Exception {
        // There is no await, so the checks run right after doRequest returns: no callback has
        // fired and the server has seen no request.
        Recorder<Boolean> recorder = report("", null);
        assertNull(recorder.success);
        assertNull(recorder.failed);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void dismissingTheDialogCancelsTheRequest() throws Exception {
        // The headers are held back one second so the request is still in flight when the dialog
        // is dismissed.
        server.enqueue(new MockResponse().setBody("{\"status\":\"1\"}").setHeadersDelay(1, TimeUnit.SECONDS));

        Recorder<Boolean> recorder = report("42", null);
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the waiting dialog must end in onFailed with the network code, never in
        // onSuccess.
        assertEquals(-100000, recorder.await().failed.getCode());
        assertNull(recorder.success);
    }
}
