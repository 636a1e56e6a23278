-- An OAuth configuration can serve as identity provider, with which users log in.
ALTER TABLE oauthconfig ADD COLUMN identityprovider boolean NOT NULL DEFAULT false;
ALTER TABLE account ADD COLUMN identityproviderid integer REFERENCES oauthconfig (id) ON DELETE SET NULL;
