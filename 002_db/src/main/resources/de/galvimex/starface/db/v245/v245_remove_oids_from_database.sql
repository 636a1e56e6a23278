-- PostgreSQL 12 and later have no table OIDs; the statement still clears them on older servers.
DO $$
DECLARE
    t record;
BEGIN
    FOR t IN SELECT schemaname, tablename FROM pg_tables WHERE schemaname = 'public' LOOP
        EXECUTE format('ALTER TABLE %I.%I SET WITHOUT OIDS', t.schemaname, t.tablename);
    END LOOP;
END
$$;
