/*
 * Small thread helpers: a checker that compares the current thread with the one that built it, a
 * thread name and id string for logs, and an assertion that throws AssertionError whether or not
 * JVM assertions are enabled.
 */
package com.zalnolio.cchelper.sdk.rtc.util;

/**
 * 线程检查工具
 */
public class ThreadUtils {

    /**
     * 记录创建它的线程，之后检查调用是否仍在该线程上
     */
    public static class ThreadChecker {
        private final Thread thread = Thread.currentThread();

        public boolean calledOnValidThread() {
            return thread == Thread.currentThread();
        }
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }
}
