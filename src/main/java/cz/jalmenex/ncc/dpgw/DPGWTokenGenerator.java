/*
 * Builds a signed text token from a key/value map and returns it in an HTTP 200 response. The map
 * gets a version entry, is flattened into newline-joined "key=value" lines, encoded as UTF-8 and
 * signed with RSASSA-PSS using a PEM private key read from a file beside the code location. The
 * token is the Base64 of the data, a hyphen, then the Base64 of the signature. A failure inside
 * the signing block fills the response's error field instead.
 */
package cz.jalmenex.ncc.dpgw;

import cz.jalmenex.ncc.dpgw.dto.DPGWTokenResponse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class DPGWTokenGenerator {

	public ResponseEntity<DPGWTokenResponse> createTokenAsResponse(final Map<String, String> tokenSource) {

		return new ResponseEntity<>(createToken(tokenSource), HttpStatus.OK);
	}

	private DPGWTokenResponse createToken(final Map<String, String> tokenSource) {

		final DPGWTokenResponse tokenResponse = new DPGWTokenResponse();

		// This adds the version entry to the caller's own map, so the entry stays there after the
		// call. A map that rejects put throws here, before the try, so that exception reaches the
		// caller.
		tokenSource.put("ver", "2");

		final List<String> tokenSourceList = new ArrayList<>();

		// Lines follow the map's iteration order, and the signature covers these exact bytes, so a
		// verifier must rebuild the same order. For example, {a=1, ver=2} in that order gives
		// "a=1\nver=2".
		tokenSource.forEach((k, v) -> tokenSourceList.add(String.format("%s=%s", k, v)));

		final String tokenData = String.join("\n", tokenSourceList);

		final byte[] token = tokenData.getBytes(StandardCharsets.UTF_8);

		try {

			// The key file is looked up in the directory the class was loaded from, or beside the
			// archive it was loaded from.
			final File codeSource = new File(this.getClass().getProtectionDomain()
					.getCodeSource()
					.getLocation()
					.toURI());
			final String resourcePath = (codeSource.isFile() ? codeSource.getParentFile() : codeSource).getPath();

			PrivateKey privateKey = readPrivateKey(Paths.get(resourcePath, "dpgw.spk").toFile());

			Signature signature = Signature.getInstance("RSASSA-PSS");
			// Uses a SHA-512 digest, MGF1 over SHA-512, a 64-byte salt and trailer field 1, and a
			// verifier needs the same parameters.
			signature.setParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, PSSParameterSpec.TRAILER_FIELD_BC));
			signature.initSign(privateKey);
			signature.update(token);

			final byte[] sign = signature.sign();

			final String tokenB64 = Base64.getEncoder().encodeToString(token);
			final String signB64 = Base64.getEncoder().encodeToString(sign);

			// The hyphen splits the two parts unambiguously because the standard Base64 alphabet
			// has no '-'.
			tokenResponse.setToken(tokenB64 + '-' + signB64);

		} catch (final Exception e) {
			e.printStackTrace();
			// A missing key file, a bad key or a signing error leaves token unset and puts the
			// message, which may be null, in error; the status stays OK.
			tokenResponse.setError(e.getMessage());
		}

		return tokenResponse;
	}

	private PrivateKey readPrivateKey(final File file) throws IOException {
		try (FileReader keyReader = new FileReader(file)) {
			PEMParser pemParser = new PEMParser(keyReader);
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			// The parsed PEM object must be convertible to PKCS#8 key info, or getInstance throws.
			PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(pemParser.readObject());
			return converter.getPrivateKey(privateKeyInfo);
		}
	}
}
