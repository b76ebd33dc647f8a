/*
 * Sends one HTTP request per instance and turns the outcome into an HttpResult. get, post and
 * upload build a query-string GET, a form POST or a multipart POST. They pass it to executeWith,
 * which runs it synchronously on ApiClient's short-timeout client, or on the long-timeout one for
 * uploads. The Call is kept in currentCall so that cancel can stop it from another thread and a
 * second request on the same instance is refused. The static download methods stand apart: they
 * use the long-timeout client and return the raw response body.
 */
package me.jaldavan.http;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.app.AppFlags;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;

import org.apache.http.conn.ConnectTimeoutException;

public class ApiRequester {

    /**
     * Set once a request is sent and never cleared, which makes each instance single-use.
     */
    private Call currentCall;

    private Context context;

    public ApiRequester(Context context) {
        this.context = context;
    }

    private static OkHttpClient withProgress(OkHttpClient client, final ProgressListener progressListener) {
        // Cloning leaves the shared long-timeout client without the progress interceptor.
        OkHttpClient newClient = client.clone();
        newClient.networkInterceptors().add(chain -> {
            return wrapProgressResponse(progressListener, chain);
        });

        return newClient;
    }

    // 拦截器转换ResponseBody为ProgressResponseBody
    private static Response wrapProgressResponse(final ProgressListener progressListener, Interceptor.Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                .build();
    }

    public static ResponseBody downloadBody(String url) throws Exception {
        return downloadWithProgress(url, (ProgressListener) null);
    }

    /**
     * The caller owns the returned body and must close it. Returns null when the call itself
     * fails, and throws for any status other than 200 after closing the body.
     */
    public static ResponseBody downloadWithProgress(String url, ProgressListener progressListener) throws Exception {
        OkHttpClient client = ApiClient.getLongTimeoutClient();

        if (progressListener != null) {
            client = withProgress(client, progressListener);
        }

        // The URL also serves as the request tag.
        Request request = new Request.Builder()
                .url(url)
                .tag(url)
                .build();
        Call downloadCall = client.newCall(request);

        Response response;
        ResponseBody body;
        try {
            response = downloadCall.execute();
            body = response.body();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }


        int statusCode = response.code();
        if (statusCode != 200) {
            body.close();
            throw new Exception("无法下载(" + statusCode + ")");
        }

        return body;
    }

    private HttpResult execute(Request request) {
        return executeWith(request, ApiClient.getShortTimeoutClient());
    }

    private HttpResult executeWith(Request request, OkHttpClient client) {
        // A second call on the same instance throws, even if the first one failed. The no-network
        // early return below happens before currentCall is set, so that case can be retried on the
        // same instance.
        if (currentCall != null) {
            throw new RuntimeException("请求之前已经发送,不可重复发送");

        }

        HttpResult result = new HttpResult();

        if (!NetworkUtils.isNetworkAvailable(context)) {
            result.setMessage("无法连接到网络");
            // The value -2 is used only here, which sets the no-network case apart from real HTTP
            // statuses.
            result.setStatusCode(-2);
            return result;
        }

        currentCall = client.newCall(request);
        try {
            Response response = currentCall.execute();

            // The body is read and parsed before the status is checked, so even error responses
            // can fill code and message from their JSON or XML.
            result.setBody(response.body().string());

            int statusCode = response.code();
            result.setStatusCode(statusCode);

            switch (statusCode) {
                case 200:
                    break;
                default:
                    // For non-200 responses the HTTP status replaces the body's code, which also
                    // clears success. For example, a 403 whose JSON body has code 401 and info
                    // "denied" ends with code 403 and message "denied". A 503 always gets the
                    // server-error message.
                    result.setCode(statusCode);

                    if (statusCode == 404) {
                        result.setMessage("无法请求到目标地址(404)");

                    } else if (statusCode >= 500 && statusCode < 600) {
                        result.setMessage("服务器错误(" + statusCode + ")");

                    } else if (TextUtils.isEmpty(result.getMessage())) {
                        result.setMessage("服务器错误(" + statusCode + ")");
                    }

                    Logger.e("response:%s", "网络请求错误:" + response.toString());
                    return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // statusCode is never set on this exception path.
            String message = null;
            if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                message = "请求超时";
            } else if (e instanceof UnknownHostException) {
                result.setMessage("无法请求到服务器");

                // Returns early with its own message and also switches AppFlags into test mode.
                AppFlags.enableTestMode();

                return result;
            } else if (e instanceof IOException) {
                message = "请求服务器出错";

            } else {
                message = "网络不稳定，稍后重试";// 捕获其他
            }
            result.setMessage(message);
        }
        return result;
    }


