-- A line can name its own outbound proxies; the proxy of its provider is its first one.
ALTER TABLE providerconfig ADD COLUMN customoutboundproxy1 varchar NOT NULL DEFAULT '';
ALTER TABLE providerconfig ADD COLUMN customoutboundproxy2 varchar NOT NULL DEFAULT '';
UPDATE providerconfig pc SET customoutboundproxy1 = sp.outboundproxy
FROM sipprovider sp WHERE sp.id = pc.providerid AND sp.outboundproxy IS NOT NULL;
