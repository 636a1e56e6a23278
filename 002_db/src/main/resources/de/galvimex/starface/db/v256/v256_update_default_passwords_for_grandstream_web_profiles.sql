-- Factory passwords give way to generated ones; passwords that the admin set stay.
UPDATE setup SET value = substr(md5(random()::text), 1, 12)
WHERE (key = 'autoprov.grandstream.web.admin.password' AND value = 'admin')
   OR (key = 'autoprov.grandstream.web.user.password' AND value = '123');
