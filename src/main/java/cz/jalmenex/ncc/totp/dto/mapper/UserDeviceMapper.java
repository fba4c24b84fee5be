/*
 * Maps one result-set row into a Device for Spring's JDBC row mapping, reading each column by
 * name; rowNum is not used.
 */
package cz.jalmenex.ncc.totp.dto.mapper;

import cz.jalmenex.ncc.totp.dto.Device;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.UUID;

import org.springframework.jdbc.core.RowMapper;

public class UserDeviceMapper implements RowMapper<Device> {

    @Override
    public Device mapRow(ResultSet rs, int rowNum) throws SQLException {
        Device device = new Device();
        device.setId(rs.getLong("id"));
        device.setUserId(rs.getString("user_id"));
        // getObject with a target class lets the driver convert the column straight to UUID; a SQL
        // NULL gives null.
        device.setRequestId(rs.getObject("request_id", UUID.class));
        device.setDeviceHash(rs.getString("device_hash"));
        // The secret is taken as the column's raw bytes, with no decoding here.
        device.setDeviceSecret(rs.getBytes("device_secret"));
        device.setAlgorithm(rs.getString("algorithm"));
        // Numeric columns are read as Integer rather than with getInt, so a SQL NULL stays null
        // instead of becoming 0.
        device.setDigits(rs.getObject("digits", Integer.class));
        device.setPeriod(rs.getObject("period", Integer.class));
        device.setFailedAttempts(rs.getObject("failed_attempts", Integer.class));
        device.setRequestedAt(rs.getObject("requested_at", LocalDateTime.class));
        device.setConfirmedAt(rs.getObject("confirmed_at", LocalDateTime.class));
        device.setFailedAt(rs.getObject("failed_at", LocalDateTime.class));
        device.setLockedUntil(rs.getObject("locked_until", LocalDateTime.class));
        return device;
    }
}
