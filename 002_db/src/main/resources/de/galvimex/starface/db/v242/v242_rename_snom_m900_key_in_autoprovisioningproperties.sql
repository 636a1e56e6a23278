UPDATE autoprovisioningproperties SET key = 'snom.m900.ipui' WHERE key = 'snom.m900.handset.ipui';
