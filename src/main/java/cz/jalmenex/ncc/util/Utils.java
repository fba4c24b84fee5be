package cz.jalmenex.ncc.util;

import com.google.gson.Gson;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class Utils {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Modul běží ve složce bin/ serveru, serverem je tedy nadřazená složka pracovního adresáře.
     */
    public static String getServerPath() {
        // Depends on the working directory. Example: /srv/ncc/bin gives /srv/ncc.
        return Paths.get(System.getProperty("user.dir"), "..").normalize().toString();
    }

    /**
     * Zdroj dat databáze AIS; nedostupná databáze vyhodí SQLException hned zde.
     */
    public static DataSource getDataSource(String aisUrl, String aisType) throws SQLException {
        DriverManager.getConnection(aisUrl).close();
        // DriverManagerDataSource opens a new connection on every getConnection call, without
        // pooling.
        return new DriverManagerDataSource(aisUrl);
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    public static boolean isNullOrEmpty(String value) {
        // A string of spaces is not empty here.
        return value == null || value.isEmpty();
    }

    /**
     * Přečte SAP id z claims tokenu (bez ověření podpisu) a vrátí je jako JSON.
     */
    public static String getCorporateAccountAndTenantSapId(String token) {
        String tokenOnly = token.substring(0, token.lastIndexOf('.') + 1);
        Claims claims = Jwts.parserBuilder().build().parseClaimsJwt(tokenOnly).getBody();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("corporateAccountSapId", claims.get("corporateAccountSapId"));
        result.put("tenantSapId", claims.get("tenantSapId"));
        return new Gson().toJson(result);
    }
}
