-- Openfire reads the trusted certificates from the new trust folder.
INSERT INTO ofproperty (name, propvalue) VALUES ('xmpp.socket.ssl.truststore', '/var/starface/security/trust/truststore.jks')
ON CONFLICT (name) DO UPDATE SET propvalue = EXCLUDED.propvalue;
