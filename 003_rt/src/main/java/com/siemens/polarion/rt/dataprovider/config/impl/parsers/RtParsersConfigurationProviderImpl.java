/*
 * Builds, from the service categories, a map from generated repository id to the parser
 * configurations that apply to that repository. It answers lookups by repository, by repository
 * and parser id, and by file. A repository's own parsers are used, and only when it has none does
 * it fall back to its category's parsers, which get ids generated for that repository. In merging,
 * accept() walks each repository of this configuration, records the repository id on the shared
 * context, merges the parser lists and then each parser that also exists in the new configuration.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.parsers;

import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtCategory;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationIdsGenerator;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.parsers.RtParserProvider;
import com.siemens.polarion.rt.utils.RtSourceFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtParsersConfigurationProviderImpl implements RtParsersConfigurationProvider {

    private static final Logger log = Logger.getLogger(RtParsersConfigurationProviderImpl.class);

    @NotNull
    private Map<String, List<RtParserConfiguration>> repositoryParsers = new HashMap<>();

    public RtParsersConfigurationProviderImpl(@NotNull RtCategory[] categories) {
        // Every category's repositories are added into this same map, one category after another.
        Stream.of(categories).forEach(category -> addParsersForCategory(category));
    }

    private void addParsersForCategory(@NotNull RtCategory category) {
        String categoryId = category.getId();
        Stream.of(category.getRepositories()).forEach(repo -> {
            String repoId = RtConfigurationIdsGenerator.generateRepositoryId(categoryId, repo.getId());
            // If the same generated repository id comes up again, its parsers are appended to the
            // existing list, and the fallback and de-duplication below then apply to the combined
            // list.
            List<RtParserConfiguration> parsers = repositoryParsers.computeIfAbsent(repoId, k -> new ArrayList<>());
            if (repo.getFileParsers() != null) {
                Stream.of(repo.getFileParsers()).forEach(parser -> {
                    String id = RtConfigurationIdsGenerator.generateParserId(categoryId, repo.getId(), parser.getId());
                    parsers.add(new RtParserConfiguration(id, parser));
                });
            }
            // The fallback is checked on the list as accumulated so far. For example, repository A
            // in a category with parsers P1 and P2 and no parsers of its own gets two entries
            // whose ids are generated from the category, A and P1 or P2.
            if (parsers.isEmpty()) {
                parsers.addAll(getCategoryParsers(category, repo.getId()));
            }
            // De-duplication keeps the first configuration for each generated id, so later id
            // lookups find a single match.
            removeDuplicatesById(parsers);
        });
    }

    private void removeDuplicatesById(@NotNull List<RtParserConfiguration> parsers) {
        HashSet<String> seen = new HashSet<>();
        // HashSet.add returns false for an id it has already seen, so [x, y, x] becomes [x, y].
        parsers.removeIf(e -> !seen.add(e.id()));
    }

    @NotNull
    private List<RtParserConfiguration> getCategoryParsers(@NotNull RtCategory category, @NotNull String repositoryId) {
        List<RtParserConfiguration> categoryParsers = new ArrayList<>();
        if (category.getFileParsers() != null) {
            Stream.of(category.getFileParsers()).forEach(parser -> {
                // The repository id goes into the generated id, so the same category parser gets a
                // different id in each repository.
                String id = RtConfigurationIdsGenerator.generateParserId(category.getId(), repositoryId, parser.getId());
                categoryParsers.add(new RtParserConfiguration(id, parser));
            });
        }
        return categoryParsers;
    }

    @Override
    public void logInvalidParsers(@NotNull RtParserProvider parsersProvider) {
        // Invalid parsers are only logged, at info level, and are not removed from the map, so
        // lookups still return them.
        repositoryParsers.values().forEach(parsers -> {
            parsers.forEach(configuredParser -> {
                if (!isValidParser(parsersProvider, configuredParser)) {
                    log.info(new StringBuilder("The parser ")
                            .append(configuredParser.id())
                            .append("(name: ")
                            .append(configuredParser.name())
                            .append(") is not valid, it will not be used.")
                            .toString());
                }
            });
        });
    }

    private boolean isValidParser(@NotNull RtParserProvider parsersProvider, @NotNull RtParserConfiguration configurationParser) {
        // A parser counts as valid only when the provider returns a non-null parser for its
        // configuration.
        if (parsersProvider.getParser(configurationParser) != null) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public List<RtParserConfiguration> configurationsFor(@NotNull RtFileProperties fileInfo) {
        // Unknown repositories give an empty list here, while parsersFor gives null for the same
        // case.
        List<RtParserConfiguration> parsers = repositoryParsers.get(fileInfo.getRepositoryId());
        if (parsers == null) {
            return Collections.emptyList();
        }
        return parsers.stream()
                .filter(parser -> {
                    // The extension is recomputed for each parser and gives the same value every
                    // time. Because contains() adds a missing dot and rejects blanks, a file
                    // without an extension matches no parser.
                    String fileExtension = RtSourceFileUtils.getExtension(fileInfo.getLocation());
                    return parser.containsExtension(fileExtension);
                })
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public List<RtParserConfiguration> parsersFor(@NotNull String repositoryId) {
        // Returns the stored list itself, so a caller that changes it also changes this provider's
        // state.
        return repositoryParsers.get(repositoryId);
    }

    @Override
    @Nullable
    public RtParserConfiguration parserFor(@NotNull String repositoryId, @NotNull String parserId) {
        List<RtParserConfiguration> parsers = repositoryParsers.get(repositoryId);
        if (parsers == null) {
            return null;
        }
        Optional<RtParserConfiguration> parserOptional = parsers.stream()
                .filter(parser -> parser.id().equals(parserId))
                .findFirst();
        // Equivalent to orElse(null). Because ids are unique after de-duplication, the first match
        // is the only one.
        return parserOptional.orElseGet(() -> null);
    }

    @Override
    public void accept(@NotNull RtConfigurationMergeContext context, @NotNull RtConfigurationMergeVisitor visitor, @NotNull RtParsersConfigurationProvider newValue) {
        // Only repositories of this (old) configuration are walked. A repository present only in
        // newValue is never visited from here.
        repositoryParsers.entrySet().stream()
                .forEach(entry -> {
                    context.setRepositoryId(entry.getKey());
                    List<RtParserConfiguration> parsers = newValue.parsersFor(entry.getKey());
                    // When newValue lacks this repository, no merge call is made for it, but the
                    // repository id is still set and then cleared.
                    if (parsers != null) {
                        // The whole list is merged first, then each parser whose id exists in both
                        // lists is merged individually. Parsers found only on one side are left to
                        // the list-level merge.
                        visitor.merge(context, entry.getValue(), parsers);
                        entry.getValue().forEach(parser -> {
                            Optional<RtParserConfiguration> newParserOptional =
                                    parsers.stream()
                                            .filter(newParser -> newParser.id().equals(parser.id()))
                                            .findFirst();
                            if (newParserOptional.isPresent()) {
                                // The parser's accept adds its parser id while the repository id
                                // is still set, so commands built there can read both.
                                parser.accept(context, visitor, newParserOptional.get());
                            }
                        });
                    }
                    // Cleared so that visits after this walk do not see a stale repository id.
                    context.setRepositoryId(null);
                });
    }
}
