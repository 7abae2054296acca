package com.zalsatec.mezmur.utils;

import android.support.design.widget.Snackbar;
import android.view.View;

public class MsgUtil {

    /**
     * Shows the message in a snackbar at the bottom of the screen that holds the view.
     */
    public static void showSnackBarMsg(View view, String msg) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }
}
