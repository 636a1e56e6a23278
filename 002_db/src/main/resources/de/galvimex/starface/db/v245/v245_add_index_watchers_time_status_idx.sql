-- Kamailio's presence module looks up watchers by time and status.
CREATE INDEX IF NOT EXISTS watchers_time_status_idx ON public.watchers (inserted_time, status);
