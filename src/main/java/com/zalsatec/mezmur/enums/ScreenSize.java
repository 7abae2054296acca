/*
 * Size classes of a device screen, used to choose grid layouts.
 */
package com.zalsatec.mezmur.enums;

public enum ScreenSize {
    SMALL,
    NORMAL,
    LARGE,
    XLARGE
}
