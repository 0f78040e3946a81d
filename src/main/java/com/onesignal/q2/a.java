/*
 * Declares a string-list getter and a method taking context, component and count.
 */
package com.onesignal.q2;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface a {
    public List<String> a();
    public void b(Context context, ComponentName componentName, int count) throws b;
}
