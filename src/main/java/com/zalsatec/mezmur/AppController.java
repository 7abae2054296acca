package com.zalsatec.mezmur;

import android.app.Application;
import android.content.Context;

/**
 * The application; it keeps its context for code that has none at hand.
 */
public class AppController extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
