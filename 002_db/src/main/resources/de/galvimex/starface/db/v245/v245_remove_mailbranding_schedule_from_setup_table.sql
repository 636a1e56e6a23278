DELETE FROM setup WHERE key LIKE 'mailbranding.schedule%';
