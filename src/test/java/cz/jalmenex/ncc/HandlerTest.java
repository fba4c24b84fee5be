/*
 * Drives the module's endpoints through MockMvc and checks both the response and what the shared
 * HUB recorded. Requests that carry X-CGM-INVOKE with "-1" are expected under /hub/<same path>.
 * Without that header, and after coreConfig sets ereceptServerUrl, they are expected under
 * /central/ncc/<same path>. Each test registers its answers before calling, because the base class
 * resets HUB before every test. Resource fetching and test-server selection are checked by calling
 * NccService directly.
 */
package cz.jalmenex.ncc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cz.jalmenex.ncc.service.NccService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;

/** Each handler through the module to the test hub or the central server and back. */
class HandlerTest extends NccTestBase {
	/**
	 * With the value "-1", this header sends a request to the test hub rather than the central
	 * server.
	 */
	private static final String TEST_HUB = "X-CGM-INVOKE";

	@Autowired
	private NccService nccService;

	@Test
	void customerDataPassesTheHubsAnswerAndNeedsTheSapId() throws Exception {
		HUB.answer("/hub/customer-data", 200, "{\"corporateAccountSapId\":\"100\",\"sms\":{\"roaming\":\"yes\"}}");
		mvc.perform(get("/customer-data?corporateAccountSapId=100&types=sms").header(TEST_HUB, "-1"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.sms.roaming").value("yes"));
		// The query string is forwarded unchanged, so the hub sees the same parameters in the same
		// order.
		assertThat(HUB.last().query()).isEqualTo("corporateAccountSapId=100&types=sms");

		// Clearing the calls first means the isEmpty check proves the request without
		// corporateAccountSapId is rejected before anything is forwarded.
		HUB.reset();
		mvc.perform(get("/customer-data").header(TEST_HUB, "-1")).andExpect(status().isBadRequest());
		assertThat(HUB.calls).isEmpty();
	}

	@Test
	void depositReachesTheHubAsMultipart() throws Exception {
		HUB.answer("/hub/data-storage/data-request/deposit", 201, "\"R1\"");
		MockMultipartFile request = new MockMultipartFile("request", "", "application/json",
				"{\"corporateAccountSapId\":\"100\",\"description\":\"lab results\"}".getBytes(StandardCharsets.UTF_8));
		MockMultipartFile file = new MockMultipartFile("file", "results.pdf", "application/pdf", "PDF-DATA".getBytes(StandardCharsets.UTF_8));
		// The module receives a multipart PUT and must rebuild it as multipart. The part names,
		// the file name and the bytes are checked in the raw body the hub captured.
		mvc.perform(multipart(HttpMethod.PUT, "/data-storage/data-request/deposit").file(request).file(file).header(TEST_HUB, "-1"))
				.andExpect(status().isCreated())
				.andExpect(content().string("\"R1\""));

		FakeServer.Call call = HUB.last();
		assertThat(call.method()).isEqualTo("PUT");
		assertThat(call.headers().getFirst("Content-Type")).startsWith("multipart/form-data");
		assertThat(call.body()).contains("name=\"request\"", "\"description\":\"lab results\"",
				"name=\"file\"; filename=\"results.pdf\"", "PDF-DATA");
	}

	@Test
	void dataStorageReadsPassTheHubsBodies() throws Exception {
		HUB.answer("/hub/data-storage/data-request/fetch", 200, "{\"requestId\":\"R1\",\"fileName\":\"results.pdf\"}");
		HUB.answer("/hub/data-storage/data-request/fetch-snapshots", 200, "{\"snapshots\":[{\"requestId\":\"R1\"},{\"requestId\":\"R2\"}]}");
		HUB.answer("/hub/data-storage/data-responses", 200, "{\"dataResponses\":[{\"requestId\":\"R2\"}]}");
		// A non-JSON content type shows that a binary body is passed back as-is, not parsed.
		HUB.answer("/hub/data-storage/data-response/attachment-files", 200, "application/octet-stream", "PDF-DATA".getBytes(StandardCharsets.UTF_8));

		mvc.perform(put("/data-storage/data-request/fetch").header(TEST_HUB, "-1")
						.contentType(MediaType.APPLICATION_JSON).content("{\"requestId\":\"R1\"}"))
				.andExpect(jsonPath("$.fileName").value("results.pdf"));
		// The PUT's JSON body reaches the hub verbatim.
		assertThat(HUB.last().body()).isEqualTo("{\"requestId\":\"R1\"}");
		mvc.perform(get("/data-storage/data-request/fetch-snapshots?corporateAccountSapId=100").header(TEST_HUB, "-1"))
				.andExpect(jsonPath("$.snapshots[1].requestId").value("R2"));
		mvc.perform(get("/data-storage/data-responses?corporateAccountSapId=100").header(TEST_HUB, "-1"))
				.andExpect(jsonPath("$.dataResponses[0].requestId").value("R2"));
		mvc.perform(get("/data-storage/data-response/attachment-files?requestId=R1").header(TEST_HUB, "-1"))
				.andExpect(status().isOk())
				.andExpect(content().string("PDF-DATA"));
		assertThat(HUB.last().query()).isEqualTo("requestId=R1");
	}

	@Test
	void activationKeyIsIssuedAndConfirmed() throws Exception {
		HUB.answer("/hub/life/activation-key", 200, "{\"lifeActivationKey\":\"K-1\"}");
		HUB.answer("/hub/life/activation-key/K-1/confirm-assignment", 200, "\"confirmed\"");
		mvc.perform(get("/life/activation-key").header(TEST_HUB, "-1")).andExpect(jsonPath("$.lifeActivationKey").value("K-1"));
		mvc.perform(patch("/life/activation-key/K-1/confirm-assignment").header(TEST_HUB, "-1"))
				.andExpect(status().isOk())
				.andExpect(content().string("\"confirmed\""));
		assertThat(HUB.last().method()).isEqualTo("PATCH");
	}

	@Test
	void serverStatusAndModuleAliveFollowTheHub() throws Exception {
		HUB.answer("/hub/server/status", 200, "{\"status\":\"UP\"}");
		mvc.perform(get("/server/status").header(TEST_HUB, "-1")).andExpect(jsonPath("$.status").value("UP"));
		// module-alive answers from the module itself and reports ncc true while the hub's
		// /server/status answers 200.
		mvc.perform(post("/module-alive").header(TEST_HUB, "-1").contentType(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.version").value("1.0.0"))
				.andExpect(jsonPath("$.timestamp").exists())
				.andExpect(jsonPath("$.ncc").value(true));

		// Replacing the answer with 503 still gives 200 from module-alive, but ncc turns false, so
		// hub failure is reported in the body, not the status.
		HUB.answer("/hub/server/status", 503, "{}");
		mvc.perform(post("/module-alive").header(TEST_HUB, "-1").contentType(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.ncc").value(false));
	}

	@Test
	void mailIsCheckedThenSentToTheCentralServer() throws Exception {
		// No test-hub header here, so requests are expected at the central server configured under
		// /central.
		coreConfig("ereceptServerUrl=" + HUB.url("/central"));
		mvc.perform(post("/cgmsvet-api-mail").contentType(MediaType.APPLICATION_JSON)
						.content("{\"recipient\":\"not-a-mail\",\"subject\":\"\"}"))
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.error").value(
						"Neplatný požadavek [nevalidní adresa příjemce, nevyplněný předmět zprávy, nevyplněný text zprávy]"));
		assertThat(HUB.calls).isEmpty();

		HUB.answer("/central/ncc/cgmsvet-api-mail", 200, "\"sent\"");
		mvc.perform(post("/cgmsvet-api-mail").contentType(MediaType.APPLICATION_JSON)
						.content("{\"recipient\":\"doctor@clinic.example\",\"subject\":\"Results\",\"body\":\"Done\",\"template\":\"\"}"))
				.andExpect(status().isOk())
				.andExpect(content().string("\"sent\""));
		assertThat(HUB.last().method()).isEqualTo("POST");
		// The empty template string arrives at the central server as null.
		assertThat(HUB.last().body()).contains("\"recipient\":\"doctor@clinic.example\"", "\"template\":null");
	}

	@Test
	void resourceIsFetchedFromTheDecodedUrlOnTheHubOnly() {
		HUB.answer("/hub/files/leaflet.pdf", 200, "application/pdf", "LEAFLET".getBytes(StandardCharsets.UTF_8));
		// The target URL is passed Base64-encoded in the "url" parameter.
		String url = Base64.getEncoder().encodeToString(HUB.url("/hub/files/leaflet.pdf").getBytes(StandardCharsets.UTF_8));
		ResponseEntity<?> response = nccService.callResourceRestService(new HttpHeaders(), Map.of("url", url), null, Resource.class, false);
		assertThat(response.getBody()).isInstanceOf(Resource.class);
		assertThat(HUB.last().method()).isEqualTo("GET");

		// The same value under the key "file" instead of "url" gives 400.
		assertThat(nccService.callResourceRestService(new HttpHeaders(), Map.of("file", url), null, Resource.class, false)
				.getStatusCodeValue()).isEqualTo(400);

		// A path outside /hub, and one that reaches elsewhere through "..", must both be refused
		// with 400. hasSize(1) then proves that neither request left the module.
		for (String elsewhere : new String[]{"/internal/admin", "/hub/../internal/admin"}) {
			String other = Base64.getEncoder().encodeToString(HUB.url(elsewhere).getBytes(StandardCharsets.UTF_8));
			assertThat(nccService.callResourceRestService(new HttpHeaders(), Map.of("url", other), null, Resource.class, false)
					.getStatusCodeValue()).isEqualTo(400);
		}
		assertThat(HUB.calls).hasSize(1);
	}

	@Test
	void invokeHeadersChooseTheTestHub() {
		HttpHeaders headers = new HttpHeaders();
		// With no invoke headers, the result equals the boolean argument. "Invoke: -1" makes it
		// true. X-CGM-INVOKE set to "1" then makes it false even though Invoke is still "-1".
		assertThat(nccService.isTestServer(headers, false)).isFalse();
		assertThat(nccService.isTestServer(headers, true)).isTrue();
		headers.set("Invoke", "-1");
		assertThat(nccService.isTestServer(headers, false)).isTrue();
		headers.set("X-CGM-INVOKE", "1");
		assertThat(nccService.isTestServer(headers, false)).isFalse();
	}

	@Test
	void centralServerGetsItsOwnPathAndMethod() throws Exception {
		coreConfig("ereceptServerUrl=" + HUB.url("/central"));
		HUB.answer("/central/ncc/module-alive", 200, "{}");
		// module-alive is forwarded as a POST to /central/ncc/module-alive, and a 200 there gives
		// ncc true.
		mvc.perform(post("/module-alive").contentType(MediaType.APPLICATION_JSON)).andExpect(jsonPath("$.ncc").value(true));
		assertThat(HUB.last().method()).isEqualTo("POST");

		HUB.answer("/central/ncc/customer-data", 200, "{\"corporateAccountSapId\":\"100\"}");
		mvc.perform(get("/customer-data?corporateAccountSapId=100")).andExpect(jsonPath("$.corporateAccountSapId").value("100"));
		assertThat(HUB.last().query()).isEqualTo("corporateAccountSapId=100");
	}

	@Test
	void hubErrorStatusesArePassedOn() throws Exception {
		HUB.answer("/hub/customer-data", 404, "{\"error\":\"unknown customer\"}");
		// The hub's 404 is passed through to the caller as 404.
		mvc.perform(get("/customer-data?corporateAccountSapId=999").header(TEST_HUB, "-1")).andExpect(status().isNotFound());
	}
}
