package com.zalsatec.mezmur;

/**
 * Constants for custom permission names, each prefixed with the app package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public static final java.lang.String C2D_MESSAGE = "com.zalsatec.mezmur.permission.C2D_MESSAGE";
    }
}
