/*
 * JDBC data access for the ncc schema, covering tenant tokens and TOTP users, devices and logs. A
 * single JdbcTemplate built from the DataSource serves the SimpleJdbcInsert inserts and the
 * positional-parameter updates. Reads instead build a SqlQuery on the raw DataSource from a '%s'
 * template in RepositoryQueries, after the values pass through escapeLiteral. Each update passes
 * an Object[] whose order must match the '?' order of its SQL constant.
 */
package cz.jalmenex.ncc.token;

import static cz.jalmenex.ncc.token.RepositoryQueries.*;

import cz.jalmenex.ncc.token.dto.TokenDto;
import cz.jalmenex.ncc.token.mapper.TokenDtoMapper;
import cz.jalmenex.ncc.totp.dto.AuthRequest;
import cz.jalmenex.ncc.totp.dto.Device;
import cz.jalmenex.ncc.totp.dto.Log;
import cz.jalmenex.ncc.totp.dto.User;
import cz.jalmenex.ncc.totp.dto.mapper.UserDeviceMapper;
import cz.jalmenex.ncc.totp.dto.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.object.SqlQuery;

public class RepositoryBase {

    private final DataSource dataSource;
    private final JdbcTemplate jdbcTemplate;

    public RepositoryBase(DataSource dataSource) {
        this.dataSource = dataSource;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * Escapes single quotes so the value can be embedded in a quoted SQL literal.
     */
    private static String escapeLiteral(String value) {
        // Each quote is doubled, so O'Brien becomes O''Brien; null passes through, and
        // String.format then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    public void addToToken(TokenDto tokenDto) {
        // With no usingColumns, SimpleJdbcInsert takes the column list from the table metadata and
        // matches map keys to column names.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(this.jdbcTemplate).withSchemaName("ncc")
            .withTableName("token");

        Map<String, Object> item = new HashMap<>();
        item.put("tenant", tokenDto.getTenant());
        item.put("token", tokenDto.getToken());
        item.put("request", tokenDto.getRequest());

        jdbcInsert.execute(item);
    }

    /**
     * The SQL arrives with its values already formatted in, so execute runs it with no parameters,
     * and each row goes through TokenDtoMapper.
     */
    private List<TokenDto> getToken(String sqlQueryParam) {
        SqlQuery<TokenDto> query = new SqlQuery<TokenDto>(dataSource, sqlQueryParam) {
            // Overriding newRowMapper is how SqlQuery learns which RowMapper turns each result row
            // into an object.
            protected RowMapper<TokenDto> newRowMapper(Object[] objects, Map<?, ?> map) {
                return new TokenDtoMapper();
            }
        };
        return query.execute();
    }

    public List<TokenDto> getTokenByTenant(String tenant) {
        return getToken(String.format(SQLGetTokenByTenant, escapeLiteral(tenant)));
    }

    public List<TokenDto> getTokenAll() {
        return getToken(SQLGetTokenAll);
    }

    /**
     * The array order must match the SQL: token, then request, then the tenant in the WHERE
     * clause.
     */
    public void updateToken(byte[] token, byte[] request, String tenant) {
        Object[] params = new Object[]{token, request, tenant};
        this.jdbcTemplate.update(SQLTokenUpdate, params);
    }

    /**
     * Counts schemata named ncc, so 0 means the schema has not been created.
     */
    public Integer checkIfNccSchemaExists() {
        return this.jdbcTemplate.queryForObject(SQLCheckIfNccSchemaExists, Integer.class);
    }

    public void addTotpDevice(Device device) {
        // usingColumns limits the insert to these twelve columns, and each map key below must
        // match one of them.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(this.jdbcTemplate).withSchemaName("ncc")
            .withTableName("totp_device")
            .usingColumns("user_id", "request_id", "device_hash", "device_secret", "algorithm",
                    "digits", "period", "failed_attempts", "requested_at", "confirmed_at", "failed_at", "locked_until");

        Map<String, Object> item = new HashMap<>();
        item.put("user_id", device.getUserId());
        item.put("request_id", device.getRequestId());
        item.put("device_hash", device.getDeviceHash());
        item.put("device_secret", device.getDeviceSecret());
        item.put("algorithm", device.getAlgorithm());
        item.put("digits", device.getDigits());
        item.put("period", device.getPeriod());
        item.put("requested_at", device.getRequestedAt());
        item.put("confirmed_at", device.getConfirmedAt());
        item.put("failed_at", device.getFailedAt());
        item.put("locked_until", device.getLockedUntil());
        item.put("failed_attempts", device.getFailedAttempts());

        jdbcInsert.execute(item);
    }

    public void addTotpUser(User user) {
        // The id column is generated by the database, so it is left out of the insert; execute is
        // used, so the new key is not read back.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(this.jdbcTemplate).withSchemaName("ncc")
            .withTableName("totp_user").usingColumns("user_id", "name", "email", "phone", "created_at")
            .usingGeneratedKeyColumns("id");

        Map<String, Object> item = new HashMap<>();
        item.put("user_id", user.getUserId());
        item.put("name", user.getName());
        item.put("email", user.getEmail());
        item.put("phone", user.getPhone());
        item.put("created_at", user.getCreatedAt());

        jdbcInsert.execute(item);
    }

    public void addTotpLog(Log log) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(this.jdbcTemplate).withSchemaName("ncc")
            .withTableName("totp_log").usingColumns("user_id", "status", "timestamp", "device")
            .usingGeneratedKeyColumns("id");

        Map<String, Object> item = new HashMap<>();
        item.put("user_id", log.getUserId());
        item.put("status", log.getStatus());
        item.put("timestamp", log.getTimestamp());
        item.put("device", log.getDevice());

        jdbcInsert.execute(item);
    }

