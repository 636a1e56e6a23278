INSERT INTO asterisk_chan_sip_peers_kamailio (username, secret)
SELECT username, secret FROM sipaccount
ON CONFLICT (username) DO NOTHING;
