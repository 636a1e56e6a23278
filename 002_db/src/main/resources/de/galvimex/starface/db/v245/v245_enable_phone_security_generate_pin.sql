-- Phones ask for a PIN: each phone gets one of 4 digits.
INSERT INTO setup (key, value) VALUES ('phone.security.enabled', 'true');
ALTER TABLE phoneconfig ADD COLUMN pin varchar;
UPDATE phoneconfig SET pin = lpad(floor(random() * 10000)::int::text, 4, '0');
