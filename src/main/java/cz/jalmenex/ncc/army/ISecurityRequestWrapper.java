/*
 * Hides the incoming request behind one call that yields its client X.509 certificate.
 */
package cz.jalmenex.ncc.army;

import java.security.cert.X509Certificate;

public interface ISecurityRequestWrapper {

    X509Certificate getClientCertificate();
}
