/*
 * Holds four integer request codes, 901 to 904, read through static accessors and Companion
 * getters. The fields are not final and are read at call time, so any reassignment is seen by
 * every accessor.
 */
package app.config;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RequestCodes {
    public static int REQUEST_CODE_A = 901;
    public static int REQUEST_CODE_B = 902;
    public static int REQUEST_CODE_C = 903;
    public static int REQUEST_CODE_D = 904;
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    public static final int requestCodeA() {
        return REQUEST_CODE_A;
    }

    public static final int requestCodeD() {
        return REQUEST_CODE_D;
    }

    public static final int requestCodeB() {
        return REQUEST_CODE_B;
    }

    public static final int requestCodeC() {
        return REQUEST_CODE_C;
    }

    /**
     * The two codes sent when the recorded file itself can't be uploaded: B for a missing file, A
     * for an empty one.
     */
    public static final int getInvalidFileCode() {
        return REQUEST_CODE_B;
    }

    /**
     * Returns code A, the same value as requestCodeA; getInvalidFileCode likewise returns B.
     */
    public static final int getBrokenFileCode() {
        return REQUEST_CODE_A;
    }

    /**
     * Each getter forwards to the matching static accessor instead of keeping its own copy.
     */
    public static final class Companion {
        public final int getRequestCodeA() {
            return RequestCodes.requestCodeA();
        }

        public final int getRequestCodeD() {
            return RequestCodes.requestCodeD();
        }

        public final int getRequestCodeB() {
            return RequestCodes.requestCodeB();
        }

        public final int getRequestCodeC() {
            return RequestCodes.requestCodeC();
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
