/*
 * Supplies the whitelist file location. It resolves the deployed archive's path through the
 * injected resolver and places client-whitelist.txt in a data directory under the root that
 * SystemHelper derives from that path.
 */
package cz.jalmenex.ncc.army.security;

import cz.jalmenex.ncc.army.IRequestSecurityValidatorConfiguration;
import cz.jalmenex.ncc.army.IWarPathResolver;
import cz.jalmenex.ncc.army.SystemHelper;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSecurityValidatorConfiguration implements IRequestSecurityValidatorConfiguration {
    private static final Logger log = LoggerFactory.getLogger(RequestSecurityValidatorConfiguration.class);
    IWarPathResolver warPathResolver;

    public	RequestSecurityValidatorConfiguration(IWarPathResolver warPathResolver){
        this.warPathResolver = warPathResolver;
    }

    /**
     * Očekáváme soubor, který obsahuje CommonNames, které daný server akceptuje, a tedy umožníme na nich přístup.
     */
    static final String CLIENT_WHITELIST_FILENAME = "client-whitelist.txt";

    @Override
    public String getWhitelistPath() {
        log.info(String.format("+getWhitelistPath"));
        String warPath = warPathResolver.ResolveWarPath();
        Path rootPath = SystemHelper.getRootPath(warPath);

        // Recomputed on every call. If the root resolved to /opt/app, the result would be
        // /opt/app/data/client-whitelist.txt, with separators following the platform.
        Path resultPath = rootPath.resolve("data").resolve(CLIENT_WHITELIST_FILENAME);
        String result = resultPath.toString();
        log.info(String.format("+getWhitelistPath|%s", result));
        return result;
    }
}
