/*
 * Writes a downloaded distributor file into the server data folder and reports success as a
 * boolean instead of throwing.
 */
package cz.jalmenex.ncc.distributor.util;

import cz.jalmenex.ncc.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;

public class DistributorFileUtils {
  private static final Logger logger = LoggerFactory.getLogger(DistributorFileUtils.class);

  /**
   * Uloží tělo odpovědi do data/ncc/distributor/CGM_FILE_code[_test].db3; true, když se zapsalo.
   */
  public static boolean saveResponse(ResponseEntity<Resource> response, String code, boolean isTest) {
    Path targetPath = Paths.get(Utils.getServerPath(), "data", "ncc", "distributor");
    try (InputStream inputStream = response.getBody().getInputStream()) {
      // Created on demand before copying, so the first download works on a server that has no such
      // folder yet.
      Files.createDirectories(targetPath);
      // REPLACE_EXISTING overwrites the previous download of the same code; e.g. code ADVERT with
      // isTest gives CGM_FILE_ADVERT_test.db3.
      Files.copy(inputStream, targetPath.resolve(String.format("CGM_FILE_%s%s.db3", code, isTest ? "_test" : "")),
          StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      // Any I/O failure, including opening the body stream, is logged and turned into false.
      logger.error("saveResponse - " + e.getMessage());
      return false;
    }
  }
}
