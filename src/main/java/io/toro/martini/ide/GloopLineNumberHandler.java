/*
 * Gives each JSON path inside a keyed document a sequence number, where keys look like
 * "uniqueKey:jsonPath". getLineNumber first trims a trailing gloopProperties, variables, lines,
 * inputs or outputs index so that a nested property maps to its owning step. It then calls
 * incrementLineNumber, which walks every dotted prefix of a path under "steps" from the outermost
 * in. Each prefix seen for the first time gets the next number after the highest already stored
 * for the same unique key. Numbers live in the shared map and are not reassigned, so the first
 * visit fixes a path's number.
 */
package io.toro.martini.ide;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

final class GloopLineNumberHandler implements LineNumberHandler<String> {

    private static final Pattern PATTERN_GLOOP_PROPERTIES = Pattern.compile("(.)*gloopProperties\\[[0-9]+]$");
    private static final Pattern PATTERN_LINES = Pattern.compile("(.)*lines\\[[0-9]+]");
    private static final Pattern PATTERN_INPUTS = Pattern.compile("(.)*inputs\\[[0-9]+]");
    private static final Pattern PATTERN_OUTPUTS = Pattern.compile("(.)*outputs\\[[0-9]+]");
    private static final Pattern PATTERN_VARIABLES = Pattern.compile("(.)*declare\\[[0-9]+]\\.variables\\[[0-9]+]");
    /**
     * A prefix ending in "catch[0]" or "finally[0]" also gets a synthetic "<prefix>.catch" or
     * "<prefix>.finally" entry, numbered just before the prefix itself.
     */
    private static final List<String> SPECIAL_PROPERTIES = ImmutableList.of("catch", "finally");

    private final Map<Identifier, Integer> lineNumbers;

    GloopLineNumberHandler() {
        this(new LinkedHashMap<>());
    }

    /**
     * The given map is kept and mutated in place, so numbers persist across calls and are shared
     * with whoever passed the map in.
     */
    GloopLineNumberHandler(Map<Identifier, Integer> lineNumbers) {
        this.lineNumbers = Objects.requireNonNull(lineNumbers, "lineNumbers is null");
    }

    @Override
    public int getLineNumber(String key) {
        // Example: "k:steps[0].catch[0].lines[1]" is trimmed to "k:steps[0].catch[0]". Then
        // "steps[0]" gets 1, "steps[0].catch[0].catch" gets 2 and "steps[0].catch[0]" gets 3, so 3
        // is returned.
        return safeGetValue(incrementLineNumber(extractKey(key)));
    }

    @Override
    public int incrementLineNumber(String key) {
        // Keys without a colon, and paths outside "steps", produce -1 and record nothing.
        Identifier identifier = Identifier.create(key);
        if (identifier == null) {
            return -1;
        }
        String uniqueKey = identifier.uniqueKey();
        String jsonPath = identifier.jsonPath();
        if (!jsonPath.startsWith("steps")) {
            return -1;
        }
        String[] keyParts = jsonPath.split("\\.");
        String currentKey = null;
        for (String keyPart : keyParts) {
            if (currentKey == null) {
                // we need it this way to avoid weird prefix of "null.steps" ...
                currentKey = keyPart;
            } else {
                // Each iteration extends the prefix by one segment, so ancestors are numbered
                // before their descendants.
                currentKey = String.join(".", currentKey, keyPart);
            }
            for (String specialProperty : SPECIAL_PROPERTIES) {
                if (keyPart.equals(String.format("%s[0]", specialProperty))) {
                    String propertyKey = String.format("%s.%s", currentKey, specialProperty);
                    saveIncrementedValue(Identifier.create(uniqueKey, propertyKey));
                }
            }
            saveIncrementedValue(Identifier.create(uniqueKey, currentKey));
        }
        return lineNumbers.get(identifier);
    }

    private void saveIncrementedValue(Identifier identifier) {
        // An already numbered path keeps its value, which keeps revisiting an ancestor from
        // renumbering it.
        if (lineNumbers.containsKey(identifier)) {
            return;
        }
        // The next number is one past the maximum over entries with the same unique key, found by
        // scanning the whole map; each unique key starts at 1.
        int currentLineNumber = lineNumbers.entrySet().stream()
                .filter(entry -> entry.getKey().uniqueKey().equals(identifier.uniqueKey()))
                .map(Map.Entry::getValue)
                .max(Comparator.naturalOrder()).orElse(0);
        lineNumbers.put(identifier, currentLineNumber + 1);
    }

    private int safeGetValue(Integer integer) {
        if (integer != null) {
            return integer;
        }
        return -1;
    }

    private String extractKey(String path) {
        String key = path;
        // This loops because gloopProperties indexes can nest, as in
        // "x.gloopProperties[0].gloopProperties[2]".
        while (PATTERN_GLOOP_PROPERTIES.matcher(key).matches()) {
            key = key.substring(0, key.lastIndexOf(".gloopProperties"));
        }
        // Only the first matching suffix is removed, and the checks run in the order variables,
        // lines, inputs, outputs.
        if (PATTERN_VARIABLES.matcher(key).matches()) {
            return key.substring(0, key.lastIndexOf(".declare"));
        }
        if (PATTERN_LINES.matcher(key).matches()) {
            return key.substring(0, key.lastIndexOf(".lines"));
        }
        if (PATTERN_INPUTS.matcher(key).matches()) {
            return key.substring(0, key.lastIndexOf(".inputs"));
        }
        if (PATTERN_OUTPUTS.matcher(key).matches()) {
            return key.substring(0, key.lastIndexOf(".outputs"));
        }
        return key;
    }

    @AutoValue
    abstract static class Identifier implements Serializable {

        /**
         * AutoValue supplies value-based equals and hashCode, which lets equal uniqueKey/jsonPath
         * pairs act as the same map key.
         */
        private static final long serialVersionUID = 4468384085411006033L;
        private static final String DELIMITER = ":";

        abstract String uniqueKey();

        abstract String jsonPath();

        /**
         * Only the first two colon-separated parts are used; null signals a key with no colon.
         */
        static Identifier create(String key) {
            if (!key.contains(DELIMITER)) {
                return null;
            }
            String[] parts = key.split(DELIMITER);
            return create(parts[0], parts[1]);
        }

        static Identifier create(String uniqueKey, String jsonPath) {
            return new AutoValue_GloopLineNumberHandler_Identifier(uniqueKey, jsonPath);
        }
    }
}
