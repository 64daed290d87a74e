// Stand-in for the host's RT configuration of a project, read from the JSON of the project's
// configuration file (see RtPolarionConfigurationProvider).
package com.polarion.platform.repository.external.internal.rt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RtPolarionConfiguration {

    @NotNull
    private final List<Category> categories;

    public RtPolarionConfiguration(@NotNull JSONObject json) {
        categories = list(json, "categories", Category::new);
    }

    @NotNull
    public List<Category> getCategories() {
        return categories;
    }

    @NotNull
    private static <T> List<T> list(@NotNull JSONObject json, @NotNull String key, @NotNull Function<JSONObject, T> factory) {
        List<T> result = new ArrayList<>();
        JSONArray array = (JSONArray) json.get(key);
        if (array != null) {
            array.forEach(item -> result.add(factory.apply((JSONObject) item)));
        }
        return result;
    }

    @Nullable
    private static String text(@NotNull JSONObject json, @NotNull String key) {
        Object value = json.get(key);
        return value == null ? null : value.toString();
    }

    public static class Category {
        private final JSONObject json;

        Category(@NotNull JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return text(json, "id");
        }

        public String getName() {
            return text(json, "name");
        }

        public List<RepositoryConfiguration> getRepositories() {
            return list(json, "repositories", RepositoryConfiguration::new);
        }

        public List<FileParser> getFileParsers() {
            return list(json, "fileParsers", FileParser::new);
        }

        public List<Scheduler> getSchedulers() {
            return list(json, "schedulers", Scheduler::new);
        }
    }

    public static class RepositoryConfiguration {
        private final JSONObject json;

        RepositoryConfiguration(@NotNull JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return text(json, "id");
        }

        /** The id of the repository connection entry. */
        public String getRepository() {
            return text(json, "repository");
        }

        public List<Branch> getBranches() {
            return list(json, "branches", Branch::new);
        }

        public List<FileParser> getFileParsers() {
            return list(json, "fileParsers", FileParser::new);
        }

        public List<Path> getPaths() {
            return list(json, "paths", Path::new);
        }

        public List<Scheduler> getSchedulers() {
            return list(json, "schedulers", Scheduler::new);
        }
    }

    public static class Branch {
        private final JSONObject json;

        Branch(@NotNull JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return text(json, "id");
        }

        public String getPath() {
            return text(json, "path");
        }
    }

    public static class Path {
        private final JSONObject json;

        Path(@NotNull JSONObject json) {
            this.json = json;
        }

        public String getDir() {
            return text(json, "dir");
        }
    }

    public static class FileParser {
        private final JSONObject json;

        FileParser(@NotNull JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return text(json, "id");
        }

        public String getName() {
            return text(json, "name");
        }

        /** The file extensions, separated by commas. */
        public String getExtensions() {
            return text(json, "extensions");
        }

        @NotNull
        public Map<String, String> getProperties() {
            Map<String, String> properties = new LinkedHashMap<>();
            JSONObject values = (JSONObject) json.get("properties");
            if (values != null) {
                values.forEach((key, value) -> properties.put(key.toString(), String.valueOf(value)));
            }
            return properties;
        }
    }

    public static class Scheduler {
        private final JSONObject json;

        Scheduler(@NotNull JSONObject json) {
            this.json = json;
        }

        public String getCron() {
            return text(json, "cron");
        }
    }
}
