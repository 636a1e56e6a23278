-- Places that recordings and backups are stored in, e.g. an SMB share.
CREATE TABLE storage_locations (
    id serial PRIMARY KEY,
    name varchar NOT NULL,
    type varchar NOT NULL,
    host varchar,
    path varchar,
    username varchar,
    password varchar
);
