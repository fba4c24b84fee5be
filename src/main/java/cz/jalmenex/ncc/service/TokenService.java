/*
 * Keeps per-tenant access tokens in a database chosen by the request's AIS URL and type, and
 * fetches new ones through NccService when none is stored, a refresh is requested or the stored
 * one fails validation. callGetToken is the main path: it builds a tenant key with createTenantId,
 * reads the cached token, checks it with isTokenValid, and calls refresh and then saveRefresh to
 * replace it. When the core config sets needClientAuth to "1", the cache is bypassed and nothing
 * is saved. storeToken saves a token supplied by the caller under the same tenant key.
 */
package cz.jalmenex.ncc.service;

import com.google.gson.Gson;

import cz.jalmenex.ncc.core.ServerCoreConfig;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;
import cz.jalmenex.ncc.token.RepositoryBase;
import cz.jalmenex.ncc.token.dto.TokenDto;
import cz.jalmenex.ncc.token.exchange.TokenRequest;
import cz.jalmenex.ncc.token.exchange.TokenResponse;
import cz.jalmenex.ncc.util.Utils;

import io.jsonwebtoken.Jwts;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class TokenService {

    private static final Logger logger = LoggerFactory.getLogger(TokenService.class);
    /**
     * Used for every remote token call and for deciding whether a request targets the test
     * environment.
     */
    @Autowired
    private NccService nccService;

    /**
     * Returns null when the data source cannot be opened, so callers must check the result before
     * using it.
     */
    private RepositoryBase getRepositoryBase(TokenRequest tokenRequest) {
        try {
            return new RepositoryBase(Utils.getDataSource(tokenRequest.getAisUrl(),tokenRequest.getAisType()));
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Only the first row is used if several are stored for the tenant; an empty result gives null.
     */
    public TokenDto getTenantToken(RepositoryBase repositoryBase, String tenant) {
        List<TokenDto> token = repositoryBase.getTokenByTenant(tenant);
        return token.isEmpty() ? null : token.get(0);
    }

    /**
     * The tenant key includes the test or production prefix, so the same request can give
     * different answers on the two environments. Gives 500 when the database is unreachable and
     * 404 when no token is stored for the tenant.
     */
    public ResponseEntity<String> getCorporateAccountAndTenantSapId(TokenRequest tokenRequest, HttpHeaders headers) {
        String tenantId = createTenantId(tokenRequest, nccService.isTestServer(headers, tokenRequest.isTest()));
        RepositoryBase repositoryBase = getRepositoryBase(tokenRequest);

        if (Objects.isNull(repositoryBase)) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        TokenDto tokenDto = getTenantToken(repositoryBase,tenantId);
        if (Objects.isNull(tokenDto)) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        // The stored token bytes are turned back into text with the platform default charset, the
        // same way saveRefresh encoded them.
        final String result = Utils.getCorporateAccountAndTenantSapId(new String(tokenDto.getToken()));
        return new ResponseEntity<>(result, HttpStatus.OK);
    }


    public ResponseEntity<TokenResponse> callGetToken(TokenRequest tokenRequest, HttpHeaders headers, HttpServletRequest httpServletRequest) {
        ResponseEntity<TokenResponse> tokenResponseResponseEntity;
        RepositoryBase repositoryBase = getRepositoryBase(tokenRequest);

        // Without a database the token is fetched remotely but cannot be cached or saved.
        if (Objects.isNull(repositoryBase)) {
            return refresh(headers, httpServletRequest, tokenRequest);
        }

        String needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth");
        // In client-auth mode every call goes to the remote service and saveRefresh also skips
        // storing.
        if (needClientAuth.equals("1")) {
            return refresh(headers, httpServletRequest, tokenRequest);
        }

        // The test flag on the request is overwritten only for servlet calls, and refresh later
        // reads this flag when calling the remote service.
        if (Objects.nonNull(httpServletRequest)) {
            tokenRequest.setTest(nccService.isTestServer(headers, tokenRequest.isTest()));
        }
        String tenantId = createTenantId(tokenRequest, nccService.isTestServer(headers, tokenRequest.isTest()));

        // A fresh token is fetched when nothing is cached for the tenant or the caller asks for a
        // refresh.
        if (Objects.isNull(getTenantToken(repositoryBase,tenantId)) || tokenRequest.isRefresh()) {
            try {
                tokenResponseResponseEntity = refresh(headers, httpServletRequest, tokenRequest);
                if (tokenResponseResponseEntity.getStatusCode().is2xxSuccessful() && Objects.nonNull(tokenResponseResponseEntity.getBody())) {
                    saveRefresh(tokenRequest, tokenResponseResponseEntity.getBody(), tenantId);
                }
                // A 400 reply, which refresh also returns itself when no identifier is filled in,
                // deletes the stored token so it is not served again.
                if (tokenResponseResponseEntity.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                    removeInvalidToken(repositoryBase, tenantId);
                }
            } catch (Exception e) {
                // In this branch there is no cached token to fall back on, so any failure gives
                // 503.
                TokenResponse tokenResponse = new TokenResponse();
                tokenResponse.setError("Token není k dispozici");
                tokenResponseResponseEntity = new ResponseEntity<>(tokenResponse, HttpStatus.SERVICE_UNAVAILABLE);
                return tokenResponseResponseEntity;
            }
        } else if (!isTokenValid(tenantId, getTenantToken(repositoryBase,tenantId).getToken(), headers, httpServletRequest)) {
            try {
                tokenResponseResponseEntity = refresh(headers, httpServletRequest, tokenRequest);
                if (tokenResponseResponseEntity.getStatusCode().is2xxSuccessful() && Objects.nonNull(tokenResponseResponseEntity.getBody())) {
                    saveRefresh(tokenRequest, tokenResponseResponseEntity.getBody(), tenantId);
                }
                if (tokenResponseResponseEntity.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                    removeInvalidToken(repositoryBase, tenantId);
                }
            } catch (Exception e) {
                // Falls back to the stored token with 200 if the refresh throws, even though that
                // token just failed validation.
                TokenResponse tokenResponse = new TokenResponse();
                tokenResponse.setToken(new String (getTenantToken(repositoryBase,tenantId).getToken()));
                tokenResponseResponseEntity = new ResponseEntity<>(tokenResponse, HttpStatus.OK);
            }
        } else {
            TokenResponse tokenResponse = new TokenResponse();
            tokenResponse.setToken(new String (getTenantToken(repositoryBase,tenantId).getToken()));
            tokenResponseResponseEntity = new ResponseEntity<>(tokenResponse, HttpStatus.OK);
        }
        return tokenResponseResponseEntity;
    }

    private void removeInvalidToken(RepositoryBase repositoryBase, String tenantId){
        repositoryBase.removeInvalidToken(tenantId);
    }

    /**
     * For servlet requests the expiry is checked locally; otherwise the remote validation service
     * decides. An empty reply body or any exception counts as valid, so the cached token stays in
     * use when validation is unreachable.
     */
    public boolean isTokenValid(String tenantId, byte[] token, HttpHeaders headers, HttpServletRequest httpServletRequest) {
        if (Objects.isNull(token)) {
            return false;
        }
        if (Objects.nonNull(httpServletRequest)) {
            return !isTokenExpired(new String(token));
        } else {
            try {
                ResponseEntity<TokenResponse> response = validateToken(tenantId, new String(token), headers, httpServletRequest);
                TokenResponse tokenResponse = response.getBody();
                if (Objects.isNull(tokenResponse)) {
                    return true;
                }
                logger.info("Ověřování tokenu: {}", tokenResponse.getStatus());
                // Only a status equal to VALID, ignoring case, keeps the token; any other status
                // leads to a refresh.
                return tokenResponse.getStatus().equalsIgnoreCase("VALID");
            } catch (Exception e) {
                logger.error("Nelze ověřit platnost tokenu - " + e.getMessage());
                return true;
            }
        }
    }

    // Drops the signature part and treats the token as expired five minutes before its expiration time
    private boolean isTokenExpired(String jwtToken) {
        // The trailing dot is kept so parseClaimsJwt sees an unsigned token. With no dot at all,
        // lastIndexOf gives -1, the substring is empty, parsing fails, and the token counts as
        // expired.
        String tokenOnly = jwtToken.substring(0, jwtToken.lastIndexOf('.') + 1);
        // Example: if exp is 12:00 and the clock reads 11:56, now becomes 12:01, which is at or
        // past exp, so the token is treated as expired.
        long now = Instant.now().toEpochMilli() + (5 * 60 * 1000);
        try {
            long tokenMillis = Jwts.parserBuilder()
                    .build().parseClaimsJwt(tokenOnly).getBody().getExpiration().toInstant().toEpochMilli();
            return now >= tokenMillis;
        } catch (Exception e) {
            // Parse errors and a missing exp claim, which gives a null expiration, both end here
            // and count as expired.
            return true;
        }
    }

    /**
     * Joins the environment, AIS type and the non-null identifiers with no separators, then
     * upper-cases the whole string. Example: test, aisType "abc", sapId "123" and the others null
     * give "TESTABC123".
     */
    public String createTenantId(TokenRequest tokenRequest, boolean isTest) {
        String env = isTest ? "TEST" : "PROD";
        return env
            .concat(tokenRequest.getAisType())
            .concat(Objects.isNull(tokenRequest.getSapId()) ? "" : tokenRequest.getSapId())
            .concat(Objects.isNull(tokenRequest.getAswSerial()) ? "" : tokenRequest.getAswSerial())
            .concat(Objects.isNull(tokenRequest.getAswKey()) ? "" : tokenRequest.getAswKey())
            .concat(Objects.isNull(tokenRequest.getLsmClid()) ? "" : tokenRequest.getLsmClid())
            .toUpperCase();
    }

    /**
     * Chooses which identifier to send, in the order ASW serial and key, then LSM client id, then
     * SAP id. Blank or whitespace-only values count as missing.
     */
    private ResponseEntity<TokenResponse> refresh(HttpHeaders headers, HttpServletRequest httpServletRequest, TokenRequest tokenRequest) {
        boolean isAsw = false;
        boolean isLsm = false;
        boolean isSapId = false;
        if (Objects.nonNull(tokenRequest.getAswSerial()) && Objects.nonNull(tokenRequest.getAswKey())
                && !tokenRequest.getAswSerial().trim().isEmpty()
                && !tokenRequest.getAswKey().trim().isEmpty()
        ) {
            isAsw = true;
        }
        if (Objects.nonNull(tokenRequest.getLsmClid()) && !tokenRequest.getLsmClid().trim().isEmpty()) {
            isLsm = true;
        }
        if (Objects.nonNull(tokenRequest.getSapId()) && !tokenRequest.getSapId().trim().isEmpty()) {
            isSapId = true;
        }
        NccServiceRequest nccServiceRequest;
        if (isAsw) {
            // Each branch gives NccService a local path and method plus a central path and method;
            // all three use the same central endpoint.
            nccServiceRequest = NccServiceRequest.builder()
                    .path("/token/asw")
                    .pathCentral("/token/get")
                    .query(String.format("serial=%s&key=%s", tokenRequest.getAswSerial(), tokenRequest.getAswKey()))
                    .method(HttpMethod.GET)
                    .methodCentral(HttpMethod.POST)
                    .build();
        } else if (isLsm) {
            nccServiceRequest = NccServiceRequest.builder()
                    .path("/token/lsm")
                    .pathCentral("/token/get")
                    .query(String.format("clid=%s", tokenRequest.getLsmClid()))
                    .method(HttpMethod.GET)
                    .methodCentral(HttpMethod.POST)
                    .build();
        } else if (isSapId) {
            nccServiceRequest = NccServiceRequest.builder()
                    .path("/token")
                    .pathCentral("/token/get")
                    .query(String.format("sapId=%s", tokenRequest.getSapId()))
                    .method(HttpMethod.GET)
                    .methodCentral(HttpMethod.POST)
                    .build();
        } else {
            nccServiceRequest = null;
        }
        // No usable identifier gives a 400 error without calling the remote service.
        if (Objects.isNull(nccServiceRequest)) {
            TokenResponse tokenResponse = new TokenResponse();
            tokenResponse.setError("Nevyplněné sapId, aswSerial/aswKey, lsmClid");
            logger.error("Nevyplněné sapId, aswSerial/aswKey, lsmClid: " + new Gson().toJson(tokenRequest));
            return new ResponseEntity<>(tokenResponse, HttpStatus.BAD_REQUEST);
        }

        return nccService.callRestService(headers, tokenRequest, httpServletRequest, nccServiceRequest, TokenResponse.class, tokenRequest.isTest());
    }

    /**
     * Opens its own repository instead of reusing the caller's. Inserts when the tenant has no row
     * and updates otherwise. SQL errors are only logged, so callers cannot tell whether the save
     * succeeded.
     */
    private void saveRefresh(TokenRequest tokenRequest, TokenResponse tokenResponse, String tenantId) {
        String needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth");
        if (needClientAuth.equals("1")) {
            return;
        }
        try {
            RepositoryBase repositoryBase = new RepositoryBase(Utils.getDataSource(tokenRequest.getAisUrl(),tokenRequest.getAisType()));
            TokenDto tokenDto = new TokenDto();
            tokenDto.setToken(tokenResponse.getToken().getBytes());
            tokenDto.setTenant(tenantId);
            // The whole request is stored as JSON beside the token.
            tokenDto.setRequest(new Gson().toJson(tokenRequest).getBytes());
            if (repositoryBase.getTokenByTenant(tenantId).isEmpty()) {
                repositoryBase.addToToken(tokenDto);
            } else {
                repositoryBase.updateToken(tokenDto.getToken(), tokenDto.getRequest(), tenantId);
            }
        } catch (SQLException e) {
            logger.error("Chyba při ukládání tokenu: " + e.getMessage());
        }
    }

    /**
     * The token goes in the query string for both local and central calls, and no TokenRequest is
     * passed.
     */
    public ResponseEntity<TokenResponse> validateToken(String tenantId, String token,
                                                       HttpHeaders headers, HttpServletRequest httpServletRequest ) {
        NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
                .path("/token/validate")
                .pathCentral("/token/validate")
                .query(String.format("token=%s", token))
                .method(HttpMethod.GET)
                .methodCentral(HttpMethod.GET).build();
        // The test flag is taken from the tenant key: keys built by createTenantId for test start
        // with TEST, and a null tenant counts as production.
        return nccService.callRestService(headers, null, httpServletRequest, nccServiceRequest, TokenResponse.class,
                nccService.isTestServer(headers, !Objects.isNull(tenantId) && tenantId.toUpperCase().contains("TEST")));
    }

    /**
     * Always answers 201 with the given token, even if saveRefresh skipped the save or failed.
     */
    public ResponseEntity<TokenResponse> storeToken(String token, TokenRequest tokenRequest, HttpHeaders headers, HttpServletRequest httpServletRequest) {
        TokenResponse tokenResponse = new TokenResponse();
        tokenResponse.setToken(token);
        String tenantId = createTenantId(tokenRequest, nccService.isTestServer(headers, tokenRequest.isTest()));
        saveRefresh(tokenRequest, tokenResponse, tenantId);
        return new ResponseEntity<>(tokenResponse, HttpStatus.CREATED);
    }

}
