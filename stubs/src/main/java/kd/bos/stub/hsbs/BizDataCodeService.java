/*
 * Part of the platform stand-in: the business data code service of the payroll base app (hsbs
 * IHSBSBizDataCodeService), a host that is not rebuilt. It hands out codes made of the prefix and
 * a serial of 8 digits, keeping the last serial per prefix as a hsbs_bizdatacodeseq row
 * (prefix, lastno), so codes are not handed out twice.
 */
package kd.bos.stub.hsbs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataCodeService {

    public synchronized List<String> getBizDataCodes(String prefix, Integer count) {
        String key = prefix == null ? "" : prefix;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizdatacodeseq");
        DynamicObject seq = helper.queryOne("id,prefix,lastno", new QFilter[] {new QFilter("prefix", "=", key)});
        if (seq == null) {
            seq = helper.generateEmptyDynamicObject();
            seq.set("prefix", key);
        }
        long last = seq.getLong("lastno");
        List<String> codes = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            codes.add(key + String.format("%08d", last + i));
        }
        seq.set("lastno", last + count);
        helper.saveOne(seq);
        return codes;
    }
}
