-- The PBX database as the persistence handlers, the Hibernate mappings and the host stand-ins use it:
-- the tables and columns that their SQL names, the sequences, views and SQL functions it relies on,
-- and the rows whose ids the code names. Create it with: createdb starface && psql -d starface -f pbx-schema.sql

CREATE SEQUENCE lcr_seq;
CREATE SEQUENCE backup_schedule_seq;
CREATE SEQUENCE voicemailnumber_id_seq;

CREATE TABLE account (
    id serial PRIMARY KEY,
    accounttypeid integer,
    active integer DEFAULT 1,
    comment text,
    createdate timestamp DEFAULT now(),
    displaynumberid integer,
    dnd boolean,
    emailfaxjournal boolean,
    expiredate timestamp,
    faxcoverpage boolean,
    idpfallbackallowed boolean,
    lastadhash text,
    licensetype text,
    login text,
    loginfrom date,
    loginto date,
    missedcallreport boolean,
    password text,
    passwordchangerequired boolean,
    primaryexternalnumberid integer,
    primaryinternalnumberid integer NOT NULL DEFAULT 0,
    primarytelephoneid integer,
    samaccountname text
);

CREATE TABLE account2moh (
    accountid integer,
    mohid integer
);

CREATE TABLE account2parent (
    id serial PRIMARY KEY,
    accountid integer,
    loggedon boolean DEFAULT true,
    parentid integer,
    position integer
);

CREATE TABLE account2permission (
    accountid integer,
    permissionid integer
);

CREATE TABLE account2voicemailannounce (
    id serial PRIMARY KEY,
    accountid integer,
    description text,
    filename text
);

CREATE TABLE account2voicemailuser (
    id serial PRIMARY KEY,
    accountid integer,
    mailboxname text,
    sendmail boolean,
    voicemailuserid integer
);

CREATE TABLE autoprov_auth_macs (
    mac text
);

CREATE TABLE autoprovisioningproperties (
    sipaccountid integer,
    key text,
    value text
);

CREATE TABLE backup_locations (
    id serial PRIMARY KEY,
    blimit integer,
    btype text,
    bucket text,
    buser text,
    host text,
    mail text,
    pass text,
    path text,
    region text,
    schedule integer,
    smbsec text
);

CREATE TABLE backup_log (
    location text,
    message text,
    runinfo integer,
    schedule integer,
    time bigint
);

CREATE TABLE backup_schedules (
    id integer PRIMARY KEY DEFAULT nextval('backup_schedule_seq'),
    backupcdr boolean,
    backupchathistory boolean,
    backupvoice boolean,
    compress boolean,
    encrypt boolean,
    filesize bigint,
    lastdate bigint,
    mail text,
    name text,
    runinfo integer,
    startdate bigint,
    type text
);

CREATE TABLE callmanagerfunction (
    id serial PRIMARY KEY,
    functiontext text,
    islink boolean
);

CREATE TABLE cdrdata (
    id bigserial PRIMARY KEY,
    callid bigint,
    callstepid integer,
    callleguuid text,
    cdraccountid integer,
    calleraccountid integer,
    callercallerid text,
    calledaccountid integer,
    calledcallerid text,
    serviceid integer,
    starttime bigint,
    ringingtime bigint,
    linktime bigint,
    callresulttime bigint,
    callresult text,
    callresultcausedby integer,
    lineid integer,
    linename text,
    callbacknumber text,
    answeredelsewhere text,
    incoming boolean,
    answered boolean,
    hasvoicemail boolean DEFAULT false,
    hasmonitor boolean DEFAULT false,
    hasfax boolean DEFAULT false,
    deleted boolean DEFAULT false,
    privatecall boolean DEFAULT false,
    callbacknumberextern boolean DEFAULT false,
    summarystep boolean,
    duration bigint
);

CREATE TABLE cdrfax (
    id bigserial PRIMARY KEY,
    errorcode text,
    faxend bigint,
    faxname bigint,
    file text,
    folder integer,
    hylajobid bigint,
    pages integer,
    successfull boolean,
    totdials integer,
    totpages integer,
    tottries integer
);

