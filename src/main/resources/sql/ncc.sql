-- Schema ncc in each AIS database: the tokens that the scheduler re-validates.
CREATE SCHEMA IF NOT EXISTS ncc;

CREATE TABLE IF NOT EXISTS ncc.token (
    tenant  varchar(255) PRIMARY KEY,
    token   bytea NOT NULL,
    request bytea NOT NULL
);
