/*
 * Base addresses of the ADEL server for production and test use.
 */
package cz.jalmenex.ncc.rest;

public class AdelUrl {
  public static final String AdelServerProd = "https://records.example";
  public static final String AdelServerTest = "http://10.184.39.61:8085";
}
