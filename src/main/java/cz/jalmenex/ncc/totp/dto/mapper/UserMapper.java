/*
 * Turns one row into a User by column name for Spring's JDBC row mapping; rowNum is not used.
 */
package cz.jalmenex.ncc.totp.dto.mapper;

import cz.jalmenex.ncc.totp.dto.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.jdbc.core.RowMapper;

public class UserMapper implements RowMapper<User> {

    @Override
    public User mapRow(ResultSet rs, int rowNum) throws SQLException {
        User user = new User();
        user.setUserId(rs.getString("user_id"));
        user.setName(rs.getString("name"));
        user.setEmail(rs.getString("email"));
        user.setPhone(rs.getString("phone"));
        // Timestamps go through getObject with LocalDateTime.class, which keeps SQL NULL as null;
        // e.g. a user with no lock gets lockedUntil null.
        user.setCreatedAt(rs.getObject("created_at", LocalDateTime.class));
        user.setLockedUntil(rs.getObject("locked_until", LocalDateTime.class));
        return user;
    }
}
