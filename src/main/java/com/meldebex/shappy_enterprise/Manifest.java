/*
 * Exposes one custom permission name as a constant for code to reference.
 */
package com.meldebex.shappy_enterprise;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.meldebex.shappy_enterprise.permission.C2D_MESSAGE";
    }
}
