/*
 * Helpers that read Android platform constants through reflection. getAPILevel reads
 * Build.VERSION.SDK_INT by field lookup, and getDropBoxServiceName reads Context.DROPBOX_SERVICE
 * the same way.
 */
package com.zaldenex.crasheye.collector;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

public final class Compatibility {


    /**
     * Reads SDK_INT by name through reflection; if any of the four reflection exceptions is
     * thrown, it returns the compiled-in constant instead, so callers always get a number.
     */
    public static int getAPILevel(){
        try {
            return Build.VERSION.class.getField("SDK_INT").getInt(null);
        }
        catch (SecurityException e) {
            return Build.VERSION.SDK_INT;
        }
        catch (NoSuchFieldException e) {
            return Build.VERSION.SDK_INT;
        }
        catch (IllegalArgumentException e) {
            return Build.VERSION.SDK_INT;
        }
        catch (IllegalAccessException e) {
            return Build.VERSION.SDK_INT;
        }
    }

    public static String getDropBoxServiceName() throws NoSuchFieldException, IllegalAccessException{
        // getField throws NoSuchFieldException instead of returning null, so a missing field
        // reaches the caller as that exception.
        Field serviceField = Context.class.getField("DROPBOX_SERVICE");
        return (serviceField != null) ? (String) serviceField.get(null) : null;
    }


}
