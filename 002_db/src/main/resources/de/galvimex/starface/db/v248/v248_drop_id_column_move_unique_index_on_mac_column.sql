-- A MAC address authorizes a phone once: duplicates go, then the MAC is the key.
DELETE FROM autoprovauthmacs a USING autoprovauthmacs b WHERE upper(a.mac) = upper(b.mac) AND a.id > b.id;
ALTER TABLE autoprovauthmacs DROP COLUMN id;
CREATE UNIQUE INDEX autoprovauthmacs_mac_idx ON autoprovauthmacs (mac);
