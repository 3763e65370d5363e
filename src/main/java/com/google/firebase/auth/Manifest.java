/*
 * Publishes one permission-name string constant in a nested class; the outer class has no fields.
 */
package com.google.firebase.auth;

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