CREATE TABLE cdrmonitor (
    id bigserial PRIMARY KEY,
    duration bigint,
    file text,
    monitortimeend bigint,
    monitortimestart bigint
);

CREATE TABLE cdrsummary (
    id bigserial PRIMARY KEY,
    answered boolean,
    answeredbyusername text,
    answeredelsewhere text,
    callbacknumber text,
    callbacknumberextern boolean DEFAULT false,
    calledaccountid integer,
    calledback boolean DEFAULT false,
    calledbackauthor text,
    calledbackmodified timestamp,
    calledcallerid text,
    calledname text,
    callednumber text,
    calleraccountid integer,
    callercallerid text,
    callername text,
    callernumber text,
    callid bigint,
    callleguuid text,
    callresult text,
    callresultcausedby integer,
    callresulttime bigint,
    cdraccountid integer,
    comment text,
    commentauthor text,
    commentmodified timestamp,
    deleted boolean DEFAULT false,
    dialednumber text,
    duration bigint,
    groupcall boolean DEFAULT false,
    hasfax boolean DEFAULT false,
    hasmonitor boolean DEFAULT false,
    hasvoicemail boolean DEFAULT false,
    incoming boolean,
    lineid integer,
    linename text,
    linktime bigint,
    privatecall boolean DEFAULT false,
    ringingtime bigint,
    serviceid integer,
    starttime bigint
);

CREATE TABLE cdrsummarytofax (
    idcdr bigint,
    idcdrfax integer
);

CREATE TABLE cdrsummarytomonitor (
    idcdr bigint,
    idcdrmonitor bigint
);

CREATE TABLE cdrsummarytovoicemail (
    idcdr bigint,
    idcdrvoicemail bigint
);

CREATE TABLE cdrtofax (
    idcdr bigint,
    idcdrfax integer
);

CREATE TABLE cdrtomonitor (
    idcdr bigint,
    idcdrmonitor bigint
);

CREATE TABLE cdrtovoicemail (
    idcdr bigint,
    idcdrvoicemail bigint
);

CREATE TABLE cdrvoicemail (
    id bigserial PRIMARY KEY,
    duration integer,
    exten text,
    file text,
    mailbox text,
    origmailbox text,
    voicemailend bigint
);

CREATE TABLE channelmapping (
    channel integer,
    lineconfigurationid integer,
    span integer,
    type text
);

CREATE TABLE conference (
    id serial PRIMARY KEY,
    comment text,
    creator integer,
    name text,
    period integer,
    record boolean,
    started boolean,
    starttime bigint,
    terminated boolean
);

CREATE TABLE conference_participant (
    id serial PRIMARY KEY,
    accountid integer,
    admin boolean,
    conferenceid integer,
    email text,
    name text,
    phone text,
    pin integer,
    tocall boolean
);

CREATE TABLE configgeneral (
    id serial PRIMARY KEY,
    description text,
    key text,
    type integer,
    value text
);

CREATE TABLE configtype (
    id serial PRIMARY KEY,
    filepath text,
    name text,
    tablename text
);

CREATE TABLE countrydefaultisdn (
    id serial PRIMARY KEY,
    answeronpolarityswitch text,
    areacoderegex text,
    areacodereplacement text,
    busycount text,
    busydetect text,
    busypattern text,
    callwaiting text,
    cidsignalling text,
    cidstart text,
    countrycode text,
    countrycodereplacement text,
    dahdiadditionalparams text,
    dahdipridialplan text,
    dahdiprilocaldialplan text,
    defaultzone text,
    distinctiveringaftercid text,
    formatincoming text,
    formatoutgoing text,
    hanguponpolarityswitch text,
    hidecallerid text,
    indication text,
    internationalprefix text,
    isdnstandard text,
    lineconf text,
    loadzone text,
    nationalcode text,
    nationalprefix text,
    noscreeningallowed boolean,
    npregex text,
    opendialingplan boolean,
    opermode text,
    optc boolean,
    pointtomultipointnumberformat text,
    pointtopointnumberformat text,
    pulsedial text,
    ringtimeout text,
    rxgain text,
    sirrixadditionalparams text,
    sirrixnumbertype text,
    txgain text,
    usecallerid text,
    usedistinctiveringdetection text
);

