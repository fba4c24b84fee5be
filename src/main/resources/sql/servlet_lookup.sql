-- Lookup database of the server: one row per AIS database that it serves.
-- ais_info: <ais><url>JDBC URL of the AIS database</url><type>AIS kind</type></ais>
CREATE TABLE IF NOT EXISTS servlet_lookup (
    name     varchar(255) PRIMARY KEY,
    ais_info text NOT NULL
);
