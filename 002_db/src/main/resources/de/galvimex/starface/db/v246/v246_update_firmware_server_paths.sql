-- The firmware server moves to its own base URL; its paths name folders, so they end in '/'.
UPDATE setup SET value = '/firmwareserver' WHERE key = 'firmwareserver.url' AND value = '/firmware';
UPDATE firmwareserver SET path = path || '/' WHERE path NOT LIKE '%/';
