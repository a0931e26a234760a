/*
 * Stand-in for the platform's sharding HintCondition: a column, a filter type and the values that
 * pick the shards a query on a sharded table reads. The stand-in store is not sharded (see
 * ShardingHintContext), so nothing reads the condition back.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String column, FilterType filterType, Object value) {
    }
}
