/*
 * Switches the JVM default locale to English and records the language code en in the mdlocale file
 * of the MagicDraw data directory, unless OMF_KEEP_LOCALE is exactly 1. apply changes the
 * in-memory settings first, then calls persist; persist's failures are only printed, so plugin
 * loading continues.
 */
package com.dralelia.mbseShepherd;

import com.nomagic.magicdraw.core.ApplicationEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Force globalement la locale anglaise pour toute l'application MagicDraw.
 *
 * <p>La locale par défaut de la JVM est passée en anglais et le fichier {@code mdlocale}
 * du répertoire de données MagicDraw est écrit avec la langue {@code en}.</p>
 *
 * <p>Pour désactiver ce comportement il suffit de définir la variable d'environnement
 * {@code OMF_KEEP_LOCALE=1}.</p>
 *
 * <p>Appelée depuis le bloc {@code static} de {@link MbseShepherdPlugin}.</p>
 */
final class EnglishLocale {

    private static final String LANGUAGE = "en";
    private static final String FILE_NAME = "mdlocale";

    private EnglishLocale() {}

    static void apply() {
        // Any other value of OMF_KEEP_LOCALE, such as true, still forces English.
        if ("1".equals(System.getenv("OMF_KEEP_LOCALE"))) {
            return;
        }

        System.setProperty("user.language", LANGUAGE);
        System.setProperty("user.country", "US");
        Locale.setDefault(Locale.ENGLISH);

        try {
            persist();
        } catch (IOException | RuntimeException | LinkageError e) {
            // Best-effort : on ne doit jamais bloquer le chargement du plugin.
            System.err.println("[mbseShepherd] mdlocale non écrit: " + e);
        }
    }

    /**
     * Writes only when needed: a file whose trimmed UTF-8 content is already en, for example
     * "en\n", is left untouched, and a null data directory skips persisting entirely.
     */
    private static void persist() throws IOException {
        String dataDir = ApplicationEnvironment.getDataDirectory();
        if (dataDir == null) {
            return;
        }
        Path file = Paths.get(dataDir, FILE_NAME);
        if (Files.exists(file)) {
            String current = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            if (LANGUAGE.equals(current)) {
                return;
            }
        }
        // Parent directories are created so the write also succeeds on a data directory that does
        // not exist yet.
        Files.createDirectories(file.getParent());
        Files.write(file, LANGUAGE.getBytes(StandardCharsets.UTF_8));
    }
}
