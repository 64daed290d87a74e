/*
 * Scans a comment line by line for link markers and hands the text after each marker to
 * RtSingleLinkParser. Parsing is a small state machine over fields. Outside a braced link,
 * parseLinkBlocks looks for the next marker after the last closing brace. A brace-opened marker
 * with no closing brace on its line switches to parseLinkMessage, which appends the following
 * lines to that link until the brace appears. Each link's position is the comment's line number
 * shifted by the line index.
 */
package com.siemens.polarion.rt.parsers;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;
import com.siemens.polarion.rt.parsers.model.RtLineNumberPosition;
import com.siemens.polarion.rt.parsers.model.RtLinkImpl;
import com.siemens.polarion.rt.utils.RtParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses links from provided text: {@code {@wi documentID 111#1}}<br/>
 * Multiline messages are supported:
 * <pre>{@code
 * {@wi 111
 *     Message line one
 *     Message line two
 *  }
 * }</pre>
 */
@SuppressWarnings ("HardCodedStringLiteral")
public class RtLinksParser {
    private static final @NotNull Pattern lineSeparator = Pattern.compile("\r\n|\r|\n");
    // Strips the leading " * " of block comment lines; it needs whitespace on both sides of the
    // asterisk.
    private static final @NotNull Pattern multiLineCommentLineMarker = Pattern.compile("^\\s+\\*\\s+");
    // The marker plus the one whitespace or dot after it.
    private static final @NotNull Pattern linkPrefix = Pattern.compile("@wi[\\s\\.]");

    private static final @NotNull RtSeparatorFinder linkPrefixFinder = RtSeparatorFinder.byPattern(linkPrefix);
    private static final @NotNull RtSeparatorFinder linkSuffixFinder = RtSeparatorFinder.byContent("}");

    private final @NotNull String text;
    private final @NotNull RtPosition position;
    private final @NotNull RtParsingContext context;

    private boolean insideMultiLineComment;
    private int lineIndex;
    private @Nullable RtLinkImpl link;
    private final @NotNull List<RtLink> links = new ArrayList<>();
    private @NotNull RtLinkToken linkPrefixToken = RtLinkToken.undefined;
    private @NotNull RtLinkToken linkSuffixToken = RtLinkToken.undefined;
    private @Nullable String line;

    public RtLinksParser(@NotNull String text, @NotNull RtPosition position, @NotNull RtParsingContext context) {
        this.text = RtParseUtils.replaceSpaceChars(text);
        this.position = position;
        this.context = context;
    }

    @NotNull
    public List<RtLink> parse() {
        insideMultiLineComment = false;
        lineIndex = 0;
        line = null;
        link = null;
        links.clear();
        linkPrefixToken = RtLinkToken.undefined;
        linkSuffixToken = RtLinkToken.undefined;
        List<String> lines = lineSeparator.splitAsStream(text)
                .map(line -> multiLineCommentLineMarker.matcher(line).replaceFirst("")).collect(Collectors.toList());
        if (!lines.isEmpty()) {
            // The loop moves to the next line only when a step increments lineIndex. A step that
            // stays on a line resumes after the closing brace recorded in linkSuffixToken.
            do {
                line = lines.get(lineIndex);
                if (!insideMultiLineComment) {
                    parseLinkBlocks();
                } else {
                    parseLinkMessage();
                }
            } while (lineIndex < lines.size());
        }

        return links;
    }

    private void parseLinkBlocks() {
        linkPrefixToken = linkPrefixFinder.find(currentLine(), linkSuffixToken.getEnd());
        // Only a marker written right after '{' can carry a closing brace and a multi-line
        // message; a bare marker takes the rest of its line.
        boolean multiLineLink = linkPrefixToken.getStart() > 0 && currentLine().charAt(linkPrefixToken.getStart() - 1) == '{';
        linkSuffixToken = multiLineLink ? linkSuffixFinder.find(currentLine(), linkPrefixToken.getEnd())
                : RtLinkToken.undefined;
        if (multiLineLink && !linkSuffixToken.isDefined()) {
            insideMultiLineComment = true;
        }
        if (linkPrefixToken.isDefined()) {
            // Starts one character before the prefix end, so the whitespace or dot after the
            // marker is kept. For example, in "see {@wi D-1} x" with the prefix at 5-9 and the
            // brace at 12, the link text is " D-1".
            String linkStr = currentLine().substring(linkPrefixToken.getEnd() - 1, RtSingleLinkParser
                    .positionOrDefault(linkSuffixToken.getStart(), currentLine().length()));
            link = new RtSingleLinkParser(linkStr, calculatePosition(), context).parse();
            if (link != null) {
                links.add(link);
            }
        }
        // With both tokens found, the line is kept so that further links after the brace are
        // searched. Otherwise the parser moves on and resets the brace, so the next line is not
        // searched from an offset taken from this one.
        if (!linkPrefixToken.isDefined() || !linkSuffixToken.isDefined()) {
            lineIndex++;
            linkSuffixToken = RtLinkToken.undefined;
        }
    }

    @NotNull
    private RtPosition calculatePosition() {
        Integer lineNumber = position.lineNumber();
        if (lineNumber != null) {
            return new RtLineNumberPosition(lineNumber + lineIndex);
        }

        return position;
    }

    private void parseLinkMessage() {
        linkSuffixToken = linkSuffixFinder.find(ObjectUtils.notNull(line), 0);
        // Text before the "}" (or the whole line) is trimmed and appended to the link opened by
        // "{@wi"; when that link was invalid (null) the message lines are skipped.
        String message = currentLine().substring(0, linkSuffixToken.isDefined() ? linkSuffixToken.getStart()
                : currentLine().length()).trim();
        if (link != null) {
            link.appendMessage(message);
        }

        if (linkSuffixToken.isDefined()) {
            // The closing line is not skipped, so parseLinkBlocks rescans it for links after the
            // brace.
            insideMultiLineComment = false;
        } else {
            lineIndex++;
        }
    }

    private @NotNull String currentLine() {
        return ObjectUtils.notNull(line);
    }
}
