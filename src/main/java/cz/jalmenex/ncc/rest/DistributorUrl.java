/*
 * Distributor server bases and REST paths; the test base can be overridden by the
 * ncc.distributorTestUrl system property, read once at class initialization.
 */
package cz.jalmenex.ncc.rest;

public class DistributorUrl {
  public static final String DistributorServerProd = "https://files.example:8443";
  public static final String DistributorServerTest = System.getProperty("ncc.distributorTestUrl", "http://10.184.39.61:8082");

  public static final String DistributorRestVersion = "/distributor/rest/version";
  public static final String DistributorRestVersions = "/distributor/rest/versions";
}
