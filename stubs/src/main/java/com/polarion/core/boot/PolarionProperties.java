// Stand-in for the host's start-up flags.
package com.polarion.core.boot;

public final class PolarionProperties {

    /** True when the host runs inside its own test suite (system property "polarion.runningFromTests"). */
    public static final boolean RUNNING_FROM_TESTS = Boolean.getBoolean("polarion.runningFromTests");

    private PolarionProperties() {
    }
}
