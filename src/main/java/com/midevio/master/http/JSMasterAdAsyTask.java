/*
 * Runs one HTTP request off the main thread and tries a list of base addresses in turn until one
 * answers with HTTP 200. doPost and doGET store the callback and the address list, then start the
 * task, and the number of arguments passed to execute decides whether doInBackground sends a JSON
 * POST body or a plain GET. Each attempt sends the cookies held in the static cookie manager,
 * which every instance shares, and stores any Set-Cookie values from the reply. On the main
 * thread, onPostExecute or onCancelled calls the callback once and then clears it: onResponse with
 * the body, or onCancel when no address succeeded or the task was cancelled.
 */
package com.midevio.master.http;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.midevio.master.callback.JSMasterHttpCallBack;
import com.midevio.master.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 网络请求异步线程
 */
public class JSMasterAdAsyTask extends AsyncTask<Object, Void, String> {
    /// 日志标签
    private final static String TAG = "task";

    /// 最大重试次数
    private final static int MAX_RETRY_TIME = 3;

    /// 缓冲区大小
    private final static int BUFFER_SIZE = 8192;

    /// 连接超时时间
    private final static int TIME_OUT = 30000;

    /// 请求方法类型
    private final static String SERVLET_POST = "POST";

    /// 请求重试次数
    private int retryCount;

    private Context mContext;

    /// 可依次尝试的服务器地址
    private ArrayList<String> urls;

    /// 网络请求回调
    private JSMasterHttpCallBack callBack;

    ///  保持HttpUrlConnection的会话
    static CookieManager msCookieManager = new CookieManager();
    /**
     * Set-Cookie headers feed the static cookie manager above, which all tasks in the process
     * share, so a session cookie from one request is sent with every later one.
     */
    static final String COOKIES_HEADER = "Set-Cookie";

    /**
     * Each call returns a fresh task, because an AsyncTask can be executed only once.
     */
    public static JSMasterAdAsyTask newInstance() {
        return new JSMasterAdAsyTask();
    }

    /**
     * 发送一个post请求
     *
     * @param servlet  地址后缀
     * @param params   参数
     * @param callBack 回调
     */
    public void doPost(Context cxt, String servlet, String params, ArrayList<String> urlList, JSMasterHttpCallBack callBack) {
        mContext = cxt;
        this.callBack = callBack;
        this.urls = urlList;
        if (params == null) {
            params = "";
        }
        // Passing exactly two arguments marks the request as a POST in doInBackground; a null body
        // was turned into an empty one above so that params[1].toString() cannot fail.
        execute(servlet, params);
    }

    /**
     * 发送一个get请求
     *
     * @param servlet  地址后缀
     * @param params   参数
     * @param callBack 回调
     */
    public void doGET(String servlet, Map<String, Object> params, JSMasterHttpCallBack callBack) {
        this.callBack = callBack;
        // Unlike doPost, the address list always comes from JSMasterHttp.urlList() and not from
        // the caller.
        this.urls = JSMasterHttp.urlList();
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // The parameters go into the query string, each name and value URL-encoded.
        StringBuilder query = new StringBuilder(servlet);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The first entry adds '?' and later ones '&', and a servlet that already holds '?'
            // gets '&' from the start. For example, servlet "a" with {x=1} gives "a?x=1", and the
            // entry order follows the map's iteration order.
            query.append(query.indexOf("?") < 0 ? '?' : '&').append(Uri.encode(entry.getKey()))
                    .append('=').append(Uri.encode(String.valueOf(entry.getValue())));
        }

