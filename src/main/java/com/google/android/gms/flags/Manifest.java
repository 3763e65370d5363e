/*
 * Provides one permission-name string constant in a nested class, under an otherwise empty outer
 * class.
 */
package com.google.android.gms.flags;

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
