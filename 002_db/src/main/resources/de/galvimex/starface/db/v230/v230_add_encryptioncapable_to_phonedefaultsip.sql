-- 'true' for phone types that can encrypt calls; the phone type definitions set it.
ALTER TABLE phonedefaultsip ADD COLUMN encryptioncapable varchar NOT NULL DEFAULT 'false';
