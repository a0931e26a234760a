/*
 * Stand-in for the platform's sharding FilterType: how a sharding hint condition selects the
 * shards of a table (the code uses a value list, in_range).
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
