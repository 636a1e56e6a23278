DROP TABLE IF EXISTS providerdefaultsip2certificate;
