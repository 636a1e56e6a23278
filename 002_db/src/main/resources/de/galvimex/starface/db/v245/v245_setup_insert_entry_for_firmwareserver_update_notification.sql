-- Whether the admin is told of new firmware on the firmware server.
INSERT INTO setup (key, value) VALUES ('firmwareserver.update.notification', 'true');
