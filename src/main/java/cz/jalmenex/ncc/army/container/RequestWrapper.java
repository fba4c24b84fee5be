/*
 * Adapts a servlet request to ISecurityRequestWrapper by reading the client certificate chain that
 * the container stores as a request attribute.
 */
package cz.jalmenex.ncc.army.container;

import cz.jalmenex.ncc.army.ISecurityRequestWrapper;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

public class RequestWrapper implements ISecurityRequestWrapper {
    private final HttpServletRequest request;

    public RequestWrapper(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * První klientský certifikát požadavku, nebo null.
     */
    @Override
    public X509Certificate getClientCertificate() {
        // The servlet container puts the TLS client chain under this standard attribute; it is
        // absent when the client sent no certificate.
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        // Index 0 is the client's own certificate; the rest of the chain is not used.
        return certs == null || certs.length == 0 ? null : certs[0];
    }
}
