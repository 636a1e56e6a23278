UPDATE usertemplatetopermission SET active = 'true'
WHERE permission = 'displaynumber' AND usertemplateid IN (SELECT id FROM usertemplate WHERE name = 'default');
