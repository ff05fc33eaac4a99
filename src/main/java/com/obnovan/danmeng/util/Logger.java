/*
 * Only logFromStackDepth and logCharCodes write anything, both at error level through
 * android.util.Log; every logInfo, logWarn, logError and logDebug overload has an empty body.
 * logFromStackDepth and the private buildLogMessage both find a caller by reading a frame of a new
 * Throwable's stack trace and stripping the package from its class name. Both increment the static
 * logCounter, and logFromStackDepth prints its value as a running prefix.
 */
package com.obnovan.danmeng.util;

import android.util.Log;

import java.util.ArrayList;

/**
 * Logging helper. The plain log methods are no-ops.
 */
public class Logger {
    
    /**
     * Android log tag used by logFromStackDepth; logCharCodes logs under its own tag instead.
     */
    public static final String TAG = "HiLog";
    
    private static final ArrayList<String> placeholders = new ArrayList<String>();
    static {
        placeholders.add("");
    }
    
    /**
     * Counts the built log entries.
     */
    private static Integer logCounter;
    
    static {
        logCounter = 0;
    }
    
    public static void logInfo(String name, String stringMess) {
    }

    public static void logInfo(String stringMess) {
    }
    
    public static void logError(String name, String stringMess) {
    }

    public static void logError(String stringMess) {
    }
    
    public static void logInfo(String name, String stringMess, Throwable e) {
    }
    
    public static void logWarn(String name, String stringMess) {
    }
    
    public static void logWarn(String stringMess) {
    }
    
    public static void logError(String name, String stringMess, Throwable e) {
    }
    
    public static void logDebug(String name, String stringMess) {
    }

    public static void logDebug(String stringMess) {
    }

    private static String buildLogMessage(String message) {
        // Frame 0 is this method and frame 1 its caller, so frame 2 names whoever called that
        // caller.
        StackTraceElement[] stackTraceArray = (new Throwable()).getStackTrace();
        String className = stackTraceArray[2].getClassName();
        String methodName = stackTraceArray[2].getMethodName();
        
        // Drops the package: "com.example.Foo" gives "Foo", while a class name with no dot is kept
        // whole.
        int lastDotIndex = className.lastIndexOf('.');
        String shortClassName;
        if (lastDotIndex >= 0) {
            shortClassName = className.substring(lastDotIndex + 1); 
        } else {
            shortClassName = className;
        } 
 
        synchronized(logCounter) {
            logCounter++;
        }

        return "[" + shortClassName + "." + methodName + "] " + message;
    }

    /**
     * Logs the class and method name found at the given stack trace depth.
     */
    public static void logFromStackDepth(String logEntry, int targetFrameNumOfLevel) {
        // Frames are counted from this method at 0, so 1 is the direct caller; an index at or past
        // the array length throws ArrayIndexOutOfBoundsException.
        StackTraceElement[] stackTraceArray = (new Throwable()).getStackTrace();
        String className = stackTraceArray[targetFrameNumOfLevel].getClassName();
        String methodName = stackTraceArray[targetFrameNumOfLevel].getMethodName();
        
        int lastDotIndex = className.lastIndexOf('.');
        String shortClassName;
        if (lastDotIndex >= 0) {
            shortClassName = className
                    .substring(lastDotIndex + 1);
        } else {
            shortClassName = className;
        }
        
        synchronized(logCounter) {
            logCounter++;
        }

        // Produces for example "[3][start][Foo.bar] ", where 3 is the counter value read after
        // this call's increment.
        Log.e(Logger.TAG, "[" + logCounter + "]" + "[" + logEntry + "][" + shortClassName + "." + methodName + "] ");
    }

    /**
     * Writes each UTF-16 char as its decimal code followed by a space, so "Hi" logs "72 105 ".
     */
    public static void logCharCodes(CharSequence str) {
        int count = str.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append((int)str.charAt(i)).append(' ');
        }
        Log.e("PrintChar", sb.toString());
    }
}
