/*
 * Holds a tenant name with its stored token and request as raw bytes.
 */
package cz.jalmenex.ncc.token.dto;

import lombok.Data;

@Data
public class TokenDto {
  private String tenant;
  private byte[] token;
  private byte[] request;
}
