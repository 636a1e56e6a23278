-- The factory password of the Snom DECT web admin gives way to a generated one, which the web
-- credential window shows to the admin.
UPDATE setup SET value = substr(md5(random()::text), 1, 12)
WHERE key = 'autoprov.snom.dect.web.admin.password' AND value = 'admin';
INSERT INTO setup (key, value) VALUES ('autoprov.snom.dect.web.credentials.dialog', 'true');
