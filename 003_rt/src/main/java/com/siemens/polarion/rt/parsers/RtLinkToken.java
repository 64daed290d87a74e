package com.siemens.polarion.rt.parsers;

import org.jetbrains.annotations.Nullable;

/**
 * A piece of text found at [start, end) of the scanned text; {@link #undefined} (positions -1, no
 * content) stands for a piece that was not found.
 */
class RtLinkToken {
    static final RtLinkToken undefined = new RtLinkToken(null, -1, -1);

    @Nullable
    private final String content;
    private final int start;
    private final int end;

    RtLinkToken(@Nullable String content, int start, int end) {
        this.content = content;
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isDefined() {
        return start != -1;
    }

    @Nullable
    public String getContent() {
        return content;
    }
}