CREATE TABLE dayofweek (
    dayofweek integer,
    timeframeid integer
);

CREATE TABLE devicebuildin (
    id serial PRIMARY KEY,
    active boolean,
    busslot text,
    devicevendorid integer,
    ip text,
    listingposition integer,
    modulidoncard integer,
    serialid text
);

CREATE TABLE deviceconfig (
    id serial PRIMARY KEY,
    devicebuildinid integer,
    lineconfigurationid integer,
    slot integer
);

CREATE TABLE devicevendor (
    id serial PRIMARY KEY,
    bustype text,
    carddriver text,
    cardname text,
    cardsignature text,
    channels integer,
    compabilitygroupid integer,
    defaultconfig text,
    hardjumpered boolean,
    hardwareec boolean,
    signaling text,
    slots integer,
    softwareec boolean,
    sortorder text,
    vendorcardid text,
    vendorname text
);

CREATE TABLE doorline (
    id serial PRIMARY KEY,
    cameraurl text,
    dtmf text,
    refreshrate integer,
    sipaccountid integer,
    xsize integer,
    ysize integer
);

CREATE TABLE echocancellertodevice (
    iddevicevendor integer,
    idechocanceller integer
);

CREATE TABLE echocancellertype (
    id serial PRIMARY KEY,
    drivername text,
    guiname text,
    hardware boolean
);

CREATE TABLE etcassignment (
    id serial PRIMARY KEY,
    lineconfigurationid integer,
    locationid integer,
    numberid integer,
    priority integer
);

CREATE TABLE etclocation (
    id serial PRIMARY KEY,
    editable boolean DEFAULT false,
    locationname text
);

CREATE TABLE lcr (
    id integer PRIMARY KEY DEFAULT nextval('lcr_seq'),
    globalid text,
    lcrname text,
    numberarea text,
    type integer
);

CREATE TABLE lineconfiguration (
    id serial PRIMARY KEY,
    channel integer,
    conf text,
    connectiontype integer,
    groupnumber integer,
    incomingnumberformat text,
    startmode text,
    wirename text,
    zapataconf text
);

CREATE TABLE logicalgroup (
    id serial PRIMARY KEY,
    accountid integer,
    chatgroup boolean,
    description text
);

CREATE TABLE modulechatbot (
    encryptedpassword text,
    login text,
    module text,
    name text,
    password text
);

CREATE TABLE musiconhold (
    id serial PRIMARY KEY,
    directory text,
    name text
);

CREATE TABLE ngnaccountsettings (
    ethernetport text,
    ngnroute text,
    sipaccountid integer
);

CREATE TABLE ngnprovidersettings (
    ngnroute text,
    providerid integer
);

CREATE TABLE numberblocks (
    id serial PRIMARY KEY,
    countrycode text,
    endvalue text,
    exitcode text,
    lid integer,
    localareacode text,
    startvalue text,
    trunknumber text,
    type integer
);

CREATE TABLE ofconparticipant (
    barejid text,
    conversationid bigint
);

CREATE TABLE ofconversation (
    conversationid bigint
);

CREATE TABLE ofmessagearchive (
    fromjid text,
    tojid text
);

CREATE TABLE ofproperty (
    name text,
    propvalue text
);

CREATE TABLE ofuser (
    password text,
    plainpassword text,
    username text
);

CREATE TABLE permission (
    id serial PRIMARY KEY,
    description text,
    parentid integer,
    permission text
);

CREATE TABLE person (
    id serial PRIMARY KEY,
    accountid integer,
    familyname text,
    firstname text,
    folder integer,
    uuid text
);

CREATE TABLE personacl (
    id serial PRIMARY KEY,
    acaccountid integer,
    personid integer
);

CREATE TABLE persondata (
    id serial PRIMARY KEY,
    datadefaultid integer,
    grouping integer,
    personid integer,
    value text
);

CREATE TABLE phoneconfig (
    id serial PRIMARY KEY,
    allowmultiuserlogin boolean,
    host text,
    lastfirmware text,
    lastprovisioning timestamp,
    location integer,
    mac text,
    modified bigint,
    password text,
    phoneid integer,
    serveraddress text,
    username text
);

