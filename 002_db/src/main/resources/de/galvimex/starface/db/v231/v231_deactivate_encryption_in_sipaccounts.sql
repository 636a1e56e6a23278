-- Snom phones go back to plain SIP over UDP without encryption.
UPDATE sipaccount SET transport = 'udp', encryption = 'no'
WHERE phoneconfigid IN (SELECT pc.id FROM phoneconfig pc JOIN phonedefaultsip pd ON pd.id = pc.phoneid
                        WHERE pd.manufacturer = 'SNOM');
