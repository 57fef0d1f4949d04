// Stand-in for NeoForge's ModConfigSpec: a built list of typed config values with defaults, ranges and
// validators, kept in memory and, once bound to a file with setConfigFile, read from and saved to a small
// TOML-like file ("# comment" lines, `dotted.path = value`, strings quoted, lists as ["a", "b"]).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public List<ConfigValue<?>> getValues() { return values; }
    public Path getConfigFile() { return file; }
    public boolean isLoaded() { return loaded; }

    /**
     * Bind to a file: values present and valid in it replace the current ones (invalid or out-of-range
     * ones keep the default), then the whole spec is written back so the file lists every key.
     */
    public void setConfigFile(Path path) {
        file = path;
        for (ConfigValue<?> v : values) v.reset();
        if (Files.exists(path)) {
            try {
                Map<String, String> raw = read(Files.readAllLines(path, StandardCharsets.UTF_8));
                for (ConfigValue<?> v : values) {
                    String text = raw.get(v.key());
                    if (text != null && !v.load(text))
                        System.out.println("[config] " + path.getFileName() + ": invalid " + v.key() + " = " + text + ", using default " + format(v.defaultValue));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        loaded = true;
        save();
    }

    /** Write every value (with its comment) to the bound file; nothing to do when unbound. */
    public void save() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        for (ConfigValue<?> v : values) {
            for (String c : v.comment) sb.append("# ").append(c).append('\n');
            // Keys are written flat as dotted paths, while NeoForge's TOML output groups them
            // under [section] headers.
            sb.append(v.key()).append(" = ").append(format(v.value)).append("\n\n");
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- file text ----

    private static Map<String, String> read(List<String> lines) {
        Map<String, String> out = new LinkedHashMap<>();
        String section = "";
        // Each line is parsed on its own, so a list spread over several lines, which TOML allows,
        // is not read.
        for (String line : lines) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            if (s.startsWith("[") && s.endsWith("]") && !s.contains("=")) { section = s.substring(1, s.length() - 1).trim() + "."; continue; }
            int eq = s.indexOf('=');
            if (eq > 0) out.put(section + s.substring(0, eq).trim(), s.substring(eq + 1).trim());
        }
        return out;
    }

    private static String format(Object o) {
        if (o instanceof String s) return quote(s);
        if (o instanceof Enum<?> e) return quote(e.name());
        if (o instanceof List<?> l) {
            List<String> parts = new ArrayList<>();
            for (Object e : l) parts.add(format(e));
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(o);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** A scalar from the file: a quoted string (unescaped) or a bare token (trailing # comment cut). */
    private static String scalar(String t) {
        t = t.trim();
        // Only double-quoted strings are unquoted; a TOML literal string in single quotes stays a
        // bare token with its quotes kept.
        if (t.startsWith("\"")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c == '"') return sb.toString();
                if (c == '\\' && i + 1 < t.length()) { c = t.charAt(++i); sb.append(c == 'n' ? '\n' : c); } else sb.append(c);
            }
            throw new IllegalArgumentException("unterminated string");
        }
        int hash = t.indexOf('#');
        return (hash >= 0 ? t.substring(0, hash) : t).trim();
    }

    /** The elements of a ["a", "b"] list, split at commas outside quotes. */
    private static List<String> list(String t) {
        t = t.trim();
        int end = t.lastIndexOf(']');
        if (!t.startsWith("[") || end < 0) throw new IllegalArgumentException("not a list");
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQ = false;
        for (int i = 1; i < end; i++) {
            char c = t.charAt(i);
            if (inQ && c == '\\') { cur.append(c).append(t.charAt(++i)); continue; }
            if (c == '"') inQ = !inQ;
            if (c == ',' && !inQ) { if (!cur.toString().isBlank()) out.add(scalar(cur.toString())); cur.setLength(0); } else cur.append(c);
        }
        if (!cur.toString().isBlank()) out.add(scalar(cur.toString()));
        return out;
    }

    // ---- values ----

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final List<String> comment;
        final Predicate<Object> validator;
        T value;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, List<String> comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.value = defaultValue;
        }

        /**
         * Returns the default until a file is bound; NeoForge's ConfigValue throws
         * IllegalStateException when read before the config is loaded.
         */
        @Override
        public T get() { return value; }
        public void set(T value) { this.value = value; }
        public T getDefault() { return defaultValue; }
        public List<String> getPath() { return path; }
        public void save() { if (spec != null) spec.save(); }
        String key() { return String.join(".", path); }
        void reset() { value = defaultValue; }

        /** Parse the file text by the default's type; false (value unchanged) when unparsable or invalid. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        boolean load(String text) {
            Object v;
            try {
                Object d = defaultValue;
                if (d instanceof List) v = new ArrayList<>(list(text));
                else {
                    // Numbers go through Java's parseInt, parseLong and parseDouble, which reject
                    // TOML forms such as 1_000 or 0x1F, so such values keep the default.
                    String s = scalar(text);
                    if (d instanceof Boolean) v = s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null;
                    else if (d instanceof Integer) v = Integer.parseInt(s);
                    else if (d instanceof Long) v = Long.parseLong(s);
                    else if (d instanceof Double) v = Double.parseDouble(s);
                    else if (d instanceof Enum<?> e) v = Enum.valueOf((Class) e.getDeclaringClass(), s);
                    else v = s;
                }
            } catch (RuntimeException e) {
                return false;
            }
            if (v == null || !validator.test(v)) return false;
            value = (T) v;
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> p, boolean d, List<String> c) { super(p, d, c, o -> o instanceof Boolean); }
        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> p, int d, int min, int max, List<String> c) { super(p, d, c, o -> o instanceof Integer i && i >= min && i <= max); }
        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> p, long d, long min, long max, List<String> c) { super(p, d, c, o -> o instanceof Long l && l >= min && l <= max); }
        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> p, double d, double min, double max, List<String> c) { super(p, d, c, o -> o instanceof Double x && x >= min && x <= max); }
        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> p, T d, List<String> c) { super(p, d, c, o -> d.getDeclaringClass().isInstance(o)); }
    }

    // ---- builder ----

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> prefix = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) { comment = List.of(lines); return this; }
        /**
         * The key is dropped; NeoForge's builder stores it for the config screen's labels.
         */
        public Builder translation(String key) { return this; }
        public Builder push(String path) { prefix.addAll(Arrays.asList(path.split("\\."))); return this; }
        public Builder pop() { prefix.remove(prefix.size() - 1); return this; }

        private List<String> path(String p) {
            List<String> out = new ArrayList<>(prefix);
            out.addAll(Arrays.asList(p.split("\\.")));
            return List.copyOf(out);
        }

        private <V extends ConfigValue<?>> V add(V v) { values.add(v); comment = List.of(); return v; }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path(path), defaultValue, comment)); }
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(path, defaultValue, type::isInstance);
        }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) { return add(new ConfigValue<>(path(path), defaultValue, comment, validator)); }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(new IntValue(path(path), defaultValue, min, max, comment)); }
        public LongValue defineInRange(String path, long defaultValue, long min, long max) { return add(new LongValue(path(path), defaultValue, min, max, comment)); }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) { return add(new DoubleValue(path(path), defaultValue, min, max, comment)); }
        public <T extends Enum<T>> EnumValue<T> defineEnum(String path, T defaultValue) { return add(new EnumValue<>(path(path), defaultValue, comment)); }

        /** A list whose every element passes elementValidator; an empty list is refused (the default is kept). */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(path), defaultValue, comment, o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator)));
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(path), defaultValue, comment, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }
}
