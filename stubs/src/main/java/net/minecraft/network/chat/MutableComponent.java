// Stand-in for Minecraft's MutableComponent: a literal or translatable text with appended parts. Translations
// come from every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    private String translate() {
        String pattern = Lang.TRANSLATIONS.getOrDefault(key, key);
        // With no arguments the pattern is returned untouched, so a "%%" in it stays "%%"; the
        // game's translation parser turns it into "%" either way.
        if (args.length == 0) {
            return pattern;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Component arguments become plain text here; the game inserts them as components and
            // keeps their style.
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /**
     * This gives the shown text here; the game's toString gives the component's structure, with
     * its contents, siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }

    /** The en_us translations of every namespace found under assets/ on the class path, read once. */
    private static final class Lang {
        static final Map<String, String> TRANSLATIONS = load();

        private static Map<String, String> load() {
            Map<String, String> map = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MutableComponent.class.getClassLoader();
            }
            try {
                for (String namespace : namespaces(loader)) {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    for (URL url : Collections.list(files)) {
                        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read language files", e);
            }
            return map;
        }

        /** Names of the directories directly under assets/ in every class path root (directories and jars). */
        private static Set<String> namespaces(ClassLoader loader) throws IOException {
            Set<String> names = new TreeSet<>();
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    try {
                        File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                        if (dirs != null) {
                            for (File dir : dirs) {
                                names.add(dir.getName());
                            }
                        }
                    } catch (URISyntaxException e) {
                        throw new IOException(e);
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().map(entry -> entry.getName().split("/"))
                            .filter(parts -> parts.length >= 2 && parts[0].equals("assets"))
                            .forEach(parts -> names.add(parts[1]));
                    }
                }
            }
            return names;
        }
    }
}
