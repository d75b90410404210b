/*
 * Serves a web view's requests for paths under chosen directories from local storage, and copies
 * missing files into the app's files directory in the background. Both shouldInterceptRequest
 * overloads pass the URI to interceptRequest. It uses fileContains to decide whether to handle the
 * request, getFile to open the sandbox copy or else a bundled asset, and addDownloadTask to queue
 * a fetch when neither opens. downloadMap is shared between web view callbacks and download
 * threads: 0 marks a fetch in progress, 1 a finished one, and a failed fetch removes the entry so
 * a later request retries it.
 */
package h5.by.com.h5android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

public class MyWebViewClient extends WebViewClient {

    private Activity activity = null;
    private View loadingView = null;
    /**
     * Response headers attached to every locally served resource; the wildcard origin lets scripts
     * from any origin read the response.
     */
    private Map<String, String> header = new HashMap<>();
    /**
     * Root of the sandbox, the app's internal files directory; a URL path is appended to it to
     * find the local copy.
     */
    private String writePath = null;
    private String TAG = "MyWebViewClient";
    private AssetManager assetManager = null;
    private ScheduledExecutorService scheduledExecutorService = null;
    ThreadPoolExecutor threadPoolExecutor = null;
    /**
     * Path fragments that mark a request as locally served; a match anywhere in the URL path
     * counts, e.g. /game/res/a.png matches /res/.
     */
    private List<String> filelist = new ArrayList<>(10);
    /**
     * Download state keyed by the full URL string: 0 while a fetch runs, 1 once it has finished,
     * absent if never fetched or if the last fetch failed. It is concurrent because pool threads
     * write it while web view callbacks read it.
     */
    private Map<String, Integer> downloadMap = new ConcurrentHashMap<>();
    /**
     * Counts completed downloads for the log only, starting at 1.
     */
    private AtomicInteger fileCount = new AtomicInteger(1);

    //Okhttp
    private OkHttpClient okHttpClient = new OkHttpClient();

