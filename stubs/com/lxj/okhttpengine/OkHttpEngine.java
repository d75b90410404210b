// Stand-in for the unserved com.lxj.okhttpengine library: a form post through okhttp whose reply
// body, or the failure, reaches the callback on the main thread.
package com.lxj.okhttpengine;

import android.os.Handler;
import android.os.Looper;

import com.lxj.okhttpengine.callback.OkHttpCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpEngine {
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpEngine create() {
        return new OkHttpEngine();
    }

    public void post(String url, PostParams params, final OkHttpCallback<String> callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> field : params.fields.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> callback.onFail(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    final String result = r.body().string();
                    main.post(() -> callback.onSuccess(result));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
