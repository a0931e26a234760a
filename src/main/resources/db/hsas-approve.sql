-- The approval bill (hsas_approvebill, mirrored) and its calc-person and overview entries, with
-- the columns their given SQL uses (approval bills, calc-list audit).
CREATE TABLE IF NOT EXISTS t_hsas_approvebill (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(10), fbillno VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_hsas_approvebillent (fentryid BIGINT PRIMARY KEY, fid BIGINT, fcalpersonid BIGINT, fcaltableid BIGINT, fauditstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_hsas_aproverviewent (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, ftploverviewid BIGINT, foverviewvalue DECIMAL(30, 10), fcurrencyid BIGINT);
