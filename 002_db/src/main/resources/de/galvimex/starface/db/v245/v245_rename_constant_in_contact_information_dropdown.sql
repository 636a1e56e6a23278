-- The contact information fields are named by the constants of their datadefault rows.
UPDATE datadefault SET name = 'PHONENUMBER_2' WHERE name = 'PHONENUMBER2';
