/*
 * Exposes the two SIP permission names as string constants for use in code.
 */
package com.quavador.evcs;

public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";

    }
}
