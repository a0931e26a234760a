-- Tables of the salary file and the records linked to it that the given SQL of SalaryFileDBHelper
-- joins (current versions of pay settings and item group configs, by salary file).
CREATE TABLE t_hsas_salaryfile (fid BIGINT PRIMARY KEY);
CREATE TABLE t_hsas_paysetting (fid BIGINT PRIMARY KEY, fsalaryfileid BIGINT, fiscurrentversion CHAR(1));
CREATE TABLE t_hsas_itemgrpcfg (fid BIGINT PRIMARY KEY, fsalaryfileid BIGINT, fiscurrentversion CHAR(1));
