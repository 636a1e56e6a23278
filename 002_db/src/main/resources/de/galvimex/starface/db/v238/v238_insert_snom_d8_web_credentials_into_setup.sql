-- The web interface login that provisioning sets on Snom D8xx phones.
INSERT INTO setup (key, value) VALUES
    ('autoprov.snom.d8.web.username', 'admin'),
    ('autoprov.snom.d8.web.password', substr(md5(random()::text), 1, 12));
