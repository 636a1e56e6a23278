ALTER TABLE phoneupdatesetting ADD CONSTRAINT phoneupdatesetting_phonetypeid_key UNIQUE (phonetypeid);
