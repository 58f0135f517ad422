package net.caltano.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ApkUtils {

    /**
     * 读取APK文件声明的包名
     *
     * @param context 上下文
     * @param path    APK文件路径
     * @return 包名，不是可读的APK时返回null
     */
    public static String getPackageNameFromApk(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info != null ? info.packageName : null;
    }
}
