/*
 * Wraps Build.BRAND in a static getter that reads it on each call.
 */
package com.pritavan.cfs;

import android.os.Build;

public class apicalling {

    /**
     * The device's brand, which the lookup posts as "Brand" and FirstScreen picks the reader by.
     */
    public static String getBrand() {
        return Build.BRAND;
    }
}
