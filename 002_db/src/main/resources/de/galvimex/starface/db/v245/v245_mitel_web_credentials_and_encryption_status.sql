INSERT INTO setup (key, value) VALUES
    ('autoprov.mitel.web.username', 'admin'),
    ('autoprov.mitel.web.password', substr(md5(random()::text), 1, 12)),
    ('autoprov.mitel.encryption', 'false');
