/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.solteto.android.SmartWebCam;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.solteto.android.SmartWebCam.permission.C2D_MESSAGE";
    }
}
