package cz.jalmenex.ncc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Start modulu; databáze AIS se otevírají až podle lookup databáze serveru, vlastní DataSource modul nemá.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@EnableScheduling
public class NccApplication {

    /**
     * DataSourceAutoConfiguration is excluded, so startup needs no datasource settings.
     */
    public static void main(String[] args) {
        SpringApplication.run(NccApplication.class, args);
    }
}
