-- The tokens that an OAuth configuration obtained.
CREATE TABLE oauthtoken (
    id serial PRIMARY KEY,
    oauthconfigid integer NOT NULL REFERENCES oauthconfig (id) ON DELETE CASCADE,
    accesstoken varchar,
    refreshtoken varchar,
    expires timestamp
);
