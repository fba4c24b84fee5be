/*
 * Reads one value from an INI-style file by scanning it line by line. It tracks the current
 * section header and returns the first matching key within it.
 */
package cz.jalmenex.ncc.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Čtení konfiguračních souborů ve tvaru INI: [sekce] a pod ní klic=hodnota.
 */
public class Config {
    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    /**
     * Vrací hodnotu klíče v dané sekci, nebo "" když soubor, sekce nebo klíč chybí.
     */
    public static String getConfigVariable(Path file, String section, String key) {
        // A missing file is treated like a missing key, so callers only test for an empty string.
        if (!Files.exists(file)) {
            return "";
        }
        try {
            // Null until the first header, so keys above any [section] never match.
            String actSection = null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                // A trimmed line wrapped in brackets switches the section, e.g. "[ adel ]" gives
                // adel; section and key compare case-insensitively.
                if (line.startsWith("[") && line.endsWith("]")) {
                    actSection = line.substring(1, line.length() - 1).trim();
                } else if (section.equalsIgnoreCase(actSection) && line.contains("=")
                        && line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(key)) {
                    // Only the first '=' splits, so a value may itself contain '='; the first
                    // match in the file wins.
                    return line.substring(line.indexOf('=') + 1).trim();
                }
            }
        } catch (IOException e) {
            // Read errors are logged and fall through to the empty result rather than propagating.
            logger.error(String.format("getConfigVariable|%s|%s", file, e.getMessage()));
        }
        return "";
    }
}
