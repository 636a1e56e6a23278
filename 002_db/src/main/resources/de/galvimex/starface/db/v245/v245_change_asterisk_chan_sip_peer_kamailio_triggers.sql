-- An update of sipaccount touches the Kamailio copy only when the user name or secret changes.
DROP TRIGGER sipaccount_kamailio ON sipaccount;
CREATE TRIGGER sipaccount_kamailio AFTER INSERT OR DELETE ON sipaccount
    FOR EACH ROW EXECUTE FUNCTION sync_asterisk_chan_sip_peers_kamailio();
CREATE TRIGGER sipaccount_kamailio_update AFTER UPDATE OF username, secret ON sipaccount
    FOR EACH ROW EXECUTE FUNCTION sync_asterisk_chan_sip_peers_kamailio();
