/*
 * Pulls the common name out of a certificate subject using Bouncy Castle's X.500 name handling.
 */
package cz.jalmenex.ncc.army.security;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class RequestSecurityValidatorHelper {

    /**
     * CN subjektu certifikátu, nebo null, když ho subjekt nemá.
     */
    public static String extractCnFromCertificate(X509Certificate cert) throws CertificateEncodingException {
        // Building the holder reads the certificate's encoding, hence
        // CertificateEncodingException; getRDNs keeps only the CN attributes of the subject.
        RDN[] cn = new JcaX509CertificateHolder(cert).getSubject().getRDNs(BCStyle.CN);
        // With several CNs only the first is used; valueToString turns the ASN.1 value into text,
        // e.g. CN=clinic-a,O=Clinic gives clinic-a.
        return cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }
}
