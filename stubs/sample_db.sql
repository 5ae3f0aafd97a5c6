-- Stand-in for a database exported by the fitness-tracker companion app (Gadgetbridge): only the
-- tables and columns this app reads, filled with about three weeks of generated heart rates that
-- end now. One sample a minute, low at night, moderate by day, and a daily workout from 18:00 that
-- earns PAI. Tests and the start command (README) build the database from this script.

CREATE TABLE DEVICE (_id INTEGER PRIMARY KEY, NAME TEXT, MANUFACTURER TEXT, TYPE_NAME TEXT);
CREATE TABLE HUAMI_EXTENDED_ACTIVITY_SAMPLE (TIMESTAMP INTEGER, DEVICE_ID INTEGER, HEART_RATE INTEGER);
CREATE TABLE HUAWEI_ACTIVITY_SAMPLE (TIMESTAMP INTEGER, DEVICE_ID INTEGER, HEART_RATE INTEGER);
-- Workout rates are stored as signed bytes, so rates above 127 come out negative.
CREATE TABLE HUAWEI_WORKOUT_DATA_SAMPLE (TIMESTAMP INTEGER, HEART_RATE INTEGER);

INSERT INTO DEVICE (_id, NAME, MANUFACTURER, TYPE_NAME) VALUES
    (1, 'Amazfit Band 7', 'Amazfit', 'AMAZFITBAND7'),
    (2, 'HUAWEI WATCH FIT 4 Pro', 'Huawei', 'HUAWEI_WATCH_FIT');

CREATE TEMP TABLE MINUTES AS
    WITH RECURSIVE m(ts) AS (
        SELECT CAST(strftime('%s', 'now') AS INTEGER) / 60 * 60 - 21 * 86400
        UNION ALL
        SELECT ts + 60 FROM m WHERE ts + 60 <= CAST(strftime('%s', 'now') AS INTEGER)
    )
    SELECT ts,
           CAST(strftime('%H', ts, 'unixepoch', 'localtime') AS INTEGER) AS hour,
           CAST(strftime('%M', ts, 'unixepoch', 'localtime') AS INTEGER) AS minute,
           (ts / 60 * 7919) % 9 AS jitter
    FROM m;

-- Amazfit: the whole three weeks.
INSERT INTO HUAMI_EXTENDED_ACTIVITY_SAMPLE (TIMESTAMP, DEVICE_ID, HEART_RATE)
    SELECT ts, 1,
           CASE
               WHEN hour >= 22 OR hour < 6 THEN 50 + jitter
               WHEN hour = 18 AND minute < 25 THEN 158 + jitter
               ELSE 70 + 2 * jitter
           END
    FROM MINUTES;

-- Huawei: the last ten days, every second minute, with its workouts in their own table.
INSERT INTO HUAWEI_ACTIVITY_SAMPLE (TIMESTAMP, DEVICE_ID, HEART_RATE)
    SELECT ts + 30, 2,
           CASE WHEN hour >= 22 OR hour < 6 THEN 54 + jitter ELSE 74 + 2 * jitter END
    FROM MINUTES
    WHERE ts >= CAST(strftime('%s', 'now') AS INTEGER) - 10 * 86400 AND minute % 2 = 0
      AND NOT (hour = 18 AND minute < 25);

INSERT INTO HUAWEI_WORKOUT_DATA_SAMPLE (TIMESTAMP, HEART_RATE)
    SELECT ts + 30, 160 + jitter - 256
    FROM MINUTES
    WHERE ts >= CAST(strftime('%s', 'now') AS INTEGER) - 10 * 86400 AND hour = 18 AND minute < 25;