CREATE TABLE phonedefaultsip (
    id serial PRIMARY KEY,
    accountcode text,
    allow text,
    amaflags text,
    auth text,
    autoanswer text,
    avpf text,
    callerid text,
    callgroup text,
    canreinvite text,
    configxml text,
    defaultip text,
    deny text,
    directmedia text,
    disallow text,
    dtlsenable text,
    dtlssetup text,
    dtlsverify text,
    dtmfmode text,
    editable boolean,
    encryption text,
    encryptioncapable boolean,
    force_avp text,
    fromdomain text,
    fromuser text,
    host text,
    icesupport text,
    incominglimit text,
    insecure text,
    language text,
    mailbox text,
    manufacturer text,
    mask text,
    md5secret text,
    name text,
    nat text,
    permit text,
    pickupgroup text,
    port text,
    progressinband text,
    promiscredir text,
    qualify text,
    qualifyfreq text,
    restrictcid text,
    rtpholdtimeout text,
    rtptimeout text,
    template text,
    transport text,
    trustrpid text,
    type text,
    usemd5secret text
);

CREATE TABLE primarytelephonearchive (
    accountid integer,
    lastlogin timestamp,
    telephoneid integer
);

CREATE TABLE providerconfig (
    id serial PRIMARY KEY,
    auth text,
    customoutboundproxy1 text,
    customoutboundproxy2 text,
    lineconfigurationid integer,
    password text,
    providerid integer,
    providertype text,
    register text,
    sipaccountid integer,
    username text
);

CREATE TABLE providerdefaultsip (
    id serial PRIMARY KEY,
    accountcode text,
    allow text,
    auth text,
    authmode text,
    callerid text,
    callgroup text,
    canreinvite text,
    contactheader text,
    contactheadervalue text,
    defaultip text,
    deny text,
    disallow text,
    dtmfmode text,
    echonumber text,
    editable boolean,
    encryption text,
    formatdialednumber text,
    formatincoming text,
    formatoutgoing text,
    fromdomain text,
    fromuser text,
    host text,
    insecure text,
    language text,
    lineconf text,
    mailbox text,
    mask text,
    md5secret text,
    multilinenumberparse boolean,
    nat text,
    outboundproxy text,
    permit text,
    phonenumbertype text,
    pickupgroup text,
    port text,
    progressinband text,
    providername text,
    qualify text,
    revision integer,
    rtpholdtimeout text,
    rtptimeout text,
    transport text,
    trustrpid text,
    type text,
    usecontactheaderonallmessages boolean,
    verified boolean,
    writeresolvedhost boolean
);

CREATE TABLE providersignalling (
    anonymous boolean,
    calldeflection boolean,
    key text,
    signalling text,
    signallingname text,
    value text
);

CREATE TABLE queue (
    id serial PRIMARY KEY,
    accountid integer
);

CREATE TABLE remote_account (
    accountid integer,
    remoteid integer,
    siteuuid text,
    internalnumber text,
    externalnumber text,
    permissions text
);

CREATE TABLE routingline (
    id serial PRIMARY KEY,
    lineconfigurationid integer,
    predialextention text,
    rang integer,
    timeframeid integer
);

CREATE TABLE selectcondition (
    id serial PRIMARY KEY,
    selectfieldid integer,
    selectfunctionid integer,
    selectoperatorid integer,
    tableid integer,
    value text
);

CREATE TABLE selectfield (
    id serial PRIMARY KEY,
    accesstypeid integer,
    fieldtypeid integer,
    name text,
    resourcekey text,
    tableid integer
);

CREATE TABLE selectfilter (
    id serial PRIMARY KEY,
    accountid integer,
    filterkey integer,
    filtersql text,
    name text,
    rank integer,
    resourcekey text,
    selectmacroid integer,
    tableid integer
);

CREATE TABLE selectmacro (
    id serial PRIMARY KEY,
    accesstypeid integer,
    accountid integer,
    macrotypeid integer,
    name text,
    resourcekey text,
    selectconditionid integer,
    selectmacroid1 integer,
    selectmacroid2 integer,
    selectoperatorid integer,
    tableid integer,
    variablename text,
    variablevalue text
);

