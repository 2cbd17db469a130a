// Stand-in for Fabric Loader's FabricLoader: the mods found on the class path (every fabric.mod.json, plus the
// stand-in mods listed in standin-mods.json files) and their entry points.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FabricLoader {
    private static FabricLoader instance;
    private final ClassLoader classLoader;
    private final List<Mod> mods = new ArrayList<>();

    /** A loaded mod: its id, name and entry point class names by key ("client", "modmenu", ...). */
    public record Mod(String id, String name, Map<String, List<String>> entrypoints) {
    }

    private FabricLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        try {
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                // Two descriptions with the same id both become mods here, while Fabric Loader
                // keeps at most one mod per id.
                mods.add(toMod(read(url).getAsJsonObject()));
            }
            for (URL url : Collections.list(classLoader.getResources("standin-mods.json"))) {
                for (JsonElement element : read(url).getAsJsonArray()) {
                    mods.add(toMod(element.getAsJsonObject()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read mod descriptions", e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            instance = new FabricLoader(loader != null ? loader : FabricLoader.class.getClassLoader());
        }
        return instance;
    }

    /**
     * Only mods from the description files count here. Fabric Loader also reports built-in mods
     * such as minecraft and java.
     */
    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> mod.id().equals(id));
    }

    public List<Mod> getAllMods() {
        return Collections.unmodifiableList(mods);
    }

    /** The entry points under the key of every mod: a Kotlin object's INSTANCE, or else a new instance. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods) {
            for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
                result.add(type.cast(createEntrypoint(className)));
            }
        }
        return result;
    }

    private Object createEntrypoint(String className) {
        try {
            Class<?> type = Class.forName(className, true, classLoader);
            try {
                Field instanceField = type.getField("INSTANCE");
                if (Modifier.isStatic(instanceField.getModifiers()) && instanceField.getType() == type) {
                    return instanceField.get(null);
                }
            } catch (NoSuchFieldException e) {
                // not a Kotlin object: built below
            }
            // Each call builds new entry point objects here, so each ModsScreen init gets fresh
            // ModMenuApi instances. Fabric Loader creates an entry point once and hands back the
            // same instance afterwards.
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entry point " + className, e);
        }
    }

    private static JsonElement read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** Entry points are strings or objects with a "value" (and an "adapter" such as "kotlin"). */
    private static Mod toMod(JsonObject json) {
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classNames = new ArrayList<>();
                JsonArray values = entry.getValue().getAsJsonArray();
                for (JsonElement value : values) {
                    classNames.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
                }
                entrypoints.put(entry.getKey(), classNames);
            }
        }
        return new Mod(id, name, entrypoints);
    }
}
