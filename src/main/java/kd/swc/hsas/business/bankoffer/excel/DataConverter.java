/*
 * A converter of the values a bank offer file reads or writes into type T. The project's own
 * converters extend BaseDataConverter, which holds the shared static conversions.
 */
package kd.swc.hsas.business.bankoffer.excel;

public interface DataConverter<T> {
}
