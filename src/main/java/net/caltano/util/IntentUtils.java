/*
 * Builds, parses and launches Android intents, and inspects what they point at. Most launch paths
 * end in startActivitySafely, which starts the activity from the application context with a
 * new-task flag and turns any exception into a false return instead of a crash. parseIntent feeds
 * isExportedActivity and isApkAvailable. getPackageNameFromIntent and isApkAvailable share
 * resolveDownloadFile, which maps marker substrings in a URI path back to a local download file.
 * No method keeps state, and failures show up as a false or null result plus a log line.
 */
package net.caltano.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

public class IntentUtils {

    /**
     * 解析intent字符串
     *
     * @param uri intent uri格式字符串
     * @return 返回intent
     */
    public static Intent parseIntent(String uri) {
        // Stays null when the string is empty or parsing throws, so callers must null-check the
        // result.
        Intent intent = null;
        try {
            if (!TextUtils.isEmpty(uri)) {
                intent = Intent.parseUri(uri, 0);
                // Extras whose string value begins with the $E_ marker are rewritten into a nested
                // Bundle holding one key/value pair, and the contains check skips the walk over
                // extras for ordinary URIs.
                if (uri.contains("=$E_")) {
                    Bundle extras = intent.getExtras();
                    for (String key : extras.keySet()) {
                        String item = extras.getString(key);
                        if (item != null && item.startsWith("$E_")) {
                            Bundle bundle = new Bundle();
                            // The inner key starts five characters in and ends before the first
                            // equals sign, and the value is everything after it; for example
                            // "$E_s.name=Bob" gives key "name" and value "Bob", stored as a Bundle
                            // under the original extra key.
                            bundle.putString(item.substring("$E_".length() + 2, item.indexOf("=")), item.substring(item.indexOf("=") + 1));
                            // The string extra is removed before the Bundle is put back under the
                            // same key, so that key ends up holding only the Bundle.
                            intent.removeExtra(key);
                            intent.putExtra(key, bundle);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("IntentUtils", e.getMessage(), e);
        }
        return intent;
    }

    public static void goHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivitySafely(context, intent);
    }

    /**
     * 启动Service
     */
    public static boolean startService(Context context, Intent intent) {
        boolean ret = false;
        try {
            // Lets a service in a package that is in the stopped state still match the intent.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.startService(intent);
            // True only means the call returned without throwing; it does not confirm that the
            // service actually started.
            ret = true;
            Log.d("IntentUtils", "startService:" + intent.toString());
        } catch (Exception e) {
            Log.e("IntentUtils", e.getMessage(), e);
        }
        return ret;
    }

    public static boolean openUri(Context context, Uri uri) {
        return openUriInPackage(context, uri, null);
    }

    /**
     * 打开一个链接，
     */
    public static boolean openUriInPackage(Context context, Uri uri, String pkg) {
        boolean ret = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(uri);
            // An empty or null package leaves the intent unrestricted, so any matching app may
            // handle the link.
            if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }
            // The new-task flag is needed because startActivitySafely launches from the
            // application context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ret = IntentUtils.startActivitySafely(context, intent);
        } catch (Exception e) {
            Log.d("IntentUtils", e.getMessage(), e);
        }
        return ret;
    }

    public static boolean startActivityByClass(Context context, Class<? extends Activity> cls) {
        boolean ret = false;
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // An activity context starts it directly; any other context, or an exception here, falls
        // back to startActivitySafely, which uses the application context.
        if (context instanceof Activity) {
            try {
                context.startActivity(intent);
                ret = true;
            } catch (Exception e) {
                Log.e("IntentUtils", e.getMessage(), e);
            }
        }
        if (!ret) {
            ret = startActivitySafely(context, intent);
        }
        return ret;
    }

    public static boolean startIntentUri(Context context, String intentUri) {
        // Overwritten on both paths, so false is returned whenever parsing or launching fails.
        boolean ret = true;
        try {
            Intent i = Intent.getIntent(intentUri);
            // Gives the receiving app read access to the intent's data URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ret = startActivitySafely(context, i);
        } catch (Exception e) {
            Log.e("IntentUtils", e.getMessage(), e);
            ret = false;
        }
        return ret;
    }

    /**
     * 打开一个链接
     */
    public static boolean openUriInPackage(Context context, String uri, String pkg) {
        return openUriInPackage(context, Uri.parse(uri), pkg);
    }

    /**
     * 判断其中是否有应用可以启动。
     */
    public static boolean hasLaunchIntent(Context context, String... packages) {
        // An empty package list leaves this false.
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < packages.length; i++) {
            try {
                // Stops at the first package that has a launcher entry; a lookup that throws is
                // logged and the loop moves on to the next package.
                ret = pm.getLaunchIntentForPackage(packages[i]) != null;
                if (ret) {
                    break;
                }
            } catch (Exception e) {
                Log.d("IntentUtils", e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Maps a URI path to a local file using the first marker substring it contains, checked in
     * this order, and returns null when none matches.
     */
    private static File resolveDownloadFile(Context context, String path, String fileName) {
        File f = null;
        // Paths with this marker map to no file, so callers treat the APK as missing.
        if (path.contains("wsdragon")) {
            // 无法还原，返回null
        } else if (path.contains("tt_external_root")) {
            // Assumes the path begins with this prefix; for example
            // "/tt_external_root/Download/a.apk" becomes "Download/a.apk" under external storage.
            String relPath = path.substring("/tt_external_root/".length());
            f = new File(Environment.getExternalStorageDirectory(), relPath);
        } else if (path.contains("tt_internal_cache_download")) {
            f = new File(context.getCacheDir(), "Download/" + fileName);
        } else if (path.contains("tt_internal_file_download")) {
            f = new File(context.getFilesDir(), "Download/" + fileName);
        } else if (path.contains("tt_external_download")) {
            f = new File(Environment.getExternalStorageDirectory(), "Download/" + fileName);
        } else if (path.contains("tt_external_files_download")) {
            f = new File(context.getExternalFilesDir("Download"), fileName);
        } else if (path.contains("bdpathsd")) {
            f = new File(Environment.getExternalStorageDirectory(), "bddownload/" + fileName);
        } else if (path.contains("bdpath")) {
            f = new File(context.getFilesDir(), "bddownload/" + fileName);
        }
        return f;
    }

    /**
     * 尝试启动一个activity,当出现找不到activity
     * android.content.ActivityNotFoundException时。将忽略启动失败，不崩溃
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        // A null intent is reported as a failed launch without touching the context.
        boolean ret = intent != null;
        if (ret) {
            try {
                // APK install intents need read access to the file URI they carry.
                if ("application/vnd.android.package-archive".equals(intent.getType())) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // Starting from the application context is why the new-task flag is required; any
                // exception, including no matching activity, is caught and makes the method return
                // false.
                context.getApplicationContext().startActivity(intent);
                Log.d("IntentUtils", "startActivity:" + intent.toString());
            } catch (Exception e) {
                Log.e("IntentUtils", e.getMessage(), e);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * 打开一个uri路径
     *
     * @param context 上下文
     * @param url     uri url地址
     */
    public static boolean openUri(Context context, String url) {
        return openUriInPackage(context, url, null);
    }

    public static boolean isExportedActivity(Context context, Intent intent) {
        boolean result = false;
        if (intent != null) {
            List<ResolveInfo> activities = null;
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // MATCH_ALL includes activities that the default filters would skip; only the
                // first match is examined below.
                activities = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            }
            if (activities != null && !activities.isEmpty()) {
                ResolveInfo resolveInfo = activities.get(0);
                result = resolveInfo.activityInfo.exported;
                String permission = resolveInfo.activityInfo.permission;
                // An exported activity guarded by this one named permission is still treated as
                // not exported, while any other permission leaves it exported.
                if (result && !TextUtils.isEmpty(permission)) {
                    result = !"oppo.permission.OPPO_COMPONENT_SAFE".equals(permission);
                }
            }
        }
        return result;
    }

    /**
     * 判断一个打开的页面是否可导出。
     */
    public static boolean isExportedActivity(Context context, String uri) {
        boolean result = false;
        Intent intent = parseIntent(uri);
        if (intent != null) {
            result = isExportedActivity(context, intent);
        }
        return result;
    }

    public static String getPackageNameFromIntent(Context context, Intent intent) {
        String packageName = null;
        // The intent must be non-null; an intent without data yields null.
        Uri uri = intent.getData();
        if (uri != null) {
            String fileName = uri.getLastPathSegment();
            // With this marker, the package name is the file name minus ".apk"; for example
            // "com.example.app.apk" gives "com.example.app".
            if (uri.getPath().contains("gdt_sdk_download_path1")){
                // 从文件名解析包名
                if (fileName != null && fileName.endsWith(".apk")) {
                    packageName = fileName.substring(0, fileName.length() - 4);
                }
            } else if ("market".equals(uri.getScheme())) {
                packageName = uri.getQueryParameter("id");
            } else {
                // 可能是一个APK路径，这时候需要还原文件位置
                Log.d("IntentUtils", "uri: " + uri.getPath());
                // Otherwise the path is mapped to a local file, and if that file exists, the
                // package name is read from the APK itself.
                File file = resolveDownloadFile(context, uri.getPath(), fileName);
                Log.d("IntentUtils", "apkFile: " + (file != null ? file.getAbsolutePath() : null));
                if (file != null && file.exists()) {
                    packageName = ApkUtils.getPackageNameFromApk(context, file.getAbsolutePath());
                }
            }
            Log.d("IntentUtils", "pkg: " + packageName);
        }
        return packageName;
    }

    public static boolean launchPackage(Context context, String pkg) {
        Intent intent = null;
        if (!TextUtils.isEmpty(pkg)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                // Another app's task is cleared and restarts at its launcher activity, while this
                // app's own task is brought to the front instead.
                if (!pkg.equals(context.getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                }
            }
        }
        // A null intent, from an empty name or a package with no launcher entry, makes this return
        // false.
        return startActivitySafely(context, intent);
    }

    public static boolean isApkAvailable(Context context, String apk) {
        boolean result = true;
        Intent intent = parseIntent(apk);
        Uri uri = intent != null ? intent.getData() : null;
        if (uri != null) {
            String fileName = uri.getLastPathSegment();
            // Market URIs count as available without any file check.
            if (!"market".equals(uri.getScheme())) {
                // 可能是一个APK路径.
                File apkFile = resolveDownloadFile(context, uri.getPath(), fileName);
                result = apkFile != null && apkFile.exists();
            }
            Log.d("IntentUtils", "exists: " + result);
        } else {
            // An unparseable string, or an intent without data, counts as unavailable.
            result = false;
        }
        return result;
    }
}
