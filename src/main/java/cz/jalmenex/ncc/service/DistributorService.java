/*
 * Keeps a local copy of a distributor file up to date. It asks the distributor, through
 * NccService, for the versions of one resource code and picks a newer version that has no end of
 * validity. It downloads the file when that version differs from the recorded one or the local
 * file is missing, saves it with DistributorFileUtils, and records the version in a per-code text
 * file. Test and production copies use separate file names with a "_test" suffix, and the
 * X-CGM-INVOKE header it sets routes both calls to the test or production server.
 */
package cz.jalmenex.ncc.service;

import com.google.gson.Gson;

import cz.jalmenex.ncc.distributor.dto.DistributorVersion;
import cz.jalmenex.ncc.distributor.util.DistributorFileUtils;
import cz.jalmenex.ncc.rest.DistributorUrl;
import cz.jalmenex.ncc.service.exchange.NccServiceRequest;
import cz.jalmenex.ncc.util.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class DistributorService {
  private static final Logger logger = LoggerFactory.getLogger(DistributorService.class);

  @Autowired private NccService nccService;

  /**
   * The same HTTP method is used for the direct and the central route; pathCentral is the path
   * used when the call goes through the central server.
   */
  private NccServiceRequest createNccServiceRequest(HttpMethod httpMethod, String path, String query, String pathCentral) {
    return NccServiceRequest.builder()
        .path(path)
        .query(query)
        .method(httpMethod)
        .methodCentral(httpMethod)
        .pathCentral(pathCentral)
        .build();
  }

  public void checkDistributorVersion(NccServiceRequest nccServiceRequest, String productCode, String code, boolean isTest) {
    // For example, code ADVERT with isTest true reads and writes ADVERT_version_test.
    Path fileLastVersion = Paths.get(Utils.getServerPath(), "data", "ncc", "distributor", String.format("%s_version%s", code, isTest ? "_test" : ""));
    HttpHeaders headers = new HttpHeaders();
    // "-1" is negative, so NccService.isTestServer treats the call as test. This keeps
    // getActLocalVersion and the server routing in step with isTest.
    headers.add("X-CGM-INVOKE", isTest ? "-1" : "1");
    headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
    // This is "" when no version file exists, so any listed valid version counts as new.
    final String locVersion = getActLocalVersion(code, headers);
    String actVersion = locVersion;
    String body = createJSONRequestForVersion(productCode, code);
    // A null servlet request skips the whitelist check, and forceTest false leaves the test choice
    // to the header set above.
    ResponseEntity<String> response = nccService.callRestService(headers, body, null, nccServiceRequest, String.class, false);
    if (response.hasBody()) {
      DistributorVersion[] versionList = new Gson().fromJson(response.getBody(), DistributorVersion[].class);
      // If several entries qualify, the last one in response order wins; if none qualifies,
      // actVersion stays at the local version. For example, local "5" with an entry ADVERT/"6" and
      // no validTo gives "6".
      for (DistributorVersion distributorVersion : versionList) {
        if (distributorVersion.getCode().equalsIgnoreCase(code)
          && !locVersion.equals(distributorVersion.getVersion())
          && Objects.isNull(distributorVersion.getValidTo())
        ) {
          actVersion = distributorVersion.getVersion();
        }
      }
      Path targetPath = Paths.get(Utils.getServerPath(), "data", "ncc", "distributor");
      Path db3Path = Paths.get(targetPath.toString(), String.format("CGM_FILE_%s%s.db3", code, isTest ? "_test" : ""));
      // With local "5" and no newer entry but a missing db3 file, version "5" is downloaded again.
      if (!locVersion.equals(actVersion) || !Files.exists(db3Path)) { // je k dispozici nová verze nebo chybí soubor
        NccServiceRequest requestForVersion = createNccServiceRequest(HttpMethod.POST, DistributorUrl.DistributorRestVersion,
            String.format("code=%s&version=%s", code, actVersion), DistributorUrl.DistributorRestVersion);
        // The same headers object is reused, so the invoke header is kept while only the content
        // type changes.
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        ResponseEntity<Resource> resource = nccService.callRestService(headers, null, null, requestForVersion, Resource.class, false);
        if (resource.hasBody()) {
          // The version file is written only after a successful save. A failed download therefore
          // leaves the versions different, and the next run tries again.
          if (DistributorFileUtils.saveResponse(resource, code, isTest)) {
            try {
              // Written with the platform default charset and read back the same way by
              // getActLocalVersion.
              Files.write(fileLastVersion, actVersion.getBytes());
              logger.info(String.format("checkDistributorVersion - aktualizováno: %s %s", code, actVersion));
            } catch (IOException e) {
              logger.error("checkDistributorVersion - nelze uložit informaci o aktuální verzi - " + e.getMessage());
            }
          }
          else {
            logger.error("checkDistributorVersion - aktualizace na verzi {} se nezdařila", actVersion);
          }
        }
      }
    }
  }

  /**
   * Returns "" when the file is missing or unreadable. The test or production file is chosen from
   * the invoke header, not from a parameter.
   */
  public String getActLocalVersion(String code, HttpHeaders headers) {
    boolean isTest = nccService.isTestServer(headers, false);
    Path fileLastVersion = Paths.get(Utils.getServerPath(), "data", "ncc", "distributor", String.format("%s_version%s", code, isTest ? "_test" : ""));
    if (Files.exists(fileLastVersion)) {
      try {
        return new String(Files.readAllBytes(fileLastVersion));
      } catch (IOException e) { return ""; }
    }
    return "";
  }

  /**
   * Produces JSON with includePrivateResources false, the productCode, and a single resource entry
   * holding the code with diff and history false; HashMap leaves the key order unspecified.
   */
  private String createJSONRequestForVersion(String productCode, String code) {
    Map<String, Object> request = new HashMap<>();
    request.put("includePrivateResources", false);
    request.put("productCode", productCode);
    Map<String, Object> resource = new HashMap<>();
    resource.put("code", code);
    resource.put("diff", false);
    resource.put("history", false);
    List<Map<String, Object>> resources = new ArrayList<>();
    resources.add(resource);
    request.put("resources", resources);
    return new Gson().toJson(request);
  }
}
