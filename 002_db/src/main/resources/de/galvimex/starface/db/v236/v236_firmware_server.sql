-- The firmware server offers a firmware folder per phone type, below its base URL.
CREATE TABLE firmwareserver (
    phonedefaultsipid integer PRIMARY KEY REFERENCES phonedefaultsip (id) ON DELETE CASCADE,
    path varchar NOT NULL
);
INSERT INTO firmwareserver (phonedefaultsipid, path)
SELECT id, concat_ws('/', lower(manufacturer), id) FROM phonedefaultsip;
INSERT INTO setup (key, value) VALUES ('firmwareserver.url', '/firmware');
