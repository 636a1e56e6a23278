-- The N610, N670 and N870 bases have no GAP setting.
DELETE FROM autoprovisioningproperties WHERE key = 'gigaset.nseries.gap';
