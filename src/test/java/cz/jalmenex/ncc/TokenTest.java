/*
 * Exercises TokenService and Scheduler against the real ncc.token table, which resetDatabase
 * recreates before each test, with HUB answering the hub's /token and /token/validate. Each test
 * builds JWTs here with a chosen expiry and fixed SAP id claims. Rows are written directly under
 * the TENANT key, holding the token bytes and the request as JSON. The tests cover fetching a
 * missing token, keeping a valid one, replacing an invalid one, deleting it when a refresh is
 * refused, and reading the claims back.
 */
package cz.jalmenex.ncc;

import static org.assertj.core.api.Assertions.assertThat;

import cz.jalmenex.ncc.scheduler.Scheduler;
import cz.jalmenex.ncc.service.TokenService;
import cz.jalmenex.ncc.token.exchange.TokenRequest;
import cz.jalmenex.ncc.token.exchange.TokenResponse;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/** Tokens stored in ncc.token of the AIS database (the machine's PostgreSQL), validated and refreshed at the test hub. */
class TokenTest extends NccTestBase {
	/**
	 * storeToken writes rows under this tenant and storedTokens reads them. The tests expect the
	 * service to file tokens for tokenRequest() under the same key.
	 */
	private static final String TENANT = "TESTPG100";

	@Autowired
	private TokenService tokenService;

	@Autowired
	private Scheduler scheduler;

	@BeforeEach
	void freshDatabase() throws Exception {
		resetDatabase();
	}

	/** Signed as the hub signs; the module reads the claims without the key. */
	private static String jwt(long validMillis) {
		// A negative validMillis gives a token that has already expired; for example, -60_000
		// expired one minute ago.
		return Jwts.builder().setExpiration(new Date(System.currentTimeMillis() + validMillis))
				.claim("corporateAccountSapId", "100").claim("tenantSapId", "200")
				.signWith(Keys.hmacShaKeyFor(new byte[32])).compact();
	}

	private static TokenRequest tokenRequest() {
		TokenRequest request = new TokenRequest();
		request.setAisType("PG");
		request.setAisUrl(DB_URL);
		request.setSapId("100");
		// Marked as a test request, so the answers registered under /hub are the ones expected to
		// be reached.
		request.setTest(true);
		return request;
	}

	private List<byte[]> storedTokens() {
		return db.queryForList("SELECT token FROM ncc.token WHERE tenant = ?", byte[].class, TENANT);
	}

	private void storeToken(String token) {
		// The request column mirrors tokenRequest() field by field, as JSON bytes.
		db.update("INSERT INTO ncc.token (tenant, token, request) VALUES (?, ?, ?)", TENANT, token.getBytes(),
				("{\"aisType\":\"PG\",\"aisUrl\":\"" + DB_URL + "\",\"sapId\":\"100\",\"test\":true}").getBytes());
	}

	@Test
	void schedulerReplacesAnInvalidStoredToken() throws Exception {
		// The lookup config and the servlet_lookup row both point at this same database, giving
		// the scheduler one AIS whose token it can check.
		coreConfig("[lookup]", "url=" + DB_URL);
		db.update("INSERT INTO servlet_lookup (name, ais_info) VALUES (?, ?)", "ais1",
				"<ais><url>" + DB_URL + "</url><type>PG</type></ais>");
		storeToken(jwt(-60_000));
		String fresh = jwt(3_600_000);
		HUB.answer("/hub/token/validate", 200, "{\"status\":\"INVALID\"}");
		HUB.answer("/hub/token", 200, "{\"token\":\"" + fresh + "\"}");
		// Both static Scheduler fields are zeroed through reflection, and the test expects the
		// token pass to complete within the single runScheduler call.
		ReflectionTestUtils.setField(Scheduler.class, "runToken", 0);
		ReflectionTestUtils.setField(Scheduler.class, "initRandomSkip", 0L);

		scheduler.runScheduler();

		assertThat(new String(storedTokens().get(0))).isEqualTo(fresh);
		// Call 0 is the validate request and call 1 is the refresh, which carries the SAP id from
		// the stored request as sapId=100.
		assertThat(HUB.calls.get(1).query()).isEqualTo("sapId=100");
	}

	@Test
	void missingTokenIsFetchedAndStored() {
		String fresh = jwt(3_600_000);
		HUB.answer("/hub/token", 200, "{\"token\":\"" + fresh + "\"}");
		ResponseEntity<TokenResponse> response = tokenService.callGetToken(tokenRequest(), new HttpHeaders(), null);
		assertThat(response.getBody().getToken()).isEqualTo(fresh);
		assertThat(new String(storedTokens().get(0))).isEqualTo(fresh);
	}

	@Test
	void validStoredTokenIsReturnedWithoutRefresh() {
		String stored = jwt(3_600_000);
		storeToken(stored);
		HUB.answer("/hub/token/validate", 200, "{\"status\":\"VALID\"}");
		assertThat(tokenService.callGetToken(tokenRequest(), new HttpHeaders(), null).getBody().getToken()).isEqualTo(stored);
		// containsExactly shows that a VALID answer causes no call to /hub/token.
		assertThat(HUB.calls).extracting(FakeServer.Call::path).containsExactly("/hub/token/validate");
	}

	@Test
	void refusedRefreshRemovesTheStoredToken() {
		storeToken(jwt(-60_000));
		HUB.answer("/hub/token/validate", 200, "{\"status\":\"INVALID\"}");
		HUB.answer("/hub/token", 400, "{\"error\":\"unknown sapId\"}");
		// The hub's 400 is passed through, and the stored row is deleted.
		assertThat(tokenService.callGetToken(tokenRequest(), new HttpHeaders(), null).getStatusCodeValue()).isEqualTo(400);
		assertThat(storedTokens()).isEmpty();
	}

	@Test
	void storedTokenGivesItsSapIds() {
		// Storing returns 201, and the SAP ids are then read from the stored token's claims and
		// returned as JSON.
		assertThat(tokenService.storeToken(jwt(3_600_000), tokenRequest(), new HttpHeaders(), null).getStatusCodeValue()).isEqualTo(201);
		assertThat(tokenService.getCorporateAccountAndTenantSapId(tokenRequest(), new HttpHeaders()).getBody())
				.isEqualTo("{\"corporateAccountSapId\":\"100\",\"tenantSapId\":\"200\"}");
	}

	@Test
	void sapIdsOfATenantWithoutTokenAreNotFound() {
		// With no stored token for the tenant, the lookup gives 404.
		assertThat(tokenService.getCorporateAccountAndTenantSapId(tokenRequest(), new HttpHeaders()).getStatusCodeValue()).isEqualTo(404);
	}
}
