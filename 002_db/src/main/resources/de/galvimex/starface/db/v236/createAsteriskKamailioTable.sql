-- Kamailio authenticates the SIP peers of Asterisk from this copy of sipaccount, which the
-- trigger keeps in step.
CREATE TABLE asterisk_chan_sip_peers_kamailio (
    username varchar PRIMARY KEY,
    secret varchar
);
CREATE FUNCTION sync_asterisk_chan_sip_peers_kamailio() RETURNS trigger AS $$
BEGIN
    IF TG_OP <> 'INSERT' THEN
        DELETE FROM asterisk_chan_sip_peers_kamailio WHERE username = OLD.username;
    END IF;
    IF TG_OP <> 'DELETE' THEN
        INSERT INTO asterisk_chan_sip_peers_kamailio (username, secret) VALUES (NEW.username, NEW.secret);
    END IF;
    RETURN NULL;
END
$$ LANGUAGE plpgsql;
CREATE TRIGGER sipaccount_kamailio AFTER INSERT OR UPDATE OR DELETE ON sipaccount
    FOR EACH ROW EXECUTE FUNCTION sync_asterisk_chan_sip_peers_kamailio();
