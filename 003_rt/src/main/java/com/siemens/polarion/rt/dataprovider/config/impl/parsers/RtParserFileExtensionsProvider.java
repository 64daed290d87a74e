/*
 * Parses a comma-separated extension string into a list in which each entry starts with a dot, and
 * answers lookups by normalising the query the same way. In merging it simply hands itself and the
 * new list to the visitor.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.parsers;

import com.polarion.core.util.StringUtils;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.RtVisitable;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper class for file extensions parser supports.
 */
public class RtParserFileExtensionsProvider implements RtVisitable<RtParserFileExtensionsProvider> {

    @NotNull
    private static final String delimeter = ",";
    @NotNull
    private static final String dot = ".";

    @NotNull
    private List<String> extensions;

    public RtParserFileExtensionsProvider(@Nullable String fileExtensions) {
        if (fileExtensions == null) {
            // With no input the list is an immutable empty list; otherwise it is built from the
            // split pieces.
            extensions = Collections.emptyList();
            return;
        }
        // Each piece from the split is passed through applyDot, and duplicates are kept as given.
        extensions = Stream.of(StringUtils.splitNoEmptyTrimmed(fileExtensions, delimeter))
                .map(this::applyDot)
                .collect(Collectors.toList());
    }

    @NotNull
    private String applyDot(@NotNull String value) {
        // The value is trimmed again here because contains() also uses this method on raw user
        // input.
        value = value.trim();
        // Adds a dot only when one is missing. For example, "pdf" becomes ".pdf" and ".txt" stays
        // ".txt".
        if (!value.startsWith(dot)) {
            value = new StringBuilder(dot).append(value).toString();
        }
        return value;
    }

    @NotNull
    public List<String> extensions() {
        return extensions;
    }

    /**
     * @param fileExtension such as for example 'pdf', or '.txt'
     * @return true if specified extension is supported by managed parser, otherwise false
     */
    public boolean contains(@NotNull String fileExtension) {
        fileExtension = fileExtension.trim();
        if (!fileExtension.isEmpty()) {
            // The match uses List.contains and therefore String.equals, so it is case-sensitive:
            // ".PDF" does not match a stored ".pdf".
            return extensions.contains(applyDot(fileExtension));
        }
        // A blank query returns false here. Otherwise applyDot would turn it into a lone "." that
        // could match an entry stored that way.
        return false;
    }

    @Override
    public void accept(@NotNull RtConfigurationMergeContext context,
                       @NotNull RtConfigurationMergeVisitor visitor,
                       @NotNull RtParserFileExtensionsProvider newValue) {
        visitor.merge(context, this, newValue);
    }
}