CREATE TABLE selectoperator (
    id serial PRIMARY KEY,
    name text,
    operatortypeid integer,
    resourcekey text,
    value text
);

CREATE TABLE selecttypedefinition (
    id serial PRIMARY KEY,
    name text
);

CREATE TABLE service (
    id serial PRIMARY KEY,
    name text
);

CREATE TABLE setup (
    key text PRIMARY KEY,
    value text
);

CREATE TABLE sipaccount (
    id serial PRIMARY KEY,
    accountcode text,
    allow text,
    amaflags text,
    auth text,
    authmode text,
    avpf text,
    callerid text,
    callgroup text,
    canreinvite text,
    context text,
    defaultip text,
    deny text,
    directmedia text,
    disableexternip text,
    disallow text,
    dtlsenable text,
    dtlssetup text,
    dtlsverify text,
    dtmfmode text,
    encryption text,
    force_avp text,
    formatincoming text,
    formatoutgoing text,
    fromdomain text,
    fromuser text,
    host text,
    icesupport text,
    incominglimit text,
    insecure text,
    ipui text,
    language text,
    mailbox text,
    mask text,
    md5secret text,
    nat text,
    outboundproxy text,
    permit text,
    phoneconfigid integer,
    phonenumbertype text,
    pickupgroup text,
    port text,
    position integer,
    progressinband text,
    promiscredir text,
    qualify text,
    qualifyfreq text,
    restrictcid text,
    rtpholdtimeout text,
    rtptimeout text,
    secret text,
    subscribecontext text,
    suspended boolean,
    template text,
    transport text,
    trustrpid text,
    type text,
    username text,
    writeresolvedhost boolean
);

CREATE TABLE sipprovider (
    id serial PRIMARY KEY,
    accountcode text,
    allow text,
    auth text,
    authmode text,
    baserevision integer,
    callerid text,
    callgroup text,
    canreinvite text,
    comment text,
    contactheader text,
    contactheadervalue text,
    custom boolean,
    defaultip text,
    deny text,
    disallow text,
    dtmfmode text,
    echonumber text,
    editable boolean,
    encryption text,
    formatdialednumber text,
    formatincoming text,
    formatoutgoing text,
    fromdomain text,
    fromuser text,
    host text,
    insecure text,
    language text,
    lineconf text,
    mailbox text,
    mask text,
    md5secret text,
    multilinenumberparse boolean,
    nat text,
    outboundproxy text,
    permit text,
    phonenumbertype text,
    pickupgroup text,
    port text,
    progressinband text,
    providerdefaultsipid integer,
    providername text,
    qualify text,
    revision integer,
    rtpholdtimeout text,
    rtptimeout text,
    systembackup boolean,
    transport text,
    trustrpid text,
    type text,
    updatetimestamp bigint,
    usecontactheaderonallmessages boolean,
    writeresolvedhost boolean
);

CREATE TABLE site (
    areacode text,
    countrycode text,
    exitcode text,
    externalnumbers text,
    host text,
    internalnumbers text,
    lineconfigid integer,
    name text,
    prefix text,
    providerid integer,
    uuid text
);

CREATE TABLE site_account_permission (
    accountid integer,
    permissions text,
    siteuuid text
);

CREATE TABLE specialratenumber (
    assignable boolean,
    countrydefaultisdnid integer,
    number text
);

CREATE TABLE telephone (
    id serial PRIMARY KEY,
    chatenabled boolean,
    description text,
    missedcallsnotifications boolean,
    missedgroupcallsnotifications boolean,
    newgroupvoicemailnotifications boolean,
    newvoicemailnotifications boolean,
    pushnotificationtoken text,
    pushservice text,
    pushtoken text,
    telephone text
);

CREATE TABLE telephone2isdncard (
    telephoneid integer,
    telephonenumberid integer
);

CREATE TABLE telephonemobilerouting (
    id serial PRIMARY KEY,
    active boolean,
    calldelay integer,
    externnumber text,
    telephoneid integer,
    usespecifiedperiod boolean,
    usevoicemailcheck boolean
);

