/*
 * Looks up a key in the server's conf/core.config, reading the file on every call; absent values
 * come back empty.
 */
package cz.jalmenex.ncc.core;

import cz.jalmenex.ncc.config.Config;
import cz.jalmenex.ncc.util.Utils;

import java.nio.file.Paths;

/**
 * Konfigurace jádra serveru: soubor conf/core.config ve složce serveru.
 */
public class ServerCoreConfig {

    public static String GetCoreConfigVariable(String section, String key) {
        return Config.getConfigVariable(Paths.get(Utils.getServerPath(), "conf", "core.config"), section, key);
    }
}
