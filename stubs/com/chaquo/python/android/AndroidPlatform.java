// Stand-in for Chaquopy's AndroidPlatform (Chaquopy's Python does not load on a desktop JVM):
// only the constructor that Engine calls. See stubs/com/chaquo/python/Python.java.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {}
}
