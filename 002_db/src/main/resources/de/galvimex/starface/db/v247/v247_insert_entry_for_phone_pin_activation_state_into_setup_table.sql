-- Whether phones ask every user for the phone PIN.
INSERT INTO setup (key, value) VALUES ('phone.pin.active', 'true');
