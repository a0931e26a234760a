/*
 * Stand-in for the platform's ShardingHintContext: the scope in which queries of a sharded table
 * read only the shards the hint conditions pick. The stand-in store is one unsharded table per
 * entity, so a query reads every row whatever the hint, which gives the same rows; opening and
 * closing the scope does nothing else.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
