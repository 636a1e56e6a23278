-- Asterisk sets the caller ID presentation with CALLERID(pres) instead of CALLERPRES().
UPDATE providersignalling SET key = 'CALLERID(pres)' WHERE key = 'CALLERPRES()';
