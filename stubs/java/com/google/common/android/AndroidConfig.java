/*
 * Stand-in for the platform's Android configuration, which this machine does not have: a Config
 * made from a Context.
 */
package com.google.common.android;

import android.content.Context;

import com.google.common.Config;

public class AndroidConfig extends Config {

    public AndroidConfig(Context context) {
    }
}
