/*
 * Loads a JSON catalogue of block descriptions from a classpath resource once, caches it for the
 * whole process, and answers lookups by id. loadDefault uses double-checked locking on the static
 * field, and fromReader turns the root object's "entries" array into Entry records keyed by id.
 * Missing or wrongly typed keys fall back to defaults instead of failing, so only an unreadable
 * stream or a non-object root ends in the empty catalogue. Each Entry derives a display name and
 * an opaque ARGB colour from its raw strings.
 */
package fr.zalvilio.computer.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import fr.zalvilio.computer.ComputerMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

final class BlocotechDescriptions {
    private static final String RESOURCE_PATH = "/assets/computer/data/blocotech_descriptions.json";
    /**
     * Volatile so the unlocked read in loadDefault sees an instance fully built by the thread that
     * published it inside the lock.
     */
    private static volatile BlocotechDescriptions defaultDescriptions;

    private final String minecraftVersion;
    private final Map<String, Entry> entries;

    private BlocotechDescriptions(String minecraftVersion, Map<String, Entry> entries) {
        this.minecraftVersion = minecraftVersion;
        // Map.copyOf makes the map immutable, and iteration no longer follows the file order that
        // the LinkedHashMap kept.
        this.entries = Map.copyOf(entries);
    }

    /**
     * A missing, unreadable or malformed resource caches an empty catalogue, so later calls do not
     * retry.
     */
    static BlocotechDescriptions loadDefault() {
        // Fast path: one volatile read, with no locking once a catalogue has been cached.
        BlocotechDescriptions loaded = defaultDescriptions;
        if (loaded != null) {
            return loaded;
        }

        synchronized (BlocotechDescriptions.class) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (defaultDescriptions != null) {
                return defaultDescriptions;
            }

            try (InputStream stream = BlocotechDescriptions.class.getResourceAsStream(RESOURCE_PATH)) {
                if (stream == null) {
                    ComputerMod.LOGGER.warn("Blocotech descriptions not found: {}", RESOURCE_PATH);
                    defaultDescriptions = empty();
                    return defaultDescriptions;
                }

                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    defaultDescriptions = fromReader(reader);
                    ComputerMod.LOGGER.info(
                        "Loaded {} Blocotech descriptions for Minecraft {}.",
                        defaultDescriptions.size(),
                        defaultDescriptions.minecraftVersion()
                    );
                    return defaultDescriptions;
                }
            } catch (IOException | IllegalStateException | JsonParseException exception) {
                ComputerMod.LOGGER.warn("Could not load Blocotech descriptions.", exception);
                defaultDescriptions = empty();
                return defaultDescriptions;
            }
        }
    }

    private static BlocotechDescriptions fromReader(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        Map<String, Entry> entries = new LinkedHashMap<>();

        // A missing or non-array "entries" key yields an empty array, giving a catalogue with zero
        // entries rather than an error.
        for (JsonElement element : array(root, "entries")) {
            if (!element.isJsonObject()) {
                continue;
            }

            Entry entry = entry(element.getAsJsonObject());
            if (!entry.id().isBlank()) {
                // Entries with a blank id are dropped, and a repeated id overwrites the earlier
                // one, so the last occurrence wins.
                entries.put(entry.id(), entry);
            }
        }

        return new BlocotechDescriptions(string(root, "minecraft_version", ""), entries);
    }

    private static BlocotechDescriptions empty() {
        return new BlocotechDescriptions("", Map.of());
    }

    Optional<Entry> entry(String id) {
        return Optional.ofNullable(entries.get(id));
    }

    int size() {
        return entries.size();
    }

    String minecraftVersion() {
        return minecraftVersion;
    }

    private static Entry entry(JsonObject object) {
        // Every field defaults to an empty string except primary, whose "#000000" default parses
        // to opaque black (0xFF000000) rather than the grey fallback.
        return new Entry(
            string(object, "id", ""),
            string(object, "name", ""),
            string(object, "description", ""),
            string(object, "category", ""),
            string(object, "family", ""),
            string(object, "primary", "#000000"),
            string(object, "hue_group", "")
        );
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // Any primitive is accepted, so a numeric id 42 reads as "42"; objects, arrays and JSON
        // null give the fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    record Entry(
        String id,
        String name,
        String description,
        String category,
        String family,
        String primary,
        String hueGroup
    ) {
        String displayName() {
            // Falls back to the id when the name is blank, so an entry always has something to
            // show.
            return name.isBlank() ? id : name;
        }

        int primaryArgb() {
            return hexToArgb(primary);
        }
    }

    private static int hexToArgb(String hex) {
        // Only six hex digits with an optional leading '#' are accepted; shorthand like "#abc",
        // eight-digit values or null give a fixed grey. Example: "#1A2B3C" becomes 0xFF1A2B3C.
        if (hex == null || !hex.matches("#?[0-9a-fA-F]{6}")) {
            return 0xFF6B7483;
        }

        String cleaned = hex.startsWith("#") ? hex.substring(1) : hex;
        return 0xFF000000 | Integer.parseInt(cleaned, 16);
    }
}
