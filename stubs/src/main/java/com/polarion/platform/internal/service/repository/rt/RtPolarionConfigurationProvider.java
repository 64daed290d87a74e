// Stand-in for the host's provider: each project's RT configuration is one file "<projectId>.json"
// in the folder that the setting "rt.configurationsFolder" names, holding
// {"repositoryConfigurations": [connection entries], "categories": [...]} (see
// RtPolarionConfiguration and RtRepositoryConfigurationEncryptor). The revision is the file's
// modification time, so it changes when the file changes.
package com.polarion.platform.internal.service.repository.rt;

import com.polarion.core.config.Configuration;
import com.polarion.platform.repository.external.internal.rt.RtPolarionConfiguration;
import com.polarion.platform.repository.external.internal.rt.RtPolarionProjectConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RtPolarionConfigurationProvider implements IRtPolarionConfigurationProvider {

    private static final String SUFFIX = ".json";

    @Override
    @NotNull
    public List<RtPolarionProjectConfiguration> getConfigurations(@Nullable Map<String, String> projectsWithRevisions,
            boolean fetchAll) {
        Map<String, String> known = projectsWithRevisions == null ? Collections.emptyMap() : projectsWithRevisions;
        List<RtPolarionProjectConfiguration> result = new ArrayList<>();
        for (File file : projectFiles()) {
            String projectId = file.getName().substring(0, file.getName().length() - SUFFIX.length());
            long revision = file.lastModified();
            if (String.valueOf(revision).equals(known.get(projectId))) {
                result.add(new RtPolarionProjectConfiguration(projectId, revision, null, null));
            } else if (fetchAll || known.containsKey(projectId)) {
                result.add(read(projectId, revision, file));
            }
        }
        return result;
    }

    @NotNull
    private List<File> projectFiles() {
        String folder = Configuration.get("rt.configurationsFolder");
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(SUFFIX));
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }

    @NotNull
    private RtPolarionProjectConfiguration read(@NotNull String projectId, long revision, @NotNull File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JSONObject json = (JSONObject) new JSONParser().parse(reader);
            List<String> entries = new ArrayList<>();
            JSONArray repositories = (JSONArray) json.get("repositoryConfigurations");
            if (repositories != null) {
                repositories.forEach(entry -> entries.add(entry.toString()));
            }
            return new RtPolarionProjectConfiguration(projectId, revision, entries, new RtPolarionConfiguration(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            throw new IllegalStateException("Invalid RT configuration file " + file, e);
        }
    }
}
