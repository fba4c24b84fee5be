/*
 * Mutable carrier of token request parameters: six strings plus refresh and test flags, with
 * Lombok getters and setters.
 */
package cz.jalmenex.ncc.token.exchange;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TokenRequest {
  private String aisType;
  private String aisUrl;
  private String sapId;
  private String aswSerial;
  private String aswKey;
  private String lsmClid;
  private boolean refresh;
  private boolean test;
}
