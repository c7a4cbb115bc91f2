/*
 * Holds the custom DEVICE_STATE permission name as a Java string constant.
 */
package com.calmedor.mj;

public final class Manifest {
    public static final class permission {
        public static final String DEVICE_STATE="com.ut.permission.DEVICE_STATE";
    }
}
