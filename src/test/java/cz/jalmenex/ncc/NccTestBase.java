package cz.jalmenex.ncc;

import cz.jalmenex.ncc.util.Utils;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.MockMvcBuilderCustomizer;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/**
 * The module as it starts, in the server folder target/server (Surefire runs in its bin/), with the fake servers
 * as the test hub and test distributor, and the machine's PostgreSQL as AIS and lookup database.
 */
@SpringBootTest(classes = {NccApplication.class, NccTestBase.TestSetup.class})
@AutoConfigureMockMvc
public abstract class NccTestBase {
	// Needs a local PostgreSQL with a database "test" that user postgres can open without a
	// password.
	public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
	public static final FakeServer HUB;

	static {
		// Static, so the one server lives as long as the JVM and serves every test class sharing
		// the cached Spring context.
		try {
			HUB = new FakeServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Set before the Spring context starts, so the properties resolve to this server's port.
		System.setProperty("ncc.hubTestUrl", HUB.url("/hub"));
		System.setProperty("ncc.distributorTestUrl", HUB.url("/dist"));
	}

	@TestConfiguration
	static class TestSetup {
		/** As under the servlet container, where the DispatcherServlet serves "/" and the servlet path is the whole path. */
		@Bean
		MockMvcBuilderCustomizer servletPathAsInContainer() {
			return builder -> builder.defaultRequest(get("/").with(request -> {
				// MockMvc leaves the servlet path empty; code that reads it would otherwise see
				// nothing instead of the request path.
				request.setServletPath(request.getRequestURI());
				return request;
			}));
		}

		/** The scheduler's own timer stays off; tests call Scheduler.runScheduler themselves. */
		@Bean
		TaskScheduler taskScheduler() {
			return new ThreadPoolTaskScheduler() {
				@Override
				public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Date startTime, long delay) {
					// Returning null schedules nothing, so the scheduler only runs when a test
					// calls it.
					return null;
				}
			};
		}
	}

	protected final JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(DB_URL));

	@Autowired
	protected MockMvc mvc;

	@BeforeEach
	void cleanServer() throws IOException {
		HUB.reset();
		// Leftover data from an earlier test would change what the module finds on disk.
		FileSystemUtils.deleteRecursively(Paths.get(Utils.getServerPath(), "data"));
		// An empty [add] section drops any settings written by the previous test.
		coreConfig("");
	}

	protected static Path serverFile(String... names) throws IOException {
		Path file = Paths.get(Utils.getServerPath(), names);
		// Creates the parent folders so a write into a new folder does not fail.
		Files.createDirectories(file.getParent());
		return file;
	}

	/** Writes conf/core.config with the given lines under its [add] section. */
	protected static void coreConfig(String... addLines) throws IOException {
		Files.writeString(serverFile("conf", "core.config"), "[add]\n" + String.join("\n", addLines) + "\n");
	}

	/** A fresh schema ncc and lookup table from the shipped DDL. */
	protected void resetDatabase() throws IOException {
		// CASCADE also drops the tables inside the schema, so the DDL below can recreate them.
		db.execute("DROP SCHEMA IF EXISTS ncc CASCADE");
		db.execute("DROP TABLE IF EXISTS servlet_lookup");
		for (String ddl : new String[]{"sql/ncc.sql", "sql/servlet_lookup.sql"}) {
			db.execute(new String(new ClassPathResource(ddl).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
