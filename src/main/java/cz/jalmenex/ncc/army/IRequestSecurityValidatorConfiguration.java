/*
 * Supplies the path of the whitelist file that request validation reads.
 */
package cz.jalmenex.ncc.army;

public interface IRequestSecurityValidatorConfiguration {

    String getWhitelistPath();
}
