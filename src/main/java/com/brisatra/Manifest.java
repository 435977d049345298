package com.brisatra;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name scoped under this app's package, "com.brisatra".
         */
        public static final String C2D_MESSAGE="com.brisatra.permission.C2D_MESSAGE";
    }
}
