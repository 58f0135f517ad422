/*
 * Builds the dialog descriptors for the permission, privacy and storage prompts, and wraps runtime
 * permission checks and requests. The dialogs hold no logic of their own: each button carries an
 * action URI string that the code handling DialogInfo must act on. Login state, read from the
 * session token, decides the negative button of the permission dialog. Permission requests use
 * request codes 100 and 1000, and the activity's result callback has to match those values.
 */
package net.caltano.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import net.caltano.account.AccountSession;
import net.caltano.conf.AppVariantConfig;
import net.caltano.conf.alert.DialogInfo;

public class PermissionUtils {

    /**
     * Requested together by requestAllPermissions under request code 100.
     */
    private static final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static DialogInfo buildPermissionDialog() {
        DialogInfo dlg = new DialogInfo("安全提示", "wsdragon://action?target=request_permission", "设置");
        dlg.setMessage("完成提现需要获取权限");
        // With no token, the negative button goes back through its own action URI; when logged in,
        // only the label changes and no negative intent is set.
        if (TextUtils.isEmpty(AccountSession.getToken())) {
            dlg.setNegIntent("wsdragon://action?target=back");
            dlg.setNegLabel("退出");
        } else {
            dlg.setNegLabel("取消");
        }
        return dlg;
    }

    public static DialogInfo buildPrivacyDialog(boolean cancelable) {
        // The message is HTML: the two links use action URIs as their targets, and the app's
        // display name is inserted into the first point.
        String message = "请充分阅读并理解：" +
                "<br/>" +
                "<a href=\"wsdragon://action?target=privacy_page\">《隐私政策》</a>及" +
                "<a href=\"wsdragon://action?target=user_agreement_page\">《用户许可协议》</a>" +
                "<br/><br/>" +
                "1、仅在浏览时，为保障服务所需，“" + AppVariantConfig.displayName + "”会申请系统权限收集设备信息，日志信息，用于信息推送和安全风控；" +
                "<br/>" +
                "2、所有敏感权限均不会默认开启，只有经过明确授权才会为实现功能或服务时使用，你均可以拒绝且不影响使用。";
        DialogInfo dlg = new DialogInfo();
        dlg.setMessage(message);
        dlg.setPosLabel("同意");
        // Not cancelable whatever the argument says; the cancelable flag only adds an exit button.
        dlg.setCancelable(false);
        dlg.setPosIntent("wsdragon://action?target=top&action=agree");
        if (cancelable) {
            dlg.setNegLabel("退出");
            dlg.setNegIntent("wsdragon://action?target=finish");
        }
        return dlg;
    }

    public static void requestStoragePermission(Activity activity) {
        // Request code 1000 identifies this request in the activity's permission result callback.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, 1000);
    }

    public static boolean isLegacyStorageModel(Context context) {
        // Because && binds tighter than ||, this is true on API 28 and below, or on API 29 when
        // the app targets 28 or lower; for example API 29 with target 29 gives false, and API 30
        // always gives false.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ||
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                        && context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.P;
    }

    public static void requestAllPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, permissions, 100);
    }

    public static boolean isUserLoggedIn() {
        // A non-empty session token is all that counts as logged in.
        return !TextUtils.isEmpty(AccountSession.getToken());
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static DialogInfo buildStorageUpgradeDialog() {
        DialogInfo dlg = new DialogInfo();
        dlg.setTitle("温馨提示");
        dlg.setMessage("升级需要读写SD卡的权限");
        dlg.setPosLabel("立即设置");
        // The dialog can only be left through the positive button, which asks for storage
        // permission.
        dlg.setCancelable(false);
        dlg.setPosIntent("wsdragon://action?target=request_storage_permission");
        return dlg;
    }

    public static boolean hasStoragePermission(Context context) {
        // Checks only the write permission; the read permission is not checked.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
