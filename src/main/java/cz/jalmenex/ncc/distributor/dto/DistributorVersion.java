package cz.jalmenex.ncc.distributor.dto;

import lombok.Getter;

/**
 * Verze zdroje, jak ji vrací distributor (Gson); validTo je null u platné verze.
 */
@Getter
public class DistributorVersion {
  private String code;
  private String version;
  /**
   * Filled by Gson through reflection, so no setters are needed.
   */
  private String validTo;
}
