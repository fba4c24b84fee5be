package cz.jalmenex.ncc.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Seznam databází AIS, které server obsluhuje, z lookup databáze serveru (klíč [lookup] url v core.config).
 */
public class ServletLookup {
    private static final String SQLReadDatabases = "SELECT name, ais_info FROM servlet_lookup ORDER BY name";

    private Connection connection;

    /**
     * An empty [lookup] url leaves connection null, so the server then runs without a lookup
     * database.
     */
    public void init() throws SQLException {
        String url = ServerCoreConfig.GetCoreConfigVariable("lookup", "url");
        if (!url.isEmpty()) {
            connection = DriverManager.getConnection(url);
        }
    }

    /**
     * Název databáze -> informace o AIS (XML); null, když server nemá lookup databázi.
     */
    public Map<String, String> readDatabases() throws SQLException {
        // null means there is no lookup database; an empty map means a lookup database with no
        // rows.
        if (Objects.isNull(connection)) {
            return null;
        }
        // LinkedHashMap keeps the ORDER BY name order. A repeated name keeps its first position
        // but takes the last row's ais_info.
        Map<String, String> databases = new LinkedHashMap<>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(SQLReadDatabases)) {
            while (rs.next()) {
                databases.put(rs.getString("name"), rs.getString("ais_info"));
            }
        }
        return databases;
    }

    /**
     * Zavře spojení; volá se i po chybě čtení, proto chybu zavírání nehlásí.
     */
    public void destroy() {
        if (Objects.nonNull(connection)) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            // Cleared so that a second destroy call does nothing.
            connection = null;
        }
    }
}