CREATE TABLE telephonemobileroutingtimeframe (
    id serial PRIMARY KEY,
    friday boolean,
    monday boolean,
    saturday boolean,
    sunday boolean,
    telephonemobileroutingid integer,
    tfbegin integer,
    tfend integer,
    thursday boolean,
    tuesday boolean,
    wednesday boolean
);

CREATE TABLE telephonenumber (
    id serial PRIMARY KEY,
    extention text,
    lineconfigurationid integer,
    name text,
    numberblockid integer,
    telephonenumbertypeid integer
);

CREATE TABLE telephonenumber2moh (
    mohid integer,
    telephonenumberid integer
);

CREATE TABLE telephonenumber2service (
    telephonenumberid integer,
    serviceid integer
);

CREATE TABLE telephonenumber2telephone (
    id serial PRIMARY KEY,
    groupaccountid integer,
    telephoneid integer,
    telephonenumberid integer,
    useraccountid integer
);

CREATE TABLE timeframe (
    id serial PRIMARY KEY,
    lcrid integer,
    tfbegin integer,
    tfend integer
);

CREATE TABLE voicemailuser (
    id serial PRIMARY KEY,
    busyannounceid integer,
    context text,
    email text,
    mailbox text DEFAULT nextval('voicemailnumber_id_seq')::text,
    mailboxname text,
    onlyannounce boolean,
    options text,
    pager text,
    password text,
    recordvmlength integer,
    stamp timestamp,
    unavailannounceid integer
);

CREATE TABLE wireconfig (
    key text,
    value text
);

CREATE TABLE wiresettings (
    id serial PRIMARY KEY,
    amt text,
    deposit text,
    echocancel integer,
    exitcode text,
    lineprefix text,
    localprefix text,
    localschema integer,
    maxconnections integer,
    nationalprefix text,
    noscreening boolean,
    numberformat text,
    numprefix text
);

-- Tables used through Hibernate mappings and the stand-ins of the PBX core

CREATE TABLE callforward (
    id serial PRIMARY KEY,
    telephonenumberid integer,
    forwardtype text,
    forwardtarget text,
    callnumber text,
    voicemailuserid integer,
    active boolean
);

CREATE TABLE datadefault (
    id integer PRIMARY KEY,
    name text,
    block integer,
    accounttypeid integer
);

CREATE TABLE connector (
    id serial PRIMARY KEY,
    connectortype text,
    systemdefault boolean DEFAULT false,
    basefolder text,
    idkey text,
    host text,
    port integer DEFAULT 0,
    login text,
    password text
);

CREATE TABLE addressbookpreset (
    id serial PRIMARY KEY,
    name text,
    resourcekey text
);

CREATE TABLE addressbookblock (
    id serial PRIMARY KEY,
    addressbookpresetid integer,
    connectorid integer,
    name text,
    resourcekey text,
    position integer DEFAULT 0,
    type integer,
    editable boolean DEFAULT false
);

CREATE TABLE addressbookline (
    id serial PRIMARY KEY,
    addressbookblockid integer,
    name text,
    resourcekey text,
    position integer DEFAULT 0,
    editable boolean DEFAULT false,
    type integer
);

CREATE TABLE addressbookelement (
    id serial PRIMARY KEY,
    addressbooklineid integer,
    field text,
    position integer DEFAULT 0,
    type integer
);

CREATE TABLE addressbooksetting (
    id serial PRIMARY KEY,
    connectorid integer,
    path text,
    writepermission boolean DEFAULT false,
    deletepermission boolean DEFAULT false
);

-- Rows that the handlers delete with their parent row

