-- A phone that several users share lets them log in one after the other.
ALTER TABLE phoneconfig ADD COLUMN allowmultiuserlogin boolean NOT NULL DEFAULT false;
UPDATE phoneconfig SET allowmultiuserlogin = true
WHERE id IN (SELECT sa.phoneconfigid FROM sipaccount sa
             JOIN telephone t ON t.telephone = 'SIP/' || sa.username
             JOIN telephonenumber2telephone t2t ON t2t.telephoneid = t.id
             GROUP BY sa.phoneconfigid HAVING count(DISTINCT t2t.useraccountid) > 1);
