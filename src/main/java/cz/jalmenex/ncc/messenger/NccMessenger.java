/*
 * Forwards a request to the URL of an NccMessage through a RestTemplate built on a per-call Apache
 * HTTP client, then returns a reduced copy of the response. Incoming headers are copied except
 * those tied to the caller's connection. Every HTTP status, error ones included, is passed back
 * rather than thrown. Only a transport failure becomes 502 Bad Gateway, logged with the target
 * URI.
 */
package cz.jalmenex.ncc.messenger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Předává požadavek volajícího na URL zprávy a vrací odpověď (stav, tělo, typ obsahu) i při chybovém stavu.
 */
public class NccMessenger {
    private static final Logger logger = LoggerFactory.getLogger(NccMessenger.class);

    /** Hlavičky popisující spojení a tělo volajícího, ne předávaný požadavek. */
    private static final List<String> SKIPPED_HEADERS = List.of(HttpHeaders.HOST, HttpHeaders.CONTENT_LENGTH, HttpHeaders.TRANSFER_ENCODING);

    public <R> ResponseEntity<R> sendToNcc(HttpHeaders headers, Object body, HttpMethod method, NccMessage nccMessage, Class<R> clazz)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, MalformedURLException {
        // Going through URL first rejects an unknown scheme with MalformedURLException; toURI then
        // rejects characters not allowed in a URI with URISyntaxException. Both reach the caller.
        URI uri = new URL(nccMessage.getUrl()).toURI();
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();

        // The caller's headers are only read; filtered copies go into this new map.
        HttpHeaders requestHeaders = new HttpHeaders();
        headers.forEach((name, values) -> {
            // Names compare case-insensitively, so "host" or "content-length" is dropped as well;
            // the HTTP client sets these for the new target and body.
            if (SKIPPED_HEADERS.stream().noneMatch(name::equalsIgnoreCase)) {
                requestHeaders.addAll(name, values);
            }
        });

        // The client lives only for this call and is closed by try-with-resources after exchange
        // has already read the body into R.
        try (CloseableHttpClient httpClient = HttpClients.custom().setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build()) {
            RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
            // With hasError always false, RestTemplate maps 4xx and 5xx bodies into R instead of
            // throwing HttpStatusCodeException.
            restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
                @Override
                public boolean hasError(ClientHttpResponse response) {
                    return false;
                }
            });
            ResponseEntity<R> response = restTemplate.exchange(uri, method, new HttpEntity<>(body, requestHeaders), clazz);
            // Only Content-Type is kept from the upstream headers; no other response header is
            // copied back.
            HttpHeaders responseHeaders = new HttpHeaders();
            if (response.getHeaders().getContentType() != null) {
                responseHeaders.setContentType(response.getHeaders().getContentType());
            }
            return new ResponseEntity<>(response.getBody(), responseHeaders, response.getStatusCode());
        } catch (ResourceAccessException | IOException e) {
            // ResourceAccessException covers connection and read failures inside RestTemplate.
            // IOException can only come from closing the client, so even a close failure after a
            // good exchange yields 502.
            logger.error(String.format("sendToNcc|%s|%s", uri, e.getMessage()));
            // A 502 with no body and no headers tells the caller that the target could not be
            // reached.
            return new ResponseEntity<>(HttpStatus.BAD_GATEWAY);
        }
    }
}
