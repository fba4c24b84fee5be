/*
 * Builds the target URL for a central-server call and hands the HTTP exchange to a fresh
 * NccMessenger. Headers, body, method and response type pass through unchanged.
 */
package cz.jalmenex.ncc.messenger;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Předává požadavek centrálnímu serveru: targetServer/module + cesta na centrále.
 */
public class ArmyMessenger {

    public <R> ResponseEntity<R> sendToArmyCentral(HttpHeaders headers, Object body, HttpMethod method, String urlCentral,
                                                   String targetServer, String module, Class<R> clazz)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, MalformedURLException {
        NccMessage nccMessage = new NccMessage();
        nccMessage.setUrl(String.format("%s/%s%s", targetServer, module, urlCentral));
        return new NccMessenger().sendToNcc(headers, body, method, nccMessage, clazz);
    }
}
