package net.caltano.conf;

/**
 * 应用变体配置，应用可替换
 */
public class AppVariantConfig {

    /**
     * 用户看到的应用名称
     */
    public static String displayName = "App";
}
