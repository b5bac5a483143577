/*
 * Holds static debug-logging switches and a main-thread check; isActive is true only while both
 * the enabled and verbose flags are set.
 */
package com.lanvafen.v8launcher;

import android.os.Looper;

public class DebugLog2
{
    private static boolean enabled	= true;
    private static boolean verbose	= true;
    private static int mask			= 0xFFFF;
    private static LogSink	sink	= null;
    
    public static boolean isEnabled	() {
    	return enabled;
    }
    
    public static boolean isVerbose( ) {
    	return verbose;
    }
    
    public static boolean isActive() {
    	return isEnabled() && isVerbose();
    }

    /**
     * A thread without a Looper gets null here, so it reports false.
     */
    public static boolean isMainThread() { return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper(); }

    public static void debug(String content) {
    }

    public static void info(String content) {
    }
    
    public interface LogSink
    {
    }
}