ALTER TABLE person ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE persondata ADD FOREIGN KEY (personid) REFERENCES person ON DELETE CASCADE;
ALTER TABLE personacl ADD FOREIGN KEY (personid) REFERENCES person ON DELETE CASCADE;
ALTER TABLE account2parent ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE account2parent ADD FOREIGN KEY (parentid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE logicalgroup ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE account2voicemailuser ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE account2voicemailuser ADD FOREIGN KEY (voicemailuserid) REFERENCES voicemailuser ON DELETE CASCADE;
ALTER TABLE account2permission ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE primarytelephonearchive ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE remote_account ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE site_account_permission ADD FOREIGN KEY (accountid) REFERENCES account ON DELETE CASCADE;
ALTER TABLE telephonenumber2telephone ADD FOREIGN KEY (telephonenumberid) REFERENCES telephonenumber ON DELETE CASCADE;
ALTER TABLE telephonenumber2service ADD FOREIGN KEY (telephonenumberid) REFERENCES telephonenumber ON DELETE CASCADE;
ALTER TABLE telephone2isdncard ADD FOREIGN KEY (telephonenumberid) REFERENCES telephonenumber ON DELETE CASCADE;
ALTER TABLE telephonenumber2moh ADD FOREIGN KEY (telephonenumberid) REFERENCES telephonenumber ON DELETE CASCADE;
ALTER TABLE callforward ADD FOREIGN KEY (telephonenumberid) REFERENCES telephonenumber ON DELETE CASCADE;
ALTER TABLE conference_participant ADD FOREIGN KEY (conferenceid) REFERENCES conference ON DELETE CASCADE;
ALTER TABLE telephonemobilerouting ADD FOREIGN KEY (telephoneid) REFERENCES telephone ON DELETE CASCADE;
ALTER TABLE telephonemobileroutingtimeframe ADD FOREIGN KEY (telephonemobileroutingid) REFERENCES telephonemobilerouting ON DELETE CASCADE;
ALTER TABLE timeframe ADD FOREIGN KEY (lcrid) REFERENCES lcr ON DELETE CASCADE;
ALTER TABLE routingline ADD FOREIGN KEY (timeframeid) REFERENCES timeframe ON DELETE CASCADE;
ALTER TABLE dayofweek ADD FOREIGN KEY (timeframeid) REFERENCES timeframe ON DELETE CASCADE;
ALTER TABLE autoprovisioningproperties ADD FOREIGN KEY (sipaccountid) REFERENCES sipaccount ON DELETE CASCADE;
ALTER TABLE backup_locations ADD FOREIGN KEY (schedule) REFERENCES backup_schedules ON DELETE CASCADE;

-- Views

-- The phones of each account; a group number on a member's phone counts as active while the
-- member is logged on in the group.
CREATE VIEW v_account2phonenumbertelephone AS
SELECT t2t.useraccountid AS accountid, t.telephone, t2t.groupaccountid, COALESCE(a2p.loggedon, true) AS active
FROM telephonenumber2telephone t2t
JOIN telephone t ON t.id = t2t.telephoneid
LEFT JOIN account2parent a2p ON t2t.groupaccountid > 0 AND a2p.parentid = t2t.groupaccountid AND a2p.accountid = t2t.useraccountid;

-- The short dials of the address book (data 10) with the number of the same person and grouping.
CREATE VIEW v_shortdial AS
SELECT sd.value AS shortdial, nr.value AS rufnummer
FROM persondata sd
LEFT JOIN persondata nr ON nr.personid = sd.personid AND nr.grouping = sd.grouping AND nr.datadefaultid <> 10
WHERE sd.datadefaultid = 10;

-- Functions

-- The numbers of an account on its phones; a phone without numbers has a row with number id 0.
CREATE FUNCTION getNumber2PhoneMapping4accountid(integer)
RETURNS TABLE (telephonenumberid integer, telephoneid integer, telephonename text, primarytelephone boolean,
    telephonenumber text, active boolean)
LANGUAGE sql STABLE AS $$
SELECT t2t.telephonenumberid, t2t.telephoneid, t.telephone, COALESCE(a.primarytelephoneid = t2t.telephoneid, false),
    tn.extention, COALESCE(a2p.loggedon, true)
FROM telephonenumber2telephone t2t
JOIN telephone t ON t.id = t2t.telephoneid
LEFT JOIN account a ON a.id = t2t.useraccountid
LEFT JOIN telephonenumber tn ON tn.id = t2t.telephonenumberid
LEFT JOIN account2parent a2p ON t2t.groupaccountid > 0 AND a2p.parentid = t2t.groupaccountid AND a2p.accountid = t2t.useraccountid
WHERE t2t.useraccountid = $1
$$;

-- The lowest short dial from 1 to 999 that is not taken.
CREATE FUNCTION getfreeshortdial() RETURNS text
LANGUAGE sql STABLE AS $$
SELECT min(n)::text FROM generate_series(1, 999) AS n
WHERE NOT EXISTS (SELECT 1 FROM v_shortdial WHERE shortdial = n::text)
$$;

-- Deletes a phone; the numbers assigned on it stay with their accounts on phone 0.
CREATE FUNCTION deletetelephone(integer) RETURNS void
LANGUAGE sql AS $$
UPDATE telephonenumber2telephone SET telephoneid = 0 WHERE telephoneid = $1;
DELETE FROM telephone WHERE id = $1;
$$;

-- Rows whose ids the code names

-- id 0 stands for "none": the root account, the number of a phone without numbers, the default phone
INSERT INTO account (id, accounttypeid, login) VALUES (0, 0, 'root');
INSERT INTO telephonenumber (id, extention) VALUES (0, '');
INSERT INTO telephone (id, telephone, description) VALUES (0, 'SIP/default', 'default');

-- announce 0 is the default announce of a voicebox (Asterisk's standard greeting)
INSERT INTO account2voicemailannounce (id, accountid) VALUES (0, 0);

-- number block 1 stands for "no block": WireSettingsHandler stores the numbers of block 1 without one
ALTER SEQUENCE numberblocks_id_seq RESTART WITH 2;

-- the call services (de.starface.ch.routing.service.CallServiceId); a service is named by its class
INSERT INTO service (id, name) VALUES
    (1, 'de.starface.ch.routing.service.basic.UserService'),
    (2, 'de.starface.ch.routing.service.basic.RingAllGroupService'),
    (3, 'de.starface.ch.routing.service.basic.BroadcastService'),
    (4, 'de.starface.ch.routing.service.basic.CallHuntingService'),
    (5, 'de.starface.ch.routing.service.basic.ConferenceRoomService'),
    (6, 'de.starface.ch.routing.service.basic.ManagedConferenceService'),
    (7, 'de.starface.ch.routing.service.basic.EmergencyService'),
    (12, 'de.starface.ch.routing.service.basic.FaxService'),
    (13, 'de.starface.ch.routing.service.basic.QueueEntryService'),
    (16, 'de.starface.ch.routing.service.basic.FaxToMailService');
ALTER SEQUENCE service_id_seq RESTART WITH 17;

-- the kinds of generic settings (CATConnectorPGSQL.ConfigType)
INSERT INTO configtype (id, name) VALUES (1, 'SIP'), (2, 'IAX'), (3, 'ZAPATA'), (4, 'LINECONF'), (5, 'DIALOUT'), (6, 'DIALPLANCONFIG');

-- the data of a person (CATConnectorPGSQL.DataDefault); block 1 are the fields of the address book
INSERT INTO datadefault (id, name, block, accounttypeid) VALUES
    (1, 'birthday', 1, 1), (2, 'phone', 1, 1), (3, 'fax', 1, 1), (4, 'e-mail', 1, 1),
    (5, 'call waiting indication', 0, 1), (7, 'x pos', 0, 1), (8, 'y pos', 0, 1), (9, 'open', 0, 1),
    (10, 'short dial', 1, 1), (12, 'alert', 0, 1), (13, 'language', 0, 1), (14, 'company', 1, 1),
    (17, 'columns per page', 0, 1), (18, 'city', 1, 1), (19, 'street', 1, 1), (20, 'postcode', 1, 1),
    (21, 'country', 1, 1), (22, 'mobile', 1, 1), (23, 'private', 1, 1), (25, 'title', 1, 1),
    (30, 'crm ocl enabled', 0, 1), (31, 'crm account id', 0, 1), (36, 'phone2', 1, 1), (43, 'job title', 1, 1),
    (54, 'fax caller id', 0, 1), (55, 'fax header', 0, 1), (56, 'presence message', 0, 1), (58, 'phone pin', 0, 1);

-- the country defaults of the lines, for a country without a row of its own
INSERT INTO countrydefaultisdn (countrycode, pointtopointnumberformat, pointtomultipointnumberformat) VALUES ('default', 'NOPREFIX', 'NOPREFIX');

-- the internal address book, the system's default connector
INSERT INTO connector (connectortype, systemdefault) VALUES ('intern', true);
