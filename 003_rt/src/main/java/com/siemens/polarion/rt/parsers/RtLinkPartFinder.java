/*
 * Splits text into prefix, element and suffix using optional separator finders. The prefix is
 * searched from the start position, the suffix from the prefix end, and the element is the text
 * between them.
 */
package com.siemens.polarion.rt.parsers;

import com.polarion.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RtLinkPartFinder {
    @Nullable
    private final RtSeparatorFinder prefixFinder;
    @Nullable
    private final RtSeparatorFinder suffixFinder;

    public RtLinkPartFinder(@Nullable RtSeparatorFinder prefixFinder, @Nullable RtSeparatorFinder suffixFinder) {
        this.prefixFinder = prefixFinder;
        this.suffixFinder = suffixFinder;
    }

    @NotNull
    public RtLinkPart find(@NotNull String text, int start) {
        int startPosition = RtSingleLinkParser.positionOrStart(start);

        RtLinkToken prefix = prefixFinder == null
                ? RtLinkToken.undefined
                : ObjectUtils.notNull(prefixFinder).find(text, startPosition);

        // prefix prevails over suffix - since suffix search some kind of depends on prefix position
        RtLinkToken suffix = suffixFinder == null
                ? RtLinkToken.undefined
                : ObjectUtils.notNull(suffixFinder).find(text, prefix.getEnd());

        RtLinkToken element;
        // prefix and suffix are always mandatory if cannot be calculated by absolute positions
        if ((prefixFinder != null && !prefix.isDefined()) || (suffixFinder != null && !suffix.isDefined())) {
            element = RtLinkToken.undefined;
        } else {
            // Without a prefix the element starts at the search start, and without a suffix it
            // runs to the end of the text. With neither finder, the element is everything from the
            // start position on.
            int elementStart = !prefix.isDefined() ? startPosition : prefix.getEnd();
            int elementEnd = !suffix.isDefined() ? text.length() : suffix.getStart();
            String elementContent = text.substring(elementStart, elementEnd);
            element = new RtLinkToken(elementContent, elementStart, elementEnd);
        }

        return new RtLinkPart(prefix, element, suffix);
    }
}
