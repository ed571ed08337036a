/*
 * Keeps this app's C2D_MESSAGE permission name as a constant.
 */
package com.tordetec.nguard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tordetec.nguard.permission.C2D_MESSAGE";
    }
}
