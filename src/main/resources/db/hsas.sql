-- Tables of the payroll module that its given SQL names, with the columns that SQL uses (fid is
-- the row id; the _l tables hold one row per row and language).
CREATE TABLE t_hsas_paydetail (fid BIGINT PRIMARY KEY, fabandonedres VARCHAR(255));
CREATE TABLE t_hsas_paydetail_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fabandonedres VARCHAR(255));
CREATE TABLE t_hsas_payaccountcfg (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fmodifierid BIGINT);
