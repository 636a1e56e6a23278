ALTER TABLE specialratenumber ADD COLUMN emergency boolean NOT NULL DEFAULT false;
