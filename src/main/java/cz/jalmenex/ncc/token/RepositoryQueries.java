/*
 * SQL text for RepositoryBase, in two kinds. Templates with '%s' are filled by String.format with
 * values already escaped and then run as plain text. Statements with '?' are bound positionally by
 * JdbcTemplate.update, so each placeholder order must match the Object[] built for it.
 */
package cz.jalmenex.ncc.token;

public class RepositoryQueries {

    /**
     * COUNT(*) gives 1 when the ncc schema exists and 0 otherwise.
     */
    public static final String SQLCheckIfNccSchemaExists =
        "SELECT COUNT(*) schema_name FROM information_schema.schemata WHERE schema_name = 'ncc'";
    public static final String SQLGetTokenByTenant = "SELECT * FROM ncc.token WHERE tenant = '%s'";
    public static final String SQLGetTokenAll = "SELECT * FROM ncc.token";
    public static final String SQLTokenUpdate = "UPDATE ncc.token SET token = ?, request = ? WHERE tenant = ?";
    public static final String SQLRemoveInvalidToken = "DELETE FROM ncc.token WHERE tenant = ?";
    public static final String SQLGetTotpUser = "SELECT * FROM ncc.totp_user WHERE user_id = '%s' AND name = '%s'";
    public static final String SQLGetTotpDevice = "SELECT * FROM ncc.totp_device WHERE device_hash = '%s'";
    public static final String SQLGetTotpDeviceByRequestId =
        "SELECT * FROM ncc.totp_device WHERE request_id = '%s'";
    /**
     * Marks a new request: requested_at, then the request id, matched by device_hash.
     */
    public static final String SQLTotpDeviceUpdateRequested =
        "UPDATE ncc.totp_device SET requested_at = ?, request_id = ? WHERE device_hash = ?";
    /**
     * The same request_id is both set and matched, so the caller passes it twice (or null as the
     * new value) to clear it.
     */
    public static final String SQLTotpDeviceUpdateConfirmed =
        "UPDATE ncc.totp_device SET confirmed_at = ?, request_id = ?, failed_attempts = ? WHERE request_id = ?";
    public static final String SQLTotpDeviceUpdateFailed =
        "UPDATE ncc.totp_device SET failed_at = ?, request_id = ?, failed_attempts = ? WHERE request_id = ?";

    public static final String SQLTotpUserUpdate =
        "UPDATE ncc.totp_user SET name = ?, phone = ?, email = ?, locked_until = ? WHERE user_id = ?";
    public static final String SQLTotpDeviceUpdate =
        "UPDATE ncc.totp_device SET locked_until = ? WHERE device_hash = ?";
    /**
     * The eight placeholders run from device_secret to failed_attempts, with device_hash last.
     */
    public static final String SQLTotpDeviceUpdateSecret =
        "UPDATE ncc.totp_device SET device_secret = ?, requested_at = ?, confirmed_at = ?," +
            " failed_at = ?, request_id = ?, locked_until = ?, failed_attempts = ? WHERE device_hash = ?";
}
