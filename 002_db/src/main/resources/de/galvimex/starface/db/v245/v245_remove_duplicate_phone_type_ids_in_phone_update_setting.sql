-- Of the rows of one phone type, the newest stays.
DELETE FROM phoneupdatesetting a USING phoneupdatesetting b
WHERE a.phonetypeid = b.phonetypeid AND a.id < b.id;
