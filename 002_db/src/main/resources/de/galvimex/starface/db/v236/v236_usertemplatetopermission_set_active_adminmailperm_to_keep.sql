-- Applying a user template keeps the admin mail permission of the user as it is.
UPDATE usertemplatetopermission SET active = 'keep' WHERE permission = 'adminmailperm';
