// Stand-in for the unserved com.maning.updatelibrary library: downloads an APK through okhttp into
// the app's cache folder, reporting on the main thread, and hands it to the device's package
// installer (the installer itself is the device's: the intent is as far as this goes).
package com.maning.updatelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstallUtils {
    private static final OkHttpClient client = new OkHttpClient();
    private static Call call;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String apkUrl;
    private DownloadCallBack callBack;

    private InstallUtils(Context context) {
        this.context = context;
    }

    public static InstallUtils with(Context context) {
        return new InstallUtils(context);
    }

    public InstallUtils setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public InstallUtils setCallBack(DownloadCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public void startDownload() {
        // The stub always writes to this one fixed file in the cache folder, replacing any earlier
        // download, and has no setter for another save path.
        final File file = new File(context.getCacheDir(), "update.apk");
        callBack.onStart();
        call = client.newCall(new Request.Builder().url(apkUrl).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                main.post(() -> {
                    if (c.isCanceled()) {
                        callBack.cancle();
                    } else {
                        callBack.onFail(e);
                    }
                });
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    long total = r.body().contentLength();
                    long current = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            current += n;
                            final long done = current;
                            main.post(() -> callBack.onLoading(total, done));
                        }
                    }
                    main.post(() -> callBack.onComplete(file.getPath()));
                } catch (IOException e) {
                    onFailure(c, e);
                }
            }
        });
    }

    public static void cancleDownload() {
        if (call != null) {
            call.cancel();
        }
    }

    public static void installAPK(Activity activity, String path, InstallCallBack callBack) {
        File file = new File(path);
        if (!file.exists()) {
            callBack.onFail(new FileNotFoundException(path));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        callBack.onSuccess();
    }

    public interface DownloadCallBack {
        void onStart();

        void onComplete(String path);

        void onLoading(long total, long current);

        void onFail(Exception e);

        void cancle();
    }

    public interface InstallCallBack {
        void onSuccess();

        void onFail(Exception e);
    }
}
