INSERT INTO setup (key, value) VALUES
    ('autoprov.gigaset.p.web.username', 'admin'),
    ('autoprov.gigaset.p.web.password', substr(md5(random()::text), 1, 12));
