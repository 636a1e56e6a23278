ALTER TABLE telephone ADD COLUMN description varchar;
ALTER TABLE telephonenumber2telephone ADD COLUMN id serial PRIMARY KEY;
ALTER TABLE telephonenumber2telephone ADD COLUMN groupaccountid integer NOT NULL DEFAULT 0;
