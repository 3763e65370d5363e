/*
 * Provides one permission-name string constant through a nested class; the outer class defines
 * nothing else.
 */
package com.google.firebase.unity.database;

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
