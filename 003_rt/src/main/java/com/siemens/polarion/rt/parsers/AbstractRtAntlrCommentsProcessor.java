/*
 * Turns link markers in source comments into elements tied to ANTLR parse-tree contexts.
 * processComments first parses every comment token into links, kept as orphans by token index. It
 * then walks the tree with a subclass listener whose callbacks move those orphans onto element
 * builders keyed by each context's start token. Comments just before a context are claimed on
 * entry, and comments inside it on exit, after inner contexts have taken theirs.
 */
package com.siemens.polarion.rt.parsers;

import com.siemens.polarion.rt.parsers.api.RtElementBuilder;
import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.model.RtLineNumberPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRtAntlrCommentsProcessor {
    @NotNull
    private final BufferedTokenStream tokens;
    @NotNull
    private final ParseTree rootContext;
    @NotNull
    protected final RtParsingContext context;

    @NotNull
    private SortedMap<Integer, RtElementBuilder> elements = new TreeMap<>();    // integer - context start token index

    @NotNull
    private NavigableMap<Integer, List<RtLink>> orphanLinks = new TreeMap<>();  // integer - comment token index

    public AbstractRtAntlrCommentsProcessor(@NotNull BufferedTokenStream tokens, @NotNull ParseTree rootContext,
            @NotNull RtParsingContext context) {
        this.tokens = tokens;
        this.rootContext = rootContext;
        this.context = context;
    }

    public void processComments() {
        // Cleared so a repeated call does not add to the previous run's results.
        elements.clear();
        orphanLinks.clear();

        // Links are collected before the walk because the callbacks only move existing orphans.
        findFileLinks();

        ParseTreeWalker walker = new ParseTreeWalker();
        walker.walk(createTreeListener(), rootContext);
    }

    @NotNull
    public List<RtElement> getElements() {
        return Collections.unmodifiableList(elements.values().stream().map(builder -> builder.build())
                .collect(Collectors.toList()));
    }

    private void findFileLinks() {
        // Only buffered tokens are scanned, so parsing must have filled the stream first.
        List<Token> allTokens = tokens.getTokens(0, tokens.size() - 1);
        for (Token token : allTokens) {
            String commentText = getCommentText(token);
            if (commentText != null) {
                List<RtLink> links = context.parseLinks(commentText, new RtLineNumberPosition(token.getLine()));
                if (!links.isEmpty()) {
                    orphanLinks.put(token.getTokenIndex(), links);
                }
            }
        }
    }

    @Nullable
    protected abstract ParseTreeListener createTreeListener();

    @Nullable
    protected abstract String getCommentText(@NotNull Token token);

    protected abstract int getCommentsChannel();

    @NotNull
    protected abstract RtElementBuilder initElementBuilder(@NotNull ParserRuleContext ctx, @NotNull List<RtLink> links);

    protected void enterLinkableContext(@NotNull ParserRuleContext ctx) {
        // Null when no comment-channel tokens sit directly before the context's first token.
        List<Token> commentTokens = getCommentTokens(ctx);
        if (commentTokens != null) {
            List<RtLink> links = createLinks(commentTokens);
            // Comments already claimed by an enclosing context that starts at the same token give
            // no links here, so that context's builder is not replaced.
            if (!links.isEmpty()) {
                elements.put(ctx.getStart().getTokenIndex(), initElementBuilder(ctx, links));
            }
        }
    }

    @NotNull
    private List<RtLink> createLinks(@NotNull List<Token> commentTokens) {
        List<RtLink> links = new ArrayList<>();
        for (Token comment : commentTokens) {
            List<RtLink> unlinkedLinks = orphanLinks.remove(comment.getTokenIndex());
            if (unlinkedLinks != null) {
                links.addAll(unlinkedLinks);
            }
        }

        return links;
    }

    @Nullable
    private List<Token> getCommentTokens(@NotNull ParserRuleContext ctx) {
        return tokens.getHiddenTokensToLeft(ctx.getStart().getTokenIndex(), getCommentsChannel());
    }

    protected void exitLinkableContext(@NotNull ParserRuleContext ctx) {
        int startTokenIndex = ctx.getStart().getTokenIndex();
        int endTokenIndex = ctx.getStop().getTokenIndex();
        // Half-open range: comment tokens from the start token up to, but not including, the stop
        // token.
        SortedMap<Integer, List<RtLink>> enclosedLinksMap = orphanLinks.subMap(startTokenIndex, endTokenIndex);
        if (!enclosedLinksMap.isEmpty()) {
            // The first list creates the builder when enterLinkableContext created none; later
            // lists are added to it.
            enclosedLinksMap.values().forEach(links -> {
                RtElementBuilder elementBuilder = elements.get(startTokenIndex);
                if (elementBuilder == null) {
                    elementBuilder = initElementBuilder(ctx, links);
                    elements.put(startTokenIndex, elementBuilder);
                } else {
                    elementBuilder.addLinks(links);
                }
            });
            // Clearing the view removes the entries from orphanLinks, so enclosing contexts cannot
            // claim them again.
            enclosedLinksMap.clear();
        }
    }
}
