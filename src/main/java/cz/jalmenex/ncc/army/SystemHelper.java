package cz.jalmenex.ncc.army;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemHelper {

    /**
     * Kořen serveru: složka nad složkou modulu.
     */
    public static Path getRootPath(String warPath) {
        // Normalizing first makes "/srv/ncc/bin/." give "/srv/ncc" rather than "/srv/ncc/bin". A
        // relative path is resolved against the working directory.
        return Paths.get(warPath).toAbsolutePath().normalize().getParent();
    }
}
