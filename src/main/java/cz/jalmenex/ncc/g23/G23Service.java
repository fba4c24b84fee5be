/*
 * Reports storage use for each database the server lists. It reads a name-to-descriptor map
 * through ServletLookup, which is initialised before reading and destroyed afterwards. For each
 * entry it queries the PostgreSQL catalog for per-schema byte totals and keeps only the listed
 * schemas, sorted by name. It also measures the data/erepository/<name> directory both by bytes
 * and by file count. A failure for one database is logged and that database is skipped, while a
 * SQLException from the lookup or a null map yields null.
 */
package cz.jalmenex.ncc.g23;

import cz.jalmenex.ncc.core.AisInfoWrapper;
import cz.jalmenex.ncc.core.ServletLookup;
import cz.jalmenex.ncc.g23.dto.G23DatabaseInfo;
import cz.jalmenex.ncc.g23.dto.G23ErepositoryInfo;
import cz.jalmenex.ncc.g23.dto.G23Schema;
import cz.jalmenex.ncc.g23.mapper.G23SchemaMapper;
import cz.jalmenex.ncc.util.Utils;

import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.object.SqlQuery;
import org.springframework.stereotype.Service;

@Service
public class G23Service {

	/**
	 * The Logger used in this class
	 */
	private final static Logger logger = LoggerFactory.getLogger(G23Service.class);

	private final List<String> relevantSchemas = Arrays.asList("clickbox", "eneschopenka", "erepository", "integration", "ncc");
	/**
	 * Sums pg_relation_size over every relation in pg_class per namespace, giving one row per
	 * schema with its name and size in bytes.
	 */
	private final String sqlSchemaInfo = "SELECT schema_name as name, sum(table_size) as size FROM (SELECT pg_catalog.pg_namespace.nspname as schema_name, pg_relation_size(pg_catalog.pg_class.oid) as table_size, sum(pg_relation_size(pg_catalog.pg_class.oid)) over () as database_size FROM pg_catalog.pg_class JOIN pg_catalog.pg_namespace ON relnamespace = pg_catalog.pg_namespace.oid) t GROUP BY schema_name, database_size";

	/**
	 * The status is OK even when the body is null.
	 */
	public ResponseEntity<List<G23DatabaseInfo>> getDatabaseSizeInfoResponse() {

		return new ResponseEntity<>(getDatabaseSizeInfo(), HttpStatus.OK);

	}

	public List<G23DatabaseInfo> getDatabaseSizeInfo() {

		// A new lookup is created on every call, so no lookup state is shared between requests.
		final ServletLookup servletLookup = new ServletLookup();
		final Map<String, String> databases;

		try {

			servletLookup.init();
			databases = servletLookup.readDatabases();
			// The lookup is released before the per-database work starts, or in the catch below if
			// reading throws.
			servletLookup.destroy();

			if (Objects.isNull(databases)) {
				return null;
			}

			final List<G23DatabaseInfo> databaseSizeInfo = new ArrayList<>();

			// Each database is handled inside its own try, so one bad entry is logged and left out
			// without stopping the others.
			databases.forEach((key, value) -> {
				try {
					final AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
					final DataSource dataSource = Utils.getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());

					// String.valueOf turns a null name into "null", so such rows are dropped here
					// instead of breaking the sort below.
					final List<G23Schema> schemas = this.getDatabaseInfo(dataSource)
							.stream()
							.filter(s -> this.relevantSchemas.contains(String.valueOf(s.getName())))
							.collect(Collectors.toList());

					final G23ErepositoryInfo erepositoryInfo = new G23ErepositoryInfo();
					// The directory is walked twice, once for total bytes and once for file count.
					// Two files of 10 and 30 bytes give size 40 and files 2, and a missing
					// directory gives 0 for both.
					erepositoryInfo.setSize(getSize(Paths.get(Utils.getServerPath(), "data", "erepository", key).toFile(), true));
					erepositoryInfo.setFiles(getSize(Paths.get(Utils.getServerPath(), "data", "erepository", key).toFile(), false));

					schemas.sort(Comparator.comparing(G23Schema::getName));

					final G23DatabaseInfo databaseInfo = new G23DatabaseInfo();
					databaseInfo.setAis(aisInfoWrapper.getAisType());
					databaseInfo.setUrl(aisInfoWrapper.getAisUrl());
					databaseInfo.setDatabase(key);
					databaseInfo.setErepository(erepositoryInfo);
					databaseInfo.setSchemas(schemas);

					databaseSizeInfo.add(databaseInfo);

				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			});

			// An empty list means every entry failed or none existed, while null means the lookup
			// itself failed.
			return databaseSizeInfo;

		} catch (final SQLException e) {

			logger.error(e.getMessage());
			servletLookup.destroy();
		}

		return null;
	}

	private List<G23Schema> getDatabaseInfo(final DataSource dataSource) {

		// This anonymous subclass only supplies the row mapper and ignores the parameter
		// arguments, so execute() runs the fixed SQL unchanged.
		SqlQuery<G23Schema> query = new SqlQuery<G23Schema>(dataSource, this.sqlSchemaInfo) {
			protected RowMapper<G23Schema> newRowMapper(Object[] objects, Map<?, ?> map) {
				return new G23SchemaMapper();
			}
		};

		return query.execute();
	}

	/**
	 * Recursively walks the tree. With isDirSize true it sums file lengths; with isDirSize false
	 * it counts each non-directory entry as one.
	 */
	private long getSize(final File file, final boolean isDirSize) {

		long size = 0L;

		if (!file.exists()) {
			return size;
		}

		if (file.isDirectory()) {
			final File[] list = file.listFiles();

			// listFiles returns null on an I/O error, and that directory then counts as empty.
			if (Objects.nonNull(list)) {

				for (File child : list) {
					size += getSize(child, isDirSize);
				}
			}

		} else {
			if (isDirSize) {
				size = file.length();
			} else {
				size = 1L;
			}
		}

		return size;
	}

}
