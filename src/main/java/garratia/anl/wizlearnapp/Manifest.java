/*
 * Declares the custom C2D_MESSAGE permission name as a constant.
 */
package garratia.anl.wizlearnapp;

public final class Manifest {
    public static final class permission {
         public static final String C2D_MESSAGE="com.anl.wizlearnapp.gcm.permission.C2D_MESSAGE";
    }
}
