-- The phone PIN becomes a person data field (datadefault 58): each user gets one. Phones with a
-- missing or broken PIN get a new one.
INSERT INTO datadefault (id, name, block, accounttypeid) VALUES (58, 'PHONE_PIN', 0, 1) ON CONFLICT (id) DO NOTHING;
INSERT INTO persondata (personid, value, datadefaultid, grouping)
SELECT p.id, lpad(floor(random() * 10000)::int::text, 4, '0'), 58, 0
FROM person p JOIN account a ON a.id = p.accountid
WHERE a.accounttypeid = 1 AND NOT EXISTS (SELECT 1 FROM persondata pd WHERE pd.personid = p.id AND pd.datadefaultid = 58);
UPDATE phoneconfig SET pin = lpad(floor(random() * 10000)::int::text, 4, '0') WHERE pin IS NULL OR pin !~ '^[0-9]{4}$';
