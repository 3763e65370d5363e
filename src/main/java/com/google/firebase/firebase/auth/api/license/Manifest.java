/*
 * Exposes one permission name string as a compile-time constant for other code.
 */
package com.google.firebase.firebase.auth.api.license;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.calvotor.testidola.permission.C2D_MESSAGE";
    }
}
