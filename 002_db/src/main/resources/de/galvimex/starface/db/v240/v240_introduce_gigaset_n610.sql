-- The N510 settings hold for the whole Gigaset N series, which now has the N610 too.
UPDATE setup SET key = 'autoprov.gigaset.nseries.web.password' WHERE key = 'autoprov.gigaset.n510.web.password';
UPDATE autoprovisioningproperties SET key = 'gigaset.nseries.gap' WHERE key = 'gigaset.n510.gap';
