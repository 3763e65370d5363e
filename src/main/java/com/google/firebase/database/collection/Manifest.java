/*
 * Exposes one permission-name string constant in a nested class; the enclosing class keeps no
 * state.
 */
package com.google.firebase.database.collection;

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