    public MyWebViewClient(Activity activity, View loadingView){
        this.activity = activity;
        this.loadingView = loadingView;
        header.put("Access-Control-Allow-Origin","*");
        header.put("Access-Control-Allow-Headers","Content-Type");
        //获取当前app文件的路径
        writePath = activity.getFilesDir().getPath();
        assetManager = this.activity.getAssets();
        //要拦截的文件目录
        filelist.add("/res/");
        filelist.add("/src/");
        filelist.add("cocos2d-js-min");

        //线程池
        int coreNum = Runtime.getRuntime().availableProcessors()+1;
        threadPoolExecutor = new ThreadPoolExecutor(coreNum,coreNum,5, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>(),new ThreadFactory(){
            private final AtomicInteger mCount = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable runnable){
                return new Thread(runnable,"download #" + mCount.getAndIncrement());
            }
        });
        // Lets idle core threads exit after the 5 ms keep-alive, so the pool holds no threads
        // while no downloads are pending.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    //继续加载链接
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Each handled scheme is opened with ACTION_VIEW and returns true so the web view does not
        // load it. The two payment schemes are handled only if their app's package is installed;
        // otherwise they fall through to false and the web view loads them itself.
        if(url.startsWith("weixin://wap/pay?") && isSoftAvilible(this.activity,"com.tencent.mm")){
            //跳转微信
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }else if(url.startsWith("alipays://") && isSoftAvilible(this.activity,"com.eg.android.AlipayGphone")){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }else if(url.startsWith("tel:")){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }
        return false;
    }


    //android版本的兼容
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Falls back to default handling whenever interceptRequest returns null; the
        // request-object overload below does the same.
        WebResourceResponse resourceResponse = interceptRequest(Uri.parse(url));
        if (resourceResponse != null){
            return resourceResponse;
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse resourceResponse = interceptRequest(request.getUrl());
        if (resourceResponse != null){
            return resourceResponse;
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Returns a response only for matching paths whose local copy opens, with status 200 and a
     * MIME type looked up from the URL string. Otherwise it returns null so the web view fetches
     * from the network, and for a missing file it also queues a download so a later request can be
     * served locally.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse interceptRequest(final Uri uri){
        try{
            if (fileContains(uri)){
                InputStream localInputStream = getFile(uri);//返回文件
                if(localInputStream != null){//文件存在
                    String mime = MimeTypeMapUtils.getMimeTypeFromUrl(uri.toString());
                    return new WebResourceResponse(mime,"",200,"ok",this.header,localInputStream);
                }else{//文件不存在
                    Log.i(TAG,"文件不存在了==" + uri.getPath());
                    // Paths that resolve outside the sandbox are neither served nor downloaded.
                    File file = localFile(uri);
                    if(file == null){
                        return null;
                    }

                    addDownloadTask(uri.toString(),file);//下载文件
                    return null;
                }
            }
        }catch (Exception e){
            Log.e(TAG,"读取本地文件报错",e);
            e.printStackTrace();
        }
        return null;
    }

    //判断是否包含指定文件
    private boolean fileContains(Uri uri){
        // Returns true at the first fragment found in the path; returns false when none matches or
        // the list is empty.
        boolean value = false;
        for(String temp:this.filelist){
            value = uri.getPath().contains(temp);
            if(value){
                return value;
            }
        }
        return value;
    }


    //获取需要处理的文件和数据
    private InputStream getFile(Uri uri){
        // Tries the sandbox copy first, then a bundled asset at the same path; any failure,
        // including a missing asset, yields null instead of an exception.
        try{
            InputStream localInputStream = null;
            //判断沙盒里是否存在这个文件
            File file = localFile(uri);
            if(file == null){
                return null;
            }
            if(file.exists() && file.canRead()){
                //文件仍在下载中
                if(this.downloadMap.containsKey(uri.toString()) && this.downloadMap.get(uri.toString()) == 0){
                    return null;
                }
                localInputStream = new FileInputStream(file);
            }else{
                String path = uri.getPath();
                String assetPath = "";
                // Asset paths are relative, so a leading slash is stripped: /res/a.png opens
                // res/a.png.
                if(path.indexOf("/") == 0){
                    assetPath=path.substring(1);
                }else{
                    assetPath = path;
                }
                localInputStream = this.assetManager.open(assetPath);
            }
            return localInputStream;
        }catch (Exception e){
            return null;
        }
    }

    //沙盒中对应的文件，不在沙盒目录内时返回null
    private File localFile(Uri uri) throws IOException{
        // Canonical paths resolve .. segments, so /../x lands above the base and fails the prefix
        // check. The appended separator also rejects a sibling such as files2 beside files, and
        // the base directory itself.
        File base = new File(writePath).getCanonicalFile();
        File file = new File(writePath + uri.getPath()).getCanonicalFile();
        if(!file.getPath().startsWith(base.getPath() + File.separator)){
            return null;
        }
        return file;
    }

    //添加文件下载
    private void addDownloadTask(String url,final File file){
        // Marking the URL 0 before submitting means later requests that see the entry do not queue
        // another download.
        if(this.downloadMap.containsKey(url)){
            //已经存在了不需要下载了
            return;
        }else{
            this.downloadMap.put(url,0);
        }
        this.threadPoolExecutor.submit(new Runnable() {
            @Override
            public void run() {
                download(url,file);
            }
        });
    }

    /**
     * Runs on a pool thread and fetches the URL synchronously, streaming the body into the file
     * and creating parent directories as needed. Setting 1 only after the write completes is what
     * lets getFile start serving the file. A non-2xx status or a write error deletes the partial
     * file and drops the map entry so a later request retries.
     */
    private  void download(String url,final File file){
        long start = System.currentTimeMillis();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            BufferedSink bufferedSink = null;
            try{
                if(!response.isSuccessful()){
                    throw new IOException("HTTP " + response.code());
                }
                //判断目录不存在的话，创建目录
                if(!file.getParentFile().exists()){
                    boolean flag = file.getParentFile().mkdirs();
                    Log.i(TAG,"是否成功"+flag);
                }
                Sink sink = Okio.sink(file);
                bufferedSink = Okio.buffer(sink);
                BufferedSource source = response.body().source();
                bufferedSink.writeAll(source);
                bufferedSink.close();
                source.close();
                sink.close();
                response.close();
                downloadMap.put(url,1);//1表示下载完成
                long totalTime = System.currentTimeMillis() - start;
                Log.i(TAG,"下载成功了==totalTime=" + totalTime + "=====" + fileCount.getAndIncrement());
            }catch (Exception e){
                Log.i(TAG,"download failed",e);
                file.delete();
                downloadMap.remove(url);
            }finally{
                if(bufferedSink != null){
                    bufferedSink.close();
                }
                response.close();
            }
        }catch (IOException e){
            e.printStackTrace();
            // Reached when the call itself fails, e.g. no network; dropping the entry allows a
            // retry.
            downloadMap.remove(url);
        }
    }

    /**
     * Streams a response body into the file; try-with-resources closes the sink even if writing
     * fails, while the response is not closed here.
     */
    public static void writeFile(File file, Response response) throws IOException{
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(response.body().source());
        }
    }

    //证书校验出错时取消加载
    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling makes the web view abort any load whose certificate fails validation rather
        // than proceed.
        sslErrorHandler.cancel();
    }


    // 检测该包名所对应的应用是否存在
    public static boolean isSoftAvilible(Context context,String packageName){
        // Scans every installed package for an exact name match; returns false when the list is
        // null or nothing matches.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if(pinfo != null){
            for(int i=0; i< pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                if(pn.equals(packageName)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // The loading view is optional; if it is null there is nothing to hide.
        if(loadingView != null){
            loadingView.setVisibility(View.GONE);
        }
    }
}
