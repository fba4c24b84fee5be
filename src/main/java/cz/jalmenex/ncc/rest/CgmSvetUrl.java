/*
 * Fixed production endpoint that NccService uses for mail-path requests.
 */
package cz.jalmenex.ncc.rest;

public class CgmSvetUrl {
  public static final String CGM_SVET_PROD = "https://portal.example/api/emailing";
}
