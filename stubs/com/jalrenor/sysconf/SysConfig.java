package com.jalrenor.sysconf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the maker's SysConfig library, written from how this project calls it.
 * Reads a key from the environment, then the system YAML (flattened to dotted keys), then the defaults.
 */
public class SysConfig {
    private final Map<String, String> systemYaml = new HashMap<>();
    private final Map<String, String> defaults;
    private final Map<String, String> envVars;

    public SysConfig(String homeDirPath, InputStream systemYamlStream, Map<String, String> defaults,
                     Map<String, String> envVars) {
        this.defaults = defaults != null ? defaults : Map.of();
        this.envVars = envVars != null ? envVars : System.getenv();
        try (InputStream in = systemYamlStream != null ? systemYamlStream : openHomeSystemYaml(homeDirPath)) {
            if (in != null) {
                flatten("", new Yaml().load(in));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream openHomeSystemYaml(String homeDirPath) throws IOException {
        Path file = homeDirPath == null ? null : Path.of(homeDirPath, "etc", "system.yaml");
        return file != null && Files.isRegularFile(file) ? new FileInputStream(file.toFile()) : null;
    }

    private void flatten(String prefix, Object node) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((k, v) -> flatten(prefix + k + (v instanceof Map ? "." : ""), v));
        } else if (node != null && !prefix.isEmpty()) {
            systemYaml.put(prefix, String.valueOf(node));
        }
    }

    public Optional<String> get(String key) {
        String value = envVars.get(key.toUpperCase(Locale.ROOT).replace('.', '_'));
        if (value == null) {
            value = systemYaml.get(key);
        }
        return Optional.ofNullable(value != null ? value : defaults.get(key));
    }

    public String get(String key, String defaultValue) {
        return get(key).orElse(defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key).map(Boolean::parseBoolean).orElse(defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return get(key).map(Long::parseLong).orElse(defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key).map(Integer::parseInt).orElse(defaultValue);
    }

    /**
     * @return the key with its first segment replaced by "shared", e.g. router.database.url to shared.database.url
     */
    public String toSharedKey(String key) {
        return "shared" + key.substring(key.indexOf('.'));
    }
}
