/*
 * Spring-scheduled background job with two tasks. On the first run, and on every twelfth run after
 * it, it refreshes stored tokens: for each configured database that has the NCC schema, it resends
 * each token's saved request through TokenService. Every run then asks the distributor, through
 * DistributorService, whether a newer SHARED/ADVERT file exists, for production and optionally for
 * test, and retries only the parts that failed. The run counter and the one-time random delay are
 * static, so they carry over between runs.
 */
package cz.jalmenex.ncc.scheduler;

import com.google.gson.Gson;

import cz.jalmenex.ncc.config.Config;
import cz.jalmenex.ncc.core.AisInfoWrapper;
import cz.jalmenex.ncc.core.ServletLookup;
import cz.jalmenex.ncc.rest.DistributorUrl;
import cz.jalmenex.ncc.service.DistributorService;
import cz.jalmenex.ncc.service.TokenService;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;
import cz.jalmenex.ncc.token.RepositoryBase;
import cz.jalmenex.ncc.token.dto.TokenDto;
import cz.jalmenex.ncc.token.exchange.TokenRequest;
import cz.jalmenex.ncc.util.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class Scheduler {
    private static final long FIXED_RATE_2H = 2 * 60 * 60 * 1000L; // 2 hodiny
    private static final long INIT_DELAY = 30 * 1000L; // 30 sekund
    /**
     * Random start-up delay for the first production download, from 1 to 7200 seconds, held in
     * milliseconds; for example, nextInt returning 899 gives 900 s, or 900000 ms. It drops to zero
     * only after the full sleep completes.
     */
    private static long initRandomSkip = (new Random().nextInt(2 * 60 * 60) + 1) * 1000L; // 2 hodiny
    /**
     * Run counter that cycles through 1..12; token refresh happens only when it is 1, which at the
     * two-hour spacing is roughly once a day.
     */
    private static int runToken = 0;
    private static final Logger logger = LoggerFactory.getLogger(Scheduler.class);

    @Autowired TokenService tokenService;

    @Autowired DistributorService distributorService;

    /**
     * fixedDelay counts from the end of the previous run, so the real spacing is two hours plus
     * the run's own duration; the first run starts 30 seconds after startup.
     */
    @Scheduled(fixedDelay = FIXED_RATE_2H, initialDelay = INIT_DELAY)
    public void runScheduler() {
        boolean enableTest = false;
        Path distributorConfig = Paths.get(Utils.getServerPath(), "data","ncc", "distributor", "distributor.config");
        if (Files.exists(distributorConfig)) {
            // Test downloads are enabled only when the config file exists and its adel/enableTest
            // value is exactly "1"; otherwise only production is checked.
            enableTest = Config.getConfigVariable(distributorConfig, "adel", "enableTest").equals("1");
        }
        // For example: 0 becomes 1 on the first run (tokens refreshed), 1..11 step up to 2..12,
        // and 12 wraps back to 1, so tokens run again on the 13th run.
        runToken = runToken < 12 ? runToken + 1 : 1;
        if (runToken == 1) {
            logger.info("+Token scheduler started");
            try {
                runToken();
            }
            catch (Exception e) {
                // A token failure is only logged, so the distributor check below still runs.
                logger.error("tokenError:" + e.getMessage());
            }
            logger.info("+Token scheduler finished");
        }
        logger.info("+Distributor scheduler started");
        try {
            // An exception escaping here, including the RuntimeException from an interrupted
            // start-up sleep, is logged and the run ends normally.
            runDistributor(enableTest);
        }
        catch (Exception e) {
            logger.error("distributorError:" + e.getMessage());
        }
        logger.info("-Distributor scheduler finished");
    }

    private void runToken() {
        ServletLookup servletLookup = new ServletLookup();
        try {
            servletLookup.init();
            Map<String, String> databases = servletLookup.readDatabases();
            // The lookup is closed as soon as the database list is read, before any database work;
            // the SQLException path below closes it as well.
            servletLookup.destroy();
            if (Objects.nonNull(databases)) {
                databases.forEach((key, value) -> {
                    try {
                        AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                        // Each map value describes one database; the wrapper supplies the
                        // connection URL and type used to build its DataSource.
                        DataSource dataSource = Utils.getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                        RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                        // Only databases where the schema check returns 1 are queried for tokens.
                        if (repositoryBase.checkIfNccSchemaExists() == 1) {
                            List<TokenDto> tokens = repositoryBase.getTokenAll();
                            if (!tokens.isEmpty()) {
                                tokens.forEach(tokenDto -> {
                                    HttpHeaders httpHeaders = new HttpHeaders();
                                    httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
                                    httpHeaders.setAcceptCharset(Collections.singletonList(StandardCharsets.UTF_8));
                                    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
                                    // The stored request bytes are decoded with the platform
                                    // default charset and parsed as a JSON TokenRequest; the
                                    // refresh flag is cleared before resending.
                                    TokenRequest tokenRequest = new Gson().fromJson(new String(tokenDto.getRequest()), TokenRequest.class);
                                    tokenRequest.setRefresh(false);
                                    // A null servlet request is passed through.
                                    tokenService.callGetToken(tokenRequest, httpHeaders, null);
                                });
                            }
                        }
                    }
                    catch (IOException | SAXException | ParserConfigurationException | SQLException e) {
                        logger.error("runToken: " + e.getMessage());
                    }
                });
            }
        }
        catch (SQLException e) {
            logger.error("runToken: " + e.getMessage());
            servletLookup.destroy();
        }
    }

    private void runDistributor(boolean enableTest) {
        // The delay applies only when test is disabled. Because the value is reset only after a
        // completed sleep, runs with test enabled leave it pending for a later production-only
        // run.
        if (!enableTest && initRandomSkip > 0) {
            try {
                logger.info(String.format("Distributor - stažení odloženo... (%s sek.)", initRandomSkip/1000));
                Thread.sleep(initRandomSkip);
                initRandomSkip = 0;
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored before rethrowing. initRandomSkip is not reset
                // here, so the next production-only run waits again.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        // The returned string lists the failed parts ("T" for test, "P" for production); an empty
        // string means everything succeeded.
        String res = checkProductCodeAndVersion("SHARED", "ADVERT", "", enableTest);
        if (!res.isEmpty()) {
            // Up to three retries, each after 5 s, and each passes the previous result so only the
            // failed parts are repeated. For example, "TP" retries both; if test then succeeds,
            // the result becomes "P" and later retries check production only.
            for (int i = 0; i < 3; i++) {
                if (!res.isEmpty()) {
                    try {
                        Thread.sleep(5000L);
                        logger.info("Distributor - opakovaný pokus o připojení...");
                        res = checkProductCodeAndVersion("SHARED", "ADVERT", res, enableTest);
                    }
                    catch (InterruptedException e) {
                        logger.error("Interrupted", e);
                        Thread.currentThread().interrupt();
                        // An interrupt ends the retries at once.
                        return;
                    }
                }
            }
        }
    }

    /**
     * An empty status checks both parts (test only when enabled); otherwise only the parts whose
     * letters appear in it are checked. A test failure yields "T" without being logged, and a
     * production failure is logged and appends "P", so both failing gives "TP".
     */
    private String checkProductCodeAndVersion(String productCode, String code, String status, boolean enableTest) {
        String result = "";
        if (enableTest) {   // stahování testovacích verzí
            try {
                if (status.isEmpty() || status.contains("T")) {
                    logger.info(String.format("Distributor - kontrola nové verze %s_%s_TEST...", productCode, code));
                    checkDistributorVersion(productCode, code, true);
                }
            }
            catch (Exception ignored) {
                result = "T";
            }
        }
        try {
            if (status.isEmpty() || status.contains("P")) {
                logger.info(String.format("Distributor - kontrola nové verze %s_%s...", productCode, code));
                checkDistributorVersion(productCode, code, false);
            }
        }
        catch (Exception e) {
            logger.error(String.format("Distributor - nelze stáhnout novou verzi %s_%s - %s", productCode, code, e.getMessage()));
            result += "P";
        }
        return result;
    }

    /**
     * Queries the versions path with POST on both the direct and the central route; no query
     * string is attached.
     */
    private void checkDistributorVersion(String productCode, String code, boolean isTest) {
        NccServiceRequest nccServiceRequest = NccServiceRequest.builder()
                .path(DistributorUrl.DistributorRestVersions)
                .method(HttpMethod.POST)
                .methodCentral(HttpMethod.POST)
                .build();
        distributorService.checkDistributorVersion(nccServiceRequest, productCode, code, isTest);
    }
}
