/*
 * Holds a table from each ApiEnvironment ordinal to a branch number from 1 to 7, filled once when
 * the class loads.
 */
package app.server;

public final class BaseUrlSwitchMap {
    // Branch number used for each ApiEnvironment ordinal
    public static final int[] SWITCH_MAP = new int[ApiEnvironment.values().length];

    static {
        // Numbers follow this listing order, not declaration order: CN has ordinal 1 but gets 5,
        // while W has ordinal 2 and gets 2; a constant added later keeps the default 0.
        SWITCH_MAP[ApiEnvironment.GLOBAL.ordinal()] = 1;
        SWITCH_MAP[ApiEnvironment.W.ordinal()] = 2;
        SWITCH_MAP[ApiEnvironment.X.ordinal()] = 3;
        SWITCH_MAP[ApiEnvironment.V.ordinal()] = 4;
        SWITCH_MAP[ApiEnvironment.CN.ordinal()] = 5;
        SWITCH_MAP[ApiEnvironment.M.ordinal()] = 6;
        SWITCH_MAP[ApiEnvironment.L.ordinal()] = 7;
    }
}