    public List<User> getTotpUsers(String uid, String accountName) {
        String sqlQueryParam = String.format(SQLGetTotpUser, escapeLiteral(uid), escapeLiteral(accountName));
        SqlQuery<User> query = new SqlQuery<User>(dataSource, sqlQueryParam) {
            protected RowMapper<User> newRowMapper(Object[] objects, Map<?, ?> map) {
                return new UserMapper();
            }
        };
        return query.execute();
    }

    /**
     * A null deviceHash selects the lookup by requestId; otherwise only deviceHash is used and
     * requestId is ignored.
     */
    public List<Device> getTotpDevices(String deviceHash, String requestId) {
        String sqlQueryParam;
        if (Objects.isNull(deviceHash)) {
            sqlQueryParam = String.format(SQLGetTotpDeviceByRequestId, escapeLiteral(requestId));
        }
        else {
            sqlQueryParam = String.format(SQLGetTotpDevice, escapeLiteral(deviceHash));
        }
        SqlQuery<Device> query = new SqlQuery<Device>(dataSource, sqlQueryParam) {
            protected RowMapper<Device> newRowMapper(Object[] objects, Map<?, ?> map) {
                return new UserDeviceMapper();
            }
        };
        return query.execute();
    }

    /**
     * status 1 stamps confirmed_at and -1 stamps failed_at, both matching on requestId and setting
     * request_id to null with the given failedAttempts. Any other value, such as 0, stamps
     * requested_at and stores requestId on the row with deviceHash.
     */
    public void updateTotpDeviceRequestIdStatus(String deviceHash, UUID requestId, int status, int failedAttempts) {
        Object[] params = new Object[]{LocalDateTime.now(), null, failedAttempts, requestId};
        Object[] paramsReq = new Object[]{LocalDateTime.now(), requestId, deviceHash};
        if(status == 1) {
            jdbcTemplate.update(SQLTotpDeviceUpdateConfirmed, params);
        } else if(status == -1) {
            jdbcTemplate.update(SQLTotpDeviceUpdateFailed, params);
        } else {
            jdbcTemplate.update(SQLTotpDeviceUpdateRequested, paramsReq);
        }
    }

    public void updateTotpUser(AuthRequest request) {
        // The order follows SQLTotpUserUpdate: name, phone, email, locked_until, then the uid used
        // as user_id.
        Object[] params = new Object[]{request.getName(), request.getPhone(), request.getEmail(), request.getLockedUntil(), request.getUid()};
        jdbcTemplate.update(SQLTotpUserUpdate, params);
    }

    public void updateTotpDeviceLock(String deviceHash, LocalDateTime lockedUntil) {
        Object[] params = new Object[]{lockedUntil, deviceHash};
        jdbcTemplate.update(SQLTotpDeviceUpdate, params);
    }

    public void updateTotpDeviceSecret(Device device) {
        // In SET order this stores the new secret and sets requested_at to now. It clears
        // confirmed_at and failed_at, stores the device's request id, clears locked_until and sets
        // failed_attempts to 0, matching on device_hash.
        Object[] params = new Object[]{device.getDeviceSecret(), LocalDateTime.now(), null, null, device.getRequestId(), null, 0 , device.getDeviceHash()};
        jdbcTemplate.update(SQLTotpDeviceUpdateSecret, params);
    }

    public void removeInvalidToken(String tenantId) {
        Object[] params = new Object[]{tenantId};
        jdbcTemplate.update(SQLRemoveInvalidToken, params);
    }
}
