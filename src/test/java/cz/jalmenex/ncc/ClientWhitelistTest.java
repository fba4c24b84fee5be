/*
 * Tests client-certificate checking end to end through MockMvc. With client auth on, a request to
 * /customer-data is forwarded to the fake hub only when the certificate CN appears in
 * data/client-whitelist.txt. Certificates are self-signed on the fly, and hub calls are counted to
 * prove that refused requests never leave the module. One case drives the validator directly to
 * check where it looks for the whitelist.
 */
package cz.jalmenex.ncc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cz.jalmenex.ncc.army.container.RequestWrapper;
import cz.jalmenex.ncc.army.security.RequestSecurityValidator;
import cz.jalmenex.ncc.army.security.RequestSecurityValidatorConfiguration;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** needClientAuth=1: the caller's certificate CN against data/client-whitelist.txt. */
class ClientWhitelistTest extends NccTestBase {

	@BeforeEach
	void clientAuthOn() throws Exception {
		// Each test starts with client auth on and a canned hub reply for /hub/customer-data
		// carrying SAP id 100.
		coreConfig("needClientAuth=1");
		HUB.answer("/hub/customer-data", 200, "{\"corporateAccountSapId\":\"100\"}");
	}

	private static MockHttpServletRequestBuilder customerData(String clientCn) throws Exception {
		MockHttpServletRequestBuilder request = get("/customer-data?corporateAccountSapId=100").header("X-CGM-INVOKE", "-1");
		if (clientCn != null) {
			// A fresh RSA key pair per call signs a certificate whose subject is also its issuer,
			// valid for one minute from now.
			KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			X500Name subject = new X500Name("CN=" + clientCn + ",O=Clinic");
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
					new Date(), new Date(System.currentTimeMillis() + 60_000), subject, keys.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
			// Uses the same attribute a servlet container sets for TLS client certificates, so
			// RequestWrapper finds it; with a null CN nothing is set, as for a client without a
			// certificate.
			request.requestAttr("javax.servlet.request.X509Certificate", new X509Certificate[]{cert});
		}
		return request;
	}

	@Test
	void listedClientPassesAndOthersAreRefused() throws Exception {
		// Only clinic-a is listed.
		Files.writeString(serverFile("data", "client-whitelist.txt"), "clinic-a\n");

		mvc.perform(customerData("clinic-a")).andExpect(status().isOk()).andExpect(jsonPath("$.corporateAccountSapId").value("100"));
		// Exactly one forwarded call shows that the allowed request reached the hub.
		assertThat(HUB.calls).hasSize(1);

		// A CN not on the list is refused with status 500 and a message naming that CN.
		mvc.perform(customerData("clinic-b"))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.errors[0].message").value(
						"Pro klienta se jménem clinic-b byl odepřen přístup. Přidejte ho prosím do seznamu povolených klientů."));
		// Without a certificate the name in the message is blank and a different reason is given.
		mvc.perform(customerData(null))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.errors[0].message").value(
						"Pro klienta se jménem byl odepřen přístup. Příchozí požadavek nebyl opatřen klientským certifikátem."));
		// Still one call, so neither refused request was forwarded.
		assertThat(HUB.calls).hasSize(1);
	}

	@Test
	void whitelistIsReadFromTheConfiguredServerFolder(@TempDir Path server) throws Exception {
		Files.createDirectories(server.resolve("data"));
		Files.writeString(server.resolve("data/client-whitelist.txt"), "clinic-a\n");
		// The lambda acts as the war path resolver and points at server/bin, so the whitelist is
		// looked for in server/data, under the parent of bin.
		RequestSecurityValidator validator = new RequestSecurityValidator(
				new RequestSecurityValidatorConfiguration(() -> server.resolve("bin").toString()));
		// A request without a certificate is refused here, which shows the whitelist under the
		// temp server was found; without a whitelist every client passes, as the last test shows.
		assertThat(validator.validateRequest(new RequestWrapper(new MockHttpServletRequest())).isValidationResult()).isFalse();
	}

	@Test
	void withoutWhitelistEveryClientPasses() throws Exception {
		// No whitelist file is written, so both a certificate-less request and an unlisted CN pass
		// and reach the hub.
		mvc.perform(customerData(null)).andExpect(status().isOk());
		mvc.perform(customerData("clinic-b")).andExpect(status().isOk());
		assertThat(HUB.calls).hasSize(2);
	}
}
