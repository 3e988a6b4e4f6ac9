/*
 * Holds the logged-in user's id in one static field that the screens read.
 */
package com.norvevex.app;

/** 当前登录用户，0 表示还没人登录 */
public class GlobalData {
    public static int currentUserId = 0;
}
