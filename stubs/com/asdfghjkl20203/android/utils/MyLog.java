// Stand-in for the maker's utility library, which no registry serves: a small working
// replacement with only the members that the app calls.
package com.asdfghjkl20203.android.utils;

import android.util.Log;

public class MyLog {
    public static void i() {
        log("");
    }

    public static void i(String msg) {
        log(msg);
    }

    /** An info line tagged with the calling class, naming the calling method. */
    private static void log(String msg) {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String cls = caller.getClassName();
        Log.i(cls.substring(cls.lastIndexOf('.') + 1), caller.getMethodName() + "() " + msg);
    }
}
