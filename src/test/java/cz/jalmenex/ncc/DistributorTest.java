/*
 * Exercises the distributor download path against the fake hub. The versions listing offers ADVERT
 * version 6 with a validTo date and version 7 without one. The tests check what is fetched and
 * written under data/ncc/distributor: one runs the whole scheduler with test mode on, the other
 * calls the service directly when the local version already matches.
 */
package cz.jalmenex.ncc;

import static org.assertj.core.api.Assertions.assertThat;

import cz.jalmenex.ncc.rest.DistributorUrl;
import cz.jalmenex.ncc.scheduler.Scheduler;
import cz.jalmenex.ncc.service.DistributorService;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

/** New distributor versions downloaded into data/ncc/distributor from the test distributor. */
class DistributorTest extends NccTestBase {

	@Autowired
	private Scheduler scheduler;

	@Autowired
	private DistributorService distributorService;

	@BeforeEach
	void distributorOffersVersion7() {
		HUB.answer("/dist/distributor/rest/versions", 200,
				"[{\"code\":\"ADVERT\",\"version\":\"6\",\"validTo\":\"2026-01-01\"},{\"code\":\"ADVERT\",\"version\":\"7\"}]");
		HUB.answer("/dist/distributor/rest/version", 200, "application/octet-stream", "DB3-v7".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void schedulerDownloadsTheNewTestVersion() throws Exception {
		// enableTest=1 under [adel] selects the test variant, hence the _test suffix on both
		// written files.
		Files.writeString(serverFile("data", "ncc", "distributor", "distributor.config"), "[adel]\nenableTest=1\n");
		ReflectionTestUtils.setField(Scheduler.class, "runToken", 1);

		scheduler.runScheduler();

		// Version 7, the one without validTo, is chosen; its body lands in the test db3 file and
		// its number in ADVERT_version_test.
		assertThat(Files.readString(serverFile("data", "ncc", "distributor", "CGM_FILE_ADVERT_test.db3"))).isEqualTo("DB3-v7");
		assertThat(Files.readString(serverFile("data", "ncc", "distributor", "ADVERT_version_test"))).isEqualTo("7");
		// The last hub call fetches the file by code and version.
		assertThat(HUB.last().query()).isEqualTo("code=ADVERT&version=7");
		// The first call, the versions request, carries the product code and the resource code in
		// its body.
		assertThat(HUB.calls.get(0).body()).contains("\"productCode\":\"SHARED\"", "\"code\":\"ADVERT\"");
	}

	@Test
	void sameVersionWithItsFileIsLeftAlone() throws Exception {
		// A stored version equal to the offered 7, plus an existing file, means nothing should be
		// fetched.
		Files.writeString(serverFile("data", "ncc", "distributor", "ADVERT_version_test"), "7");
		Files.writeString(serverFile("data", "ncc", "distributor", "CGM_FILE_ADVERT_test.db3"), "DB3-v7-local");

		distributorService.checkDistributorVersion(NccServiceRequest.builder().path(DistributorUrl.DistributorRestVersions)
				.method(HttpMethod.POST).methodCentral(HttpMethod.POST).build(), "SHARED", "ADVERT", true);

		// Only the versions listing is called, and the local file keeps its own content.
		assertThat(HUB.calls).extracting(FakeServer.Call::path).containsExactly("/dist/distributor/rest/versions");
		assertThat(Files.readString(serverFile("data", "ncc", "distributor", "CGM_FILE_ADVERT_test.db3"))).isEqualTo("DB3-v7-local");
	}
}
