package cz.jalmenex.ncc.army;

import org.springframework.boot.system.ApplicationHome;

/**
 * Složka, ve které leží archiv modulu (nebo jeho složka tříd).
 */
public class WarPathResolver implements IWarPathResolver {

    @Override
    public String ResolveWarPath() {
        // Depends on where the classes are loaded from, not on the working directory that
        // Utils.getServerPath uses.
        return new ApplicationHome(WarPathResolver.class).getDir().getAbsolutePath();
    }
}
