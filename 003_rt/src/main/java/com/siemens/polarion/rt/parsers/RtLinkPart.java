/*
 * Holds a link found in text as up to three located pieces: an optional prefix and suffix around
 * the element. It reports the span they cover together, and counts as defined only when its
 * element is.
 */
package com.siemens.polarion.rt.parsers;

import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

class RtLinkPart {
    private static final IntPredicate validIndexPredicate = index -> index != -1;

    @NotNull
    private final RtLinkToken prefix;
    @NotNull
    private final RtLinkToken element;
    @NotNull
    private final RtLinkToken suffix;

    public RtLinkPart(@NotNull RtLinkToken prefix, @NotNull RtLinkToken element, @NotNull RtLinkToken suffix) {
        this.prefix = prefix;
        this.element = element;
        this.suffix = suffix;
    }

    public RtLinkPart(@NotNull RtLinkToken element) {
        this(RtLinkToken.undefined, element, RtLinkToken.undefined);
    }

    @NotNull
    public RtLinkToken getPrefix() {
        return prefix;
    }

    @NotNull
    public RtLinkToken getElement() {
        return element;
    }

    @NotNull
    public RtLinkToken getSuffix() {
        return suffix;
    }

    public boolean isDefined() {
        return element.isDefined();
    }

    /**
     * Largest end of the three; for example, prefix 5-9, element 9-14 and suffix 14-15 give 15.
     */
    public int end() {
        return IntStream.of(prefix.getEnd(), element.getEnd(), suffix.getEnd()).max()
                .orElse(-1);
    }

    public int start() {
        // Index -1 marks an unset position and is skipped; with all three unset the result is -1.
        return IntStream.of(prefix.getStart(), element.getStart(), suffix.getStart()).filter(validIndexPredicate).min()
                .orElse(-1);
    }
}
