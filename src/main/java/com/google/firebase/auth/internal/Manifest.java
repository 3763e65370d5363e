/*
 * Supplies one permission-name string constant through a nested class; the outer class keeps no
 * state.
 */
package com.google.firebase.auth.internal;

public final class Manifest
{

    public Manifest()
    {
    }

    public static final class permission
    {

        public static final String C2D_MESSAGE = "com.calvotor.testidola.permission.C2D_MESSAGE";
    }

}
