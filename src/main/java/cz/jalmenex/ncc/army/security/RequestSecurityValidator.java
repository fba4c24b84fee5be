/*
 * Decides whether a request may proceed, using its client certificate's common name and a
 * whitelist file whose location comes from the configuration. The constructor resolves the path
 * once and binds one CertSubjectWhitelist to it, and validateRequest consults that list on each
 * call. While the file exists, a certificate is mandatory and only listed names pass; while it is
 * absent, every request passes.
 */
package cz.jalmenex.ncc.army.security;

import cz.jalmenex.ncc.army.ICertSubjectWhitelist;
import cz.jalmenex.ncc.army.ISecurityRequestWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSecurityValidator {
    private final Logger logger = LoggerFactory.getLogger(RequestSecurityValidator.class);

    ICertSubjectWhitelist whitelist;
    public RequestSecurityValidator(RequestSecurityValidatorConfiguration dispatcherConfiguration){
        logger.info(String.format("+RequestSecurityValidator|%s", dispatcherConfiguration));
        // getWhitelistPath is called only here, so the path stays fixed for the life of this
        // validator even though the file's contents are read on each lookup.
        Path whitelistPath = Paths.get(dispatcherConfiguration.getWhitelistPath());
        logger.info(String.format("whitelistPath|%s",whitelistPath));

        this.whitelist = new CertSubjectWhitelist(whitelistPath);
        logger.info(String.format("-RequestSecurityValidator|%s", dispatcherConfiguration));
    }

    public SecurityValidationResult validateRequest(ISecurityRequestWrapper request) throws IOException, CertificateEncodingException {
        logger.info(String.format("+validateRequest|%s", request));

        X509Certificate cert = request.getClientCertificate();
        SecurityValidationResult result;

        if (cert != null)
        {
            logger.debug(String.format("cert|%s", cert.getSubjectDN()));

            String requestedCn = RequestSecurityValidatorHelper.extractCnFromCertificate(cert);
            logger.debug(String.format("requestedCn|%s", requestedCn));

            ICertSubjectWhitelist.WhitelistLookupResult whitelistLookupResult = whitelist.existsCnInWhitelist(requestedCn);
            logger.debug(String.format("whitelistLookupResult|%s", whitelistLookupResult));

            // With a certificate, a listed name passes, an unlisted name is refused with a message
            // naming it, and a missing file lets the request pass. For example, a certificate with
            // CN client01 checked against a file without that line gives MissingInWhitelist and a
            // false result.
            switch (whitelistLookupResult)
            {
                case ExistsInWhitelist:
                    result = new SecurityValidationResult(true, null);
                    break;
                case MissingInWhitelist:
                    result = new SecurityValidationResult(false, String.format("Pro klienta se jménem %s byl odepřen přístup. Přidejte ho prosím do seznamu povolených klientů.", requestedCn));
                    break;
                case WhitelistNotExists:
                    result = new SecurityValidationResult(true, null);
                    break;
                // Reached only if the lookup enum gains a value that is not handled above.
                default:
                    throw new IllegalStateException("whitelistLookupResult default case");
            }

            logger.debug(String.format("result|%s", result));
        } else {
            logger.info(String.format("cert is missing"));

            // tak nechybí... ale třeba povinnost je dána podle existence listu klientů
            if (whitelist.isWhiteListEnabled()){
                result = new SecurityValidationResult(false, String.format("Pro klienta se jménem byl odepřen přístup. Příchozí požadavek nebyl opatřen klientským certifikátem."));
            } else {
                result = new SecurityValidationResult(true, null);
            }
        }

        logger.info(String.format("-validateRequest|%s", result));
        return result;
    }
}
