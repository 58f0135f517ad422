/*
 * Keeps the signed-in user's token in one static field shared by the whole process; null means
 * logged out.
 */
package net.caltano.account;

/**
 * 当前登录用户的会话，token为空表示未登录
 */
public class AccountSession {

    private static String token;

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        AccountSession.token = token;
    }
}
