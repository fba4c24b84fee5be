/*
 * Mutable holder for the token, error and status strings of a token reply.
 */
package cz.jalmenex.ncc.token.exchange;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TokenResponse {
  private String token;
  private String error;
  private String status;
}
