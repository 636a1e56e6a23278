-- An OAuth 2 client of the PBX at an authorization server.
CREATE TABLE oauthconfig (
    id serial PRIMARY KEY,
    name varchar NOT NULL UNIQUE,
    clientid varchar,
    clientsecret varchar,
    authorizationurl varchar,
    tokenurl varchar,
    scope varchar
);
