INSERT INTO setup (key, value) VALUES ('log.level.csta', 'INFO');