    /**
     * params must not be null, and pairs with an empty name or value are left out. Every upload
     * also carries a "version" field holding the app's version name. Each non-null file pair uses
     * its name as the field name and its value as a file path; the file is sent under its own file
     * name with no content type.
     */
    private Request buildMultipartRequest(String url, List<NameValuePair> params,
                                          List<NameValuePair> requests, ProgressListener progressListener) {
        MultipartBuilder requestBuilder = new MultipartBuilder();
        String value;
        for (NameValuePair vp : params) {
            String key = vp.getName();
            value = vp.getValue();
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                requestBuilder.addFormDataPart(key, value);
            }
        }
        requestBuilder.type(MultipartBuilder.FORM);

        requestBuilder.addFormDataPart("version", DensityUtils.getVersionName(App.appContext));

        if (requests != null && requests.size() > 0) {
            File file = null;
            for (NameValuePair vp : requests) {
                if (vp == null) {
                    continue;
                }
                file = new File(vp.getValue());
                requestBuilder.addFormDataPart(vp.getName(), file.getName(), RequestBody.create(null, file));
            }
        }

        // The whole multipart body is wrapped in ProgressRequestBody with the listener, which is
        // passed on even when it is null.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBuilder.build(), progressListener);
        return new Request.Builder().url(url).post(progressRequestBody).build();
    }

    /**
     * Keys are added as given and values are URL-encoded as UTF-8, and "?" is added only for a
     * non-empty list. For example, [q=a b, page=2] gives url?q=a+b&page=2.
     */
    private static String appendQuery(String url, @NonNull List<NameValuePair> params) {

        if (params.size() > 0) {
            url += "?";
        }

        int i = 0;

        for (NameValuePair valuePair : params) {
            try {
                String key = valuePair.getName();
                String value = valuePair.getValue();
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    if (i < params.size() - 1) {
                        url += key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                    } else {
                        url += key + "=" + URLEncoder.encode(value, "UTF-8");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }

        return url;
    }

    private Request buildGetRequest(String url, @NonNull List<NameValuePair> params) {
        url = appendQuery(url, params);
        return new Request.Builder().url(url).build();
    }

    /**
     * Applies the same empty-name and empty-value filter as the multipart builder, but adds no
     * version field.
     */
    private Request buildFormRequest(String url, List<NameValuePair> params) {

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        String key;
        String value;
        for (NameValuePair vp : params) {
            key = vp.getName();
            value = vp.getValue();
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                formEncodingBuilder.add(key, value);
            }
        }
        RequestBody requestBody = formEncodingBuilder.build();
        return new Request.Builder().url(url).post(requestBody).build();
    }

    public HttpResult post2(String url, List<NameValuePair> params) {
        return execute(buildFormRequest(url, params));
    }

    public HttpResult post(String url, List<NameValuePair> params) {
        return post2(url, params);
    }

    /**
     * Uploads run on the long-timeout client, with 180-second read and write limits instead of 20.
     */
    public HttpResult upload(String url, List<NameValuePair> params, List<NameValuePair> files, ProgressListener progressListener) {
        return executeWith(buildMultipartRequest(url, params, files, progressListener),
                ApiClient.getLongTimeoutClient());
    }

    public HttpResult upload(String url, List<NameValuePair> params, NameValuePair filePair, ProgressListener progressListener) {
        List<NameValuePair> files = new ArrayList<>();
        // A null pair gives a request with only the form fields and the version field.
        if (filePair != null) {
            files.add(filePair);
        }
        return executeWith(buildMultipartRequest(url, params, files, progressListener),
                ApiClient.getLongTimeoutClient());
    }

    /**
     * execute blocks the thread that sent the request, so cancel has to be called from a different
     * thread. It does nothing if no request has been sent yet.
     */
    public void cancel() {
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
    }

    public HttpResult get(String url, List<NameValuePair> params) {
        return execute(buildGetRequest(url, params));
    }
}
