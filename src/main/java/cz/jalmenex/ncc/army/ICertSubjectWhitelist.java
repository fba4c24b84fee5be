/*
 * Contract for checking a certificate CN against a whitelist. Its three outcomes keep a missing
 * whitelist apart from a CN that is not on it.
 */
package cz.jalmenex.ncc.army;

import java.io.IOException;

public interface ICertSubjectWhitelist {

    enum WhitelistLookupResult {
        ExistsInWhitelist,
        MissingInWhitelist,
        WhitelistNotExists
    }

    boolean isWhiteListEnabled();

    WhitelistLookupResult existsCnInWhitelist(String requestedCn) throws IOException;
}
