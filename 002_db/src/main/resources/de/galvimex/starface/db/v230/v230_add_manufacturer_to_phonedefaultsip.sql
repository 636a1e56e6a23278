-- The manufacturer in capitals, e.g. SNOM, taken from the first word of the type name.
ALTER TABLE phonedefaultsip ADD COLUMN manufacturer varchar;
UPDATE phonedefaultsip SET manufacturer = upper(split_part(name, ' ', 1));
