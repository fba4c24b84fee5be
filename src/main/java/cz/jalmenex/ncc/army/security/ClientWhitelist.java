/*
 * Logs the details of a request's client certificate, then runs the whitelist validation and turns
 * a refusal into a ForbiddenServletException. The method either returns true or throws; it never
 * returns false, so callers learn of a refusal only through the exception.
 */
package cz.jalmenex.ncc.army.security;

import cz.jalmenex.ncc.army.WarPathResolver;
import cz.jalmenex.ncc.army.container.RequestWrapper;
import cz.jalmenex.ncc.army.dispatcher.ForbiddenServletException;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tato třída je na kontrolu méně bezpečných požadavků. Cílem není jejich spárování k uživateli, ale zkontrolovat jejich platnost.
 */
public class ClientWhitelist {
    private static final Logger logger = LoggerFactory.getLogger(ClientWhitelist.class);

    public static boolean whiteList(HttpServletRequest request) throws IOException, CertificateEncodingException, ForbiddenServletException
    {
        // Pro jistotu si nejdříve může certifikát vypsat do logu
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        // The container exposes the client chain under this standard servlet attribute. Only the
        // first entry, the client's own certificate, is logged, and the guards skip logging when
        // no certificate was sent.
        if (null != certs && certs.length > 0 && certs[0] != null){
            logger.info("*** Client Certificate ***");
            logger.info(String.format("SubjectDN:%s", certs[0].getSubjectDN()));
            logger.info(String.format("IssuerDN:%s", certs[0].getIssuerDN()));
            logger.info(String.format("SerialNumber:%s", certs[0].getSerialNumber()));
            logger.info(String.format("NotAfter:%s", certs[0].getNotAfter()));
            logger.info(String.format("NotBefore:%s", certs[0].getNotBefore()));
        }

        // Dále zajistíme validaci, která používá whitelist.
        RequestSecurityValidatorConfiguration requestSecurityValidatorConfiguration = new RequestSecurityValidatorConfiguration(new WarPathResolver());
        RequestSecurityValidator requestSecurityValidator = new RequestSecurityValidator(requestSecurityValidatorConfiguration);
        RequestWrapper requestWrapper = new RequestWrapper(request);
        SecurityValidationResult securityValidationResult = requestSecurityValidator.validateRequest(requestWrapper);

        if (!securityValidationResult.isValidationResult())
        {
            logger.error(String.format("VALIDATION-ERROR|%s", securityValidationResult.getErrorMessage()));
            throw new ForbiddenServletException(securityValidationResult.getErrorMessage());
        }
        return true;
    }
}
