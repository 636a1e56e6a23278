-- The primary number of an account moves to primaryinternalnumberid; the external one gets its
-- own column. Dropping the old column marks the step as done.
ALTER TABLE account ADD COLUMN primaryinternalnumberid integer;
ALTER TABLE account ADD COLUMN primaryexternalnumberid integer;
UPDATE account SET primaryinternalnumberid = primarytelephonenumberid;
ALTER TABLE account DROP COLUMN primarytelephonenumberid;
