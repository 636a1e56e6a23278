-- A small PBX database at version 220: the tables and rows that the converters to 256 read and
-- change. psql -f loads it, and so does the test.
CREATE TABLE setup (key varchar PRIMARY KEY, value varchar);
INSERT INTO setup VALUES
    ('smtp.extern.auth.username', 'smtp-user'), ('smtp.extern.auth.password', 'smtp-secret'),
    ('active.directory.user.username', 'ad-user'), ('active.directory.user.password', 'ad-secret'),
    ('security.call.encryption.enabled', 'true'), ('autoprov.gigaset.n510.web.password', '0000'),
    ('autoprov.snom.dect.web.username', 'admin'), ('autoprov.snom.dect.web.password', 'admin'),
    ('autoprov.grandstream.web.admin.password', 'admin'), ('autoprov.grandstream.web.user.password', 'own-choice'),
    ('mailbranding.schedule', '0 0 3 * * ?');

CREATE TABLE account (id integer PRIMARY KEY, accounttypeid integer, login varchar, password varchar,
    primarytelephonenumberid integer);
INSERT INTO account VALUES (1, 1, 'alice', 'alice-secret', 10), (2, 1, 'bob', 'bob-secret', 11), (3, 5, 'team', 'team-secret', 12);
CREATE TABLE person (id integer PRIMARY KEY, accountid integer);
INSERT INTO person VALUES (1, 1), (2, 2);
CREATE TABLE datadefault (id integer PRIMARY KEY, name varchar, block integer, accounttypeid integer);
INSERT INTO datadefault VALUES (36, 'PHONENUMBER2', 1, 1);
CREATE TABLE persondata (personid integer, value varchar, datadefaultid integer, grouping integer);
CREATE TABLE modulechatbot (module varchar, login varchar, name varchar, password varchar, encryptedpassword boolean);
INSERT INTO modulechatbot VALUES ('bot', 'bot', 'Bot', 'bot-secret', false);
CREATE TABLE usertemplate (id integer PRIMARY KEY, name varchar);
INSERT INTO usertemplate VALUES (1, 'default');
CREATE TABLE usertemplatetopermission (usertemplateid integer, permission varchar, active varchar);
INSERT INTO usertemplatetopermission VALUES (1, 'adminmailperm', 'true'), (1, 'displaynumber', 'false');
CREATE TABLE ofproperty (name varchar PRIMARY KEY, propvalue varchar);
INSERT INTO ofproperty VALUES ('xmpp.socket.ssl.truststore', '/var/starface/trustedcas/truststore.jks');

-- Phones: a Snom phone, the Windows app of alice, and an app that no number points to any more.
CREATE TABLE phonedefaultsip (id integer PRIMARY KEY, name varchar);
INSERT INTO phonedefaultsip VALUES (12, 'Snom D785'), (108, 'UCC Client for Windows'), (40, 'Gigaset N610');
CREATE TABLE phoneconfig (id integer PRIMARY KEY, phoneid integer, mac varchar);
INSERT INTO phoneconfig VALUES (1, 12, '000413000001'), (2, 108, ''), (3, 108, '');
CREATE TABLE sipaccount (id integer PRIMARY KEY, username varchar, secret varchar, phoneconfigid integer,
    transport varchar, encryption varchar, allow varchar);
INSERT INTO sipaccount VALUES (1, 'alice', 's1', 1, 'tls,udp', 'yes', 'alaw,g722'), (2, 'alicewin', 's2', 2, 'udp', 'no', 'alaw,h264'),
    (3, 'orphan', 's3', 3, 'udp', 'no', 'alaw,h264');
CREATE TABLE telephone (id integer PRIMARY KEY, telephone varchar);
INSERT INTO telephone VALUES (1, 'SIP/alice'), (2, 'SIP/alicewin'), (3, 'SIP/orphan');
CREATE TABLE telephonenumber2telephone (telephoneid integer, telephonenumberid integer, useraccountid integer);
INSERT INTO telephonenumber2telephone VALUES (1, 10, 1), (1, 11, 2), (2, 10, 1);
CREATE TABLE autoprovisioningproperties (sipaccountid integer, key varchar, value varchar);
INSERT INTO autoprovisioningproperties VALUES (1, 'gigaset.n510.gap', 'true'), (1, 'snom.m900.handset.ipui', '0328D3C4E5');
CREATE TABLE phoneupdatesetting (id integer PRIMARY KEY, phonetypeid integer, firmware varchar);
INSERT INTO phoneupdatesetting VALUES (1, 12, 'old'), (2, 12, 'new');
CREATE TABLE autoprovauthmacs (id integer, mac varchar NOT NULL);
CREATE UNIQUE INDEX autoprovauthmacs_idx ON autoprovauthmacs (id);
INSERT INTO autoprovauthmacs VALUES (1, '000413000001'), (2, '000413000001'), (3, '000413000002');

-- Lines
CREATE TABLE countrydefaultisdn (id integer PRIMARY KEY, hidecallerid varchar);
INSERT INTO countrydefaultisdn VALUES (1, 'yes');
CREATE TABLE specialratenumber (number varchar, countrydefaultisdnid integer, assignable boolean);
INSERT INTO specialratenumber VALUES ('112', 1, false);
CREATE TABLE providersignalling (signallingname varchar, key varchar, value varchar, anonymous boolean,
    calldeflection boolean, signalling varchar);
INSERT INTO providersignalling VALUES ('anonymous', 'CALLERPRES()', 'prohib', true, false, 'sip');
CREATE TABLE providerdefaultsip2certificate (providerdefaultsipid integer, certificate varchar);
CREATE TABLE sipprovider (id integer PRIMARY KEY, providername varchar, outboundproxy varchar);
INSERT INTO sipprovider VALUES (1, 'provider', 'proxy.provider.example');
CREATE TABLE providerconfig (id integer PRIMARY KEY, providerid integer, username varchar);
INSERT INTO providerconfig VALUES (1, 1, 'line1');
CREATE TABLE ntpserver (server varchar);
INSERT INTO ntpserver VALUES ('ntp1');

-- Credentials that version 251 encrypts
CREATE TABLE backup_locations (id integer PRIMARY KEY, buser varchar, pass varchar);
INSERT INTO backup_locations VALUES (1, 'backup', 'backup-secret');
CREATE TABLE connector (id integer PRIMARY KEY, login varchar, password varchar);
INSERT INTO connector VALUES (1, 'crm', 'crm-secret');
CREATE TABLE queue (id integer PRIMARY KEY, username varchar, password varchar);
INSERT INTO queue VALUES (1, 'queue', 'queue-secret');
