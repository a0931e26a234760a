-- The entry table of the bank account change bill (hsas_acctmodifybill.entryentity), with the
-- columns its given SQL uses.
CREATE TABLE t_hsas_acctmodifybillent (fentryid BIGINT PRIMARY KEY, fmodifyperbankcard BIGINT);
