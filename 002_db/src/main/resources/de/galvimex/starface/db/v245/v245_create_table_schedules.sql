CREATE TABLE schedules (
    id serial PRIMARY KEY,
    name varchar NOT NULL UNIQUE,
    cron varchar NOT NULL,
    lastrun timestamp
);
