/*
 * Drives the in-app update flow: it posts version data to an update endpoint, downloads a new APK
 * behind a progress dialog, and starts its install. checkUpdate stores the activity that the later
 * download, dialog and install steps use, so it must run before downloadApk or the notice dialog's
 * button. The download callback shows the progress dialog on start, while a background thread
 * copies the percentage into it every two seconds. On completion it installs, first asking for the
 * unknown-sources permission on Android 8.0 and later. A failed download or install, or a cancel,
 * finishes the activity.
 */
package h5.by.com.h5android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.lxj.okhttpengine.OkHttpEngine;
import com.lxj.okhttpengine.PostParams;
import com.lxj.okhttpengine.callback.OkHttpCallback;
import com.maning.updatelibrary.InstallUtils;

import h5.by.com.h5android.callback.UpdateCallBack;

import java.io.IOException;

public class UpdateAppManager {
    private Activity act;

    /** 与下载进度有关手机开始 */
    private ProgressDialog progressDialog;
    /**
     * Download progress from 0 to 100, written by the download callback and read by the polling
     * thread in showDownloadDialog.
     */
    private int percentage;
    /** 与下载进度有关手机结束 */

    private UpdateAppManager() {

    }

    private static UpdateAppManager instance;

    /**
     * Lazily creates one shared instance; the activity it holds is replaced on each checkUpdate
     * call.
     */
    public static UpdateAppManager getInstance() {
        if (instance == null) {
            instance = new UpdateAppManager();
        }
        return instance;
    }

    /**
     * 检查更新
     *
     * @param url
     *            检查版本的路径
     * @param act
     *            上下文
     * @param cb
     *            回调
     */
    public void checkUpdate(String url, Activity act, final UpdateCallBack cb) {
        this.act = act;
        PostParams params = new PostParams();
        // Sends the app's control version, platform, channel and spread id from Contents. Only a
        // non-null body reaches the callback; a failed request is ignored, so cb is never called
        // in that case.
        params.add("version", Contents.byControlVersion).add("platform", "android")
                .add("channel", Contents.byChannelName).add("spreadid", Contents.bySpreadID);
        OkHttpEngine.create().post(url, params, new OkHttpCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    cb.checkResult(result);
                }
            }

            @Override
            public void onFail(IOException e) {

            }
        });
    }

    /**
     * 获取当前系统的Version
     */
    public static String getAppVersionCode(Context act) {
        // Returns the integer versionCode as text, e.g. 12 becomes "12"; any failure is printed
        // and yields an empty string.
        String versionCode = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = act.getPackageManager();
            // getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(
                    act.getPackageName(), 0);
            versionCode = String.valueOf(packInfo.versionCode);
            if (versionCode != null && versionCode.length() > 0) {
                return versionCode;
            } else {
                return "";
            }
        } catch (Exception e) {
            System.out.print(e);
        }
        return versionCode;
    }

    /**
     * 下载apk
     */
    public void downloadApk(String url) {
        // Relies on act having been set by checkUpdate; progress and results arrive through
        // downloadCallBack.
        InstallUtils.with(act).setApkUrl(url).setCallBack(downloadCallBack).startDownload();
    }

    // 下载回调
    private InstallUtils.DownloadCallBack downloadCallBack = new InstallUtils.DownloadCallBack() {

        @Override
        public void onStart() {
            showDownloadDialog();
        }

        @Override
        public void onComplete(String path) {
            progressDialog.dismiss();
            Toast.makeText(act, "下载完成", Toast.LENGTH_LONG).show();

            // From Android 8.0, installing needs the unknown-sources permission. Without it the
            // user is sent to that settings screen with request code 1000, and the install is not
            // started from this callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0之后
                boolean haveInstallPermission = act.getPackageManager().canRequestPackageInstalls();
                if (!haveInstallPermission) {
                    Uri packageURI = Uri.parse("package:" + act.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    act.startActivityForResult(intent, 1000);
                } else {
                    // 有安装权限了 直接安装
                    intallApk(path);
                }
            } else {
                // 8.0之前 未知来源
                intallApk(path);
            }
        }

        @Override
        public void onLoading(long total, long current) {
            // Integer percent of bytes received, e.g. 512 of 2048 gives 25; total must be nonzero.
            percentage = (int) (current * 100 / total);
        }

        @Override
        public void onFail(Exception e) {
            // A failed download shows a toast and then closes the activity.
            progressDialog.dismiss();
            Toast.makeText(act, "下载失败", Toast.LENGTH_LONG).show();
            act.finish();
        }

        @Override
        public void cancle() {
            progressDialog.dismiss();
            act.finish();
        }
    };

    /**
     * 安装APK
     */
    public void intallApk(String apkPath) {
        InstallUtils.installAPK(act, apkPath, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(act, "正在安装程序", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(act, "安装失败:" + e.toString(), Toast.LENGTH_SHORT).show();
                act.finish();
            }
        });
    }

    /**
     * 更新提示的对话框
     */
    public void showNoticeDialog(final Activity act, final String url) {
        // The dialog is not cancelable, so the only way out is the download button. That button
        // calls downloadApk, which uses the activity stored by checkUpdate rather than the act
        // passed here.
        new AlertDialog.Builder(act)
                .setTitle("检测到新版本！")
                .setCancelable(false)
                .setMessage("").setPositiveButton("下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                downloadApk(url);
            }
        })
                .show();
    }

    /**
     * 下载进度对话框
     */
    public void showDownloadDialog() {
        // 创建ProgressDialog对象
        progressDialog = new ProgressDialog(act);
        progressDialog.setTitle("正在下载...");
        progressDialog.setCanceledOnTouchOutside(true);
        // 设置进度条风格，风格为长形，有刻度的
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);// 设置ProgressDialog 是否可以按退回按键取消
        // Overrides the earlier true, so only the back key or the cancel button dismisses the
        // dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "取消",
                (dialog, which) -> {
                    progressDialog.dismiss();
                    // Dismissing the dialog also ends the polling thread below, which stops once
                    // the dialog is no longer showing.
                    InstallUtils.cancleDownload();
                });

        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 2 s and pushes the shared percentage into the bar. It stops when the
                // value reaches 100 or the dialog is dismissed; exceptions are swallowed so the
                // loop keeps going.
                while (true) {
                    try {
                        Thread.sleep(2000);
                        progressDialog.setProgress(percentage);// 进度条的当前刻度值
                        if (percentage == 100 || !progressDialog.isShowing()) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * 退出
     */
    public void exitGame(final Activity act, String strExit) {
        new AlertDialog.Builder(act)
                .setTitle("退出游戏")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(strExit)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the activity, then exits the process, ending the whole app.
                        act.finish();
                        System.exit(0);
                    }
                }).show();
    }

    // 将1.1.1版本拆分成111
    public String getSplitVersion(String version) {
        // Concatenates the dot-separated parts: 1.1.1 becomes 111 and 1.10.2 becomes 1102; a
        // version with no dots is returned unchanged.
        StringBuffer buffer = new StringBuffer();
        String[] values = version.split("\\.");
        for (String l : values) {
            buffer.append(l);
        }
        return buffer.toString();
    }

}
