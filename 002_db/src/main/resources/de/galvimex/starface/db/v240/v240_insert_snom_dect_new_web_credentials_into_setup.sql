-- The old login becomes the admin login; Snom DECT bases get a user login beside it.
UPDATE setup SET key = 'autoprov.snom.dect.web.admin.username' WHERE key = 'autoprov.snom.dect.web.username';
UPDATE setup SET key = 'autoprov.snom.dect.web.admin.password' WHERE key = 'autoprov.snom.dect.web.password';
INSERT INTO setup (key, value) VALUES
    ('autoprov.snom.dect.web.user.username', 'user'),
    ('autoprov.snom.dect.web.user.password', substr(md5(random()::text), 1, 12));