        // The third argument makes params.length 3, which selects the GET branch; the map is
        // already in the query string and is not sent again.
        execute(query.toString(), params, "GET");
    }

    @Override
    protected String doInBackground(Object... params) {
        String result = null;

        // A copy of the list is consumed so that each address is tried once. With urls [A, B, C]
        // and every attempt failing, the order is A, B, C and the loop ends after three attempts
        // with a null result. An empty list gives no attempt and a null result.
        List<String> tempURL = new LinkedList<String>(urls);
        while (null == result && retryCount < (urls.size()) && tempURL.size() > 0) {
            // Cancellation is checked only between attempts, and a cancelled task goes to
            // onCancelled instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }
            try {
                String servlet = (String) params[0];
                URL url;
                String baseUrl;
                // On the first attempt urls.get(0) is also the head of the copy, so both branches
                // pick the first address not yet tried.
                if (retryCount == 0) {
                    baseUrl = urls.get(0);
                    url = new URL(baseUrl + servlet);
                } else {
                    baseUrl = tempURL.get(0);
                    url = new URL(baseUrl + servlet);
                }
                // remove drops only the first equal entry, so an address listed twice is tried
                // twice.
                tempURL.remove(baseUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();


                conn.setConnectTimeout(TIME_OUT);
                // 只有两个参数时为post请求，doGET会多传一个参数
                if (params.length <= 2) {
                    conn.setDoOutput(true);
                    conn.setUseCaches(false); // 不使用缓存
                    conn.setRequestMethod(SERVLET_POST);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("Content-Type",
                            "application/json; charset=UTF-8");
                    conn.setRequestProperty("Charset", "UTF-8");
                    setCookie(conn);
                    // The connection is opened first, and the UTF-8 bytes of params[1] are then
                    // written as the JSON body.
                    conn.connect();
                    String p = params[1].toString();
                    Log.e(TAG, "第" + retryCount + "次请求");
                    Log.e(TAG, "请求URL：" + url);
                    Log.e(TAG, "请求参数：" + p);

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(p.getBytes("UTF-8")); // 将参数以post方式传输

                    dos.flush();
                    dos.close();
                } else {
                    conn.setUseCaches(false); // 不使用缓存
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Charset", "UTF-8");
                    setCookie(conn);
                    conn.connect();
                }

                // Reading the headers waits for the reply. Only the first cookie parsed from each
                // Set-Cookie value is kept, stored under a null URI, and setCookie sends it to
                // every address.
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> headerFieldValue = headerFields.get(COOKIES_HEADER);
                if (headerFieldValue != null) {
                    for (String cookieTemp : headerFieldValue) {
                        msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookieTemp).get(0));
                    }
                }

                int resCode = conn.getResponseCode();
                // Any status other than 200 leaves result null, so the loop moves on to the next
                // address.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    byte[] bytes = readStream(is);
                    result = new String(bytes, "UTF-8");

                } else {
                    LogUtil.e("请求失败:" + resCode);
                }
            } catch (ProtocolException e) {
                // Errors are logged and swallowed so that the next address is tried;
                // ProtocolException is a subclass of IOException, which is why it is caught first.
                Log.e("mengwan libMaster", "CSMasterAsyTask-ProtocolException");
                result = null;
            } catch (IOException e) {
                Log.e("mengwan libMaster", "CSMasterAsyTask-IOException:" + e.toString());
            } catch (Exception e) {
                Log.e("mengwan libMaster", "CSMasterAsyTask-Exception" + e.toString());
                result = null;
            }

            // The counter rises after every attempt, failed or not, which limits the loop to
            // urls.size() attempts.
            retryCount++;
        }

        return result;
    }

    /// 将保存的会话Cookie带到请求头
    private void setCookie(HttpURLConnection connection) {
        List<HttpCookie> cookies = msCookieManager.getCookieStore().getCookies();
        // An empty store sets no Cookie header; otherwise the string form of each stored cookie is
        // joined with ';'.
        if (cookies.size() > 0) {
            connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A cancelled task, or one whose callback was already used, reports nothing here.
        if (callBack == null || isCancelled()) {
            return;
        }

        LogUtil.i("Execute：" + result);
        // A null result means that every address failed, and it is reported through onCancel in
        // the same way as a cancellation.
        if (result != null) {
            this.callBack.onResponse(result);
        } else {
            this.callBack.onCancel();
        }

        // Clearing the callback makes it fire at most once per task.
        this.callBack = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The null check stops a second report when the callback has already fired.
        if (this.callBack != null) {
            Log.e("mengwan libMaster", "网络请求:onCancelled()");
            this.callBack.onCancel();
            this.callBack = null;
        }
    }

    /**
     * Reads in 1024-byte chunks until end of stream, then closes the input stream. An empty body
     * gives an empty array, which becomes an empty but non-null result string.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        byte[] bytes = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = -1;
        while ((len = is.read(bytes)) != -1) {
            baos.write(bytes, 0, len);
        }
        byte[] data = baos.toByteArray();
        is.close();
        baos.close();
        return data;
    }
}
