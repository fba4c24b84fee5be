/*
 * Sends outgoing REST calls, either directly or through a central server. callRestService can
 * check the calling client against a whitelist. It then hands over to callRestServiceExecute,
 * which picks a target base from the request path and the test flag: the hub, the mail endpoint,
 * ADEL or the distributor, each in a test or production form. When the core config sets
 * ereceptServerUrl, the call goes to that central server instead, using the central method and
 * path. callResourceRestService fetches an absolute URL supplied in Base64; on the direct route
 * that URL must begin with one of the listed resource servers. Failures come back as ErrorResponse
 * bodies with an HTTP status.
 */
package cz.jalmenex.ncc.service;

import cz.jalmenex.ncc.army.dispatcher.ForbiddenServletException;
import cz.jalmenex.ncc.army.security.ClientWhitelist;
import cz.jalmenex.ncc.core.ServerCoreConfig;
import cz.jalmenex.ncc.dto.ErrorModel;
import cz.jalmenex.ncc.dto.ErrorResponse;
import cz.jalmenex.ncc.messenger.ArmyMessenger;
import cz.jalmenex.ncc.messenger.NccMessage;
import cz.jalmenex.ncc.messenger.NccMessenger;
import cz.jalmenex.ncc.rest.AdelUrl;
import cz.jalmenex.ncc.rest.CgmSvetUrl;
import cz.jalmenex.ncc.rest.DistributorUrl;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class NccService {

    private static final Logger logger = LoggerFactory.getLogger(NccService.class);
    /**
     * The test hub base can be overridden by the ncc.hubTestUrl system property.
     */
    private static final String HUB_TEST_URL = System.getProperty("ncc.hubTestUrl", "https://10.184.39.29:12999/nevil-communication-center-dev");
    private static final String HUB_PROD_URL = "https://hub.example";

    /** Servers that a resource is fetched from: the hub, the distributor and ADEL, test or production. */
    private static final List<String> RESOURCE_SERVERS = List.of(HUB_TEST_URL, HUB_PROD_URL, DistributorUrl.DistributorServerTest,
            DistributorUrl.DistributorServerProd, AdelUrl.AdelServerTest, AdelUrl.AdelServerProd);

    /**
     * forceTest wins. Otherwise X-CGM-INVOKE is read, falling back to Invoke, and a negative
     * integer means test. For example, "-1" gives true, "1" or "0" gives false, and a missing
     * header gives false; a non-numeric value throws NumberFormatException from Integer.parseInt.
     */
    public boolean isTestServer(HttpHeaders httpHeaders, boolean forceTest) {
        if (forceTest) {
            return true;
        }
        boolean isTest = false;
        String invoke = httpHeaders.getFirst("X-CGM-INVOKE");
        if (Objects.isNull(invoke)) {
            invoke = httpHeaders.getFirst("Invoke");
        }
        if (Objects.nonNull(invoke)) {
            isTest = Integer.parseInt(invoke) < 0;
        }
        return isTest;
    }

    public <R> ResponseEntity<R> callRestService(HttpHeaders headers,
                                                 Object body,
                                                 HttpServletRequest servletRequest,
                                                 NccServiceRequest nccServiceRequest,
                                                 Class<R> clazz,
                                                 boolean forceTest) {

        // The whitelist check runs only for calls that carry a servlet request and only when core
        // config needClientAuth is "1"; internal callers passing null skip it.
        Map<String, String> invalidHeaders = new HashMap<>();
        if (Objects.nonNull(servletRequest)) {
            String needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth");
            if (needClientAuth.equals("1")) {
                try {
                    if (!ClientWhitelist.whiteList(servletRequest)) {
                        invalidHeaders.put("error", "WhiteList - Klient nemá povolený přístup, přidejte ho do seznamu povolených");
                        // A client not on the whitelist gets 401 with the message under the field
                        // "error"; check failures below become 500.
                        return new ResponseEntity(createErrorResponse(invalidHeaders), HttpStatus.UNAUTHORIZED);
                    }
                } catch (IOException | CertificateEncodingException | ForbiddenServletException e) {
                    return new ResponseEntity(createErrorResponse(Collections.singletonMap("error", e.getMessage())), HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
        }

        // The test or production choice is fixed here and used for every base selection below.
        return this.callRestServiceExecute(headers, body, nccServiceRequest, isTestServer(headers, forceTest), clazz);
    }

    public <R> ResponseEntity<R> callRestServiceExecute(HttpHeaders headers, Object requestBody,
                                                        NccServiceRequest nccServiceRequest, boolean isTest, Class<R> clazz) {

        NccMessage nccMessage = new NccMessage();

        // For example, path "/distributor/rest/version" with query "code=ADVERT&version=6" gives
        // "/distributor/rest/version?code=ADVERT&version=6".
        String url = Objects.isNull(nccServiceRequest.getQuery()) ? nccServiceRequest.getPath()
                : nccServiceRequest.getPath().concat("?").concat(nccServiceRequest.getQuery());
        // The central path is taken before decoding; without pathCentral it is the full path plus
        // query.
        String urlCentral = Objects.isNull(nccServiceRequest.getPathCentral()) ? url : nccServiceRequest.getPathCentral();

        try {
            // Decoding turns %xx sequences and "+" into characters; if it fails, the encoded URL
            // is kept and the error is logged.
            url = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            logger.error("URL decoding error: " + e.getMessage());
        }

        // Checks run in order and later matches replace earlier ones, so the hub base is only the
        // default for paths no rule below matches.
        if (isTest) {
            nccMessage.setUrl(String.format("%s%s", HUB_TEST_URL, url));
        } else {
            nccMessage.setUrl(String.format("%s%s", HUB_PROD_URL, url));
        }

        if (nccServiceRequest.getPath().contains("cgmsvet-api-mail")) {
            // The mail path replaces the whole URL; the request path is not appended.
            nccMessage.setUrl(CgmSvetUrl.CGM_SVET_PROD);
        }

        if (nccServiceRequest.getPath().startsWith("/adel/")) {
            if (isTest) {
                nccMessage.setUrl(String.format("%s%s", AdelUrl.AdelServerTest, url));
            } else {
                nccMessage.setUrl(String.format("%s%s", AdelUrl.AdelServerProd, url));
            }
        }

        if (nccServiceRequest.getPath().startsWith("/distributor/")) {
            if (isTest) {
                nccMessage.setUrl(String.format("%s%s", DistributorUrl.DistributorServerTest, url));
            } else {
                nccMessage.setUrl(String.format("%s%s", DistributorUrl.DistributorServerProd, url));
            }
        }

        // An empty value means the direct route through NccMessenger; any other value sends the
        // call to that central server.
        String targetServer = ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl");
        if (targetServer.equals("")) {
            NccMessenger nccMessenger = new NccMessenger();
            try {
                if (Objects.isNull(nccServiceRequest.getQuery())) {
                    return nccMessenger.sendToNcc(headers, requestBody, nccServiceRequest.getMethod(), nccMessage, clazz);
                } else if (nccServiceRequest.getQuery().equals("callResourceRestService")) {
                    // Normalizing removes "." and ".." segments before the prefix test, and the
                    // added "/" requires a full server base followed by a path. A malformed path
                    // makes URI.create throw IllegalArgumentException.
                    String resource = URI.create(nccServiceRequest.getPath()).normalize().toString();
                    if (RESOURCE_SERVERS.stream().noneMatch(server -> resource.startsWith(server + "/"))) {
                        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
                    }
                    // The decoded path itself becomes the full target URL, replacing any base
                    // chosen above, and no body is sent.
                    nccMessage.setUrl(nccServiceRequest.getPath());
                    return nccMessenger.sendToNcc(headers, null, nccServiceRequest.getMethod(), nccMessage, clazz);
                } else {
                    return nccMessenger.sendToNcc(headers, requestBody, nccServiceRequest.getMethod(), nccMessage, clazz);
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException | URISyntaxException | MalformedURLException e) {
                return new ResponseEntity(createErrorResponse(Collections.singletonMap("error", e.getMessage())), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } else {
            ArmyMessenger armyMessenger = new ArmyMessenger();
            try {
                // The central route ignores the URL built above and uses methodCentral and
                // urlCentral instead; any exception becomes 500.
                return armyMessenger.sendToArmyCentral(headers, requestBody, nccServiceRequest.getMethodCentral(), urlCentral,
                        targetServer, "ncc", clazz);
            } catch (Exception e) {
                return new ResponseEntity(createErrorResponse(Collections.singletonMap("error", e.getMessage())), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }

    }

    /**
     * Builds one ErrorModel per map entry, with the key as field name and the value as message.
     */
    private ErrorResponse createErrorResponse(Map<String, String> errors) {
        List<ErrorModel> errorResponseList = new ArrayList<>();
        errors.forEach((field, message) -> {
            ErrorModel errorModel = new ErrorModel();
            errorModel.setFieldName(field);
            errorModel.setMessage(message);
            errorResponseList.add(errorModel);
        });

        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setErrors(errorResponseList);
        return errorResponse;
    }

    /**
     * The body must hold "url" as Base64 of an absolute URL; a missing value or invalid Base64
     * gives 400. The catch below also turns any later IllegalArgumentException into 400, including
     * a malformed URI or a non-numeric invoke header. The body map is passed on: the central route
     * sends it, while the direct resource route sends none.
     */
    public ResponseEntity callResourceRestService(HttpHeaders headers, Map<String, String> body, HttpServletRequest httpServletRequest,
                                                  Class<Resource> resourceClass, boolean forceTest) {
        if (Objects.isNull(body.get("url"))) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        try {
            // GET is used on the direct route and POST on the central route. The query marker
            // tells callRestServiceExecute to treat the path as an absolute URL.
            NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
                    .path(new String(Base64.getDecoder().decode(body.get("url"))))
                    .method(HttpMethod.GET)
                    .methodCentral(HttpMethod.POST)
                    .query("callResourceRestService")
                    .build();

            return this.callRestService(headers, body, httpServletRequest, nccServiceRequest, resourceClass, forceTest);
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }
}
