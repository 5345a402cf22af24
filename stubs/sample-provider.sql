-- A small sample of provider data, standing in for the download from the provider (not part of
-- this program). Programmes are written relative to today's local date.
INSERT INTO categories (category_id, category_name, type) VALUES
('10', 'News', 'live'), ('11', 'Sports', 'live'),
('20', 'Drama', 'movie'), ('21', 'Comedy', 'movie'),
('30', 'Crime', 'series');
INSERT INTO streams (stream_id, name, type, category_id, epg_channel_id, stream_url, added, watched) VALUES
('101', 'World News', 'live', '10', 'news.world', 'http://localhost:8080/live/101.ts', 1, 0),
('102', 'City News', 'live', '10', 'news.city', 'http://localhost:8080/live/102.ts', 2, 0),
('103', 'Match Day', 'live', '11', 'sport.match', 'http://localhost:8080/live/103.ts', 3, 0),
('201', 'The Long Road', 'movie', '20', NULL, 'http://localhost:8080/movie/201.mp4', 10, 0),
('202', 'Quiet Harbour', 'movie', '20', NULL, 'http://localhost:8080/movie/202.mp4', 12, 1700000000),
('203', 'Last Letter', 'movie', '20', NULL, 'http://localhost:8080/movie/203.mp4', 11, 0),
('301', 'Night Shift', 'series', '30', NULL, NULL, 20, 1700000500),
('302', 'Cold Case Files', 'series', '30', NULL, NULL, 21, 0);
WITH RECURSIVE slot(hour) AS (SELECT 0 UNION ALL SELECT hour + 3 FROM slot WHERE hour < 45)
INSERT INTO programmes (epg_channel_id, title, start, stop)
SELECT channel.column1, channel.column2 || ' ' || (hour % 24 / 3 + 1), (today + hour * 3600) * 1000, (today + (hour + 3) * 3600) * 1000
FROM slot, (VALUES ('news.world', 'Headlines'), ('news.city', 'Local Report'), ('sport.match', 'Live Match')) AS channel,
(SELECT CAST(strftime('%s', 'now', 'localtime', 'start of day', 'utc') AS INTEGER) AS today);
