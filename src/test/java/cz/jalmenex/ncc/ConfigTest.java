package cz.jalmenex.ncc;

import static org.assertj.core.api.Assertions.assertThat;

import cz.jalmenex.ncc.config.Config;
import cz.jalmenex.ncc.util.CheckFileSum;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the section and key lookup of Config, and pins the checksum helper to a fixed input.
 */
class ConfigTest {

	@Test
	void valueOrEmptyWhenFileSectionOrKeyIsMissing(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("distributor.config");
		// The file does not exist yet, giving an empty result.
		assertThat(Config.getConfigVariable(file, "adel", "enableTest")).isEmpty();

		// The same key under [other] must not leak into [adel], and spaces around key and value
		// are trimmed.
		Files.writeString(file, "; comment\n[other]\nenableTest=0\n[adel]\nmode = x\n enableTest = 1 \n");
		assertThat(Config.getConfigVariable(file, "adel", "enableTest")).isEqualTo("1");
		// An unknown section and an unknown key both give empty rather than an error.
		assertThat(Config.getConfigVariable(file, "add", "enableTest")).isEmpty();
		assertThat(Config.getConfigVariable(file, "adel", "needClientAuth")).isEmpty();
	}

	@Test
	void checksumIsHexMd5() {
		// Pins the helper's lowercase hex output for a fixed three-byte input.
		assertThat(CheckFileSum.generateChecksum("abc".getBytes(StandardCharsets.UTF_8))).isEqualTo("900150983cd24fb0d6963f7d28e17f72");
	}
}
