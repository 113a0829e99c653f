/*
 * Exposes the app's C2D_MESSAGE permission name as a constant in a nested permission class.
 */
package com.belrelio.org.conversa;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.belrelio.org.conversa.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
