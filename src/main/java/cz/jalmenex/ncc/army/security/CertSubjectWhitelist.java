/*
 * Answers whether a certificate common name is listed in a UTF-8 text file with one name per line,
 * reading the file again on every lookup. Whether the file exists decides on its own whether the
 * list is in force, and both methods check that through the same path.
 */
package cz.jalmenex.ncc.army.security;

import cz.jalmenex.ncc.army.ICertSubjectWhitelist;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertSubjectWhitelist implements ICertSubjectWhitelist {
    private final Logger logger = LoggerFactory.getLogger(CertSubjectWhitelist.class);

    Path whitelistPath;
    public CertSubjectWhitelist(Path whitelistPath) {
        this.whitelistPath = whitelistPath;
    }

    @Override
    public boolean isWhiteListEnabled(){
        return Files.exists(whitelistPath);
    }

    @Override
    public WhitelistLookupResult existsCnInWhitelist(String requestedCn) throws IOException {
        WhitelistLookupResult result;

        // There are three outcomes: no file, a file without the name, or a file with it. The
        // existence check and the read are separate steps, so an IOException from the read goes to
        // the caller.
        if (isWhiteListEnabled())
        {
            // a kouknu se jestli tam je nebo ne
            result = WhitelistLookupResult.MissingInWhitelist;
            List<String> lines = Files.readAllLines(whitelistPath, StandardCharsets.UTF_8);

            for(String line: lines){
                // A line must equal the name exactly, with no trimming or case folding, and empty
                // lines never match. So when the file exists, an empty or null name gives
                // MissingInWhitelist.
                if (line!= null && line.length() > 0 && line.equals(requestedCn))
                {
                    result = WhitelistLookupResult.ExistsInWhitelist;
                    break;
                }
            }
        } else {
            result = WhitelistLookupResult.WhitelistNotExists;
        }

        return result;
    }
}
