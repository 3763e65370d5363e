/*
 * Exposes one permission-name string constant through a nested class; the outer class has no
 * state.
 */
package com.calvotor.idola.resources;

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
