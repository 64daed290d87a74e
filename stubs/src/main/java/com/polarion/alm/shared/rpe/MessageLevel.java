// Stand-in for the host's message levels.
package com.polarion.alm.shared.rpe;

public enum MessageLevel {
    INFO, WARNING, ERROR
}
