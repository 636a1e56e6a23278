-- Built-in configurations come with the PBX and cannot be deleted.
ALTER TABLE oauthconfig ADD COLUMN builtin boolean NOT NULL DEFAULT false;
ALTER TABLE oauthtoken ADD COLUMN accountid integer;
