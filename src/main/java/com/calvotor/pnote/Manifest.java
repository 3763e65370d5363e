/*
 * Exposes one permission-name string constant through a nested class; the outer class holds
 * nothing else.
 */
package com.calvotor.pnote;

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
