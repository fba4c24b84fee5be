/*
 * Spring RowMapper that builds one TokenDto per result row by reading the tenant, token and
 * request columns by name, so the query must return columns with those labels.
 */
package cz.jalmenex.ncc.token.mapper;

import cz.jalmenex.ncc.token.dto.TokenDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TokenDtoMapper implements RowMapper<TokenDto> {

    @Override
    public TokenDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        TokenDto tokenDto = new TokenDto();
        tokenDto.setTenant(rs.getString("tenant"));
        // JDBC getBytes returns null for SQL NULL, so token and request may be null.
        tokenDto.setToken(rs.getBytes("token"));
        tokenDto.setRequest(rs.getBytes("request"));
        return tokenDto;
    }
}
