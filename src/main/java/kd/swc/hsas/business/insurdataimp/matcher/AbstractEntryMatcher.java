/*
 * Maps imported insurance-fee rows onto the entry rows of existing bills, and parses and rounds
 * their numeric values. matchEntries first indexes the import records by primary key and calls the
 * initBeforeMatch hook once. It then pairs each target object with its record, builds a per-bill
 * index of raw entry values, and passes control to the subclass hooks. The numeric helpers strip
 * separators and percent signs, check the format and digit limit, and record a ParseError with a
 * spreadsheet column reference on failure. They then scale the value using the precision and
 * rounding ids of an insurance item loaded by loadInsurItems.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.EntryRawValueMapping;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.FieldErrorCollector;
import kd.swc.hsbp.common.enums.DataPrecisionEnum;
import kd.swc.hsbp.common.enums.DataRoundEnum;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;

/**
 * Abstract base class for insurance fee data entry matching operations.
 * 
 * This class provides common infrastructure for all insurance entry matcher
 * implementations, including:
 * 	Loading insurance item metadata from the database.
 *  Building index structures for efficient entry-to-bill-data mapping.
 *  Parsing, validating, and formatting numeric values with decimal
 *      precision and rounding modes.
 *  Managing column-to-header name mappings for error messages.
 * 
 * Subclasses should implement the abstract hook methods 
 * {@link #processOneEntry}, {@link #onEmptyEntryCollection}, 
 * and {@link #processEntryCollection} to define strategy-specific behavior.
 *
 *
 * @see IEntryMatcher
 */
public abstract class AbstractEntryMatcher implements IEntryMatcher {

	/** Log */
	protected final Log log = LogFactory.getLog(this.getClass());

	/** Business module resource identifier for error messages */
	private static final String RES_MODULE = "swc-hsas-business";

	/**
	 * Regex pattern for numeric validation.
	 * Matches numbers with up to 13 integer digits and optional decimal places
	 * (e.g., "123", "123.45", "999999999999999")
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d{1,13}(\\.\\d+)?$");

	/** Data type identifier for numeric fields */
	protected static final long DATA_TYPE_NUMBER = 1010L;

	/** Data type identifier for amount fields */
	protected static final long DATA_TYPE_AMOUNT = 1020L;

	/** Column-to-header name mapping: colIndex -> businessDataName */
	private Map<Integer, String> colToHeaderNameMapping;

	/** Whether the row-level import result column is present in templates */
	protected boolean hasImportResultCol;

	// ================================ Abstract Methods
	// ================================

	/**
	 * Processes a single entry row for import data validation and matching.
	 * 
	 * This method performs entry-level validation and field setting for
	 * a single entry row in the target bill. Subclasses implement this to
	 * handle strategy-specific matching logic (PK matching vs. insurance
	 * item type matching).
	 * 
	 * @param entryRow the dynamic object representing the entry row
	 * @param billData the corresponding import data for this entry
	 * @param entryIndex pre-built index of raw values by entry row and field key
	 * 				     structure: {rowPkId -> {fieldKey ->
	 * 					EntryRawValueMapping}}
	 * @return true if the entry was successfully processed and should be counted,
	 * 		   false if it should be skipped
	 */
	protected abstract boolean processOneEntry(DynamicObject entryRow,
			SWCImportBillData billData,
			Map<Long, Map<String, EntryRawValueMapping>> entryIndex);

	/**
	 * Handles the case when no entry rows exist in a bill.
	 * 
	 * This is a hook method called when a bill has no associated entry rows.
	 * Subclasses implement this to perform any necessary handling.
	 * 
	 * @param billData the import data that has no entry rows
	 */
	protected abstract void onEmptyEntryCollection(SWCImportBillData billData);

	// ================================ Public Method
	// ================================

	@Override
	public void matchEntries(List<DynamicObject> dynamicObjects,
			List<SWCImportBillData> billDataList) {

		// Build pkId -> billData mapping
		Map<Object, SWCImportBillData> pkToBillData = buildPkToBillDataMap(billDataList);
		// Runs once, after the lookup map is built and before any bill is visited, so state
		// prepared here is visible to every processOneEntry call. It receives the full, unfiltered
		// lists, including objects that have no import record.
		initBeforeMatch(dynamicObjects, billDataList);

		for (DynamicObject dy : dynamicObjects) {
			// The lookup relies on equals between the entity's pk value and the record's pkId, so
			// both must have the same boxed type. Target objects with no matching record are
			// skipped silently.
			SWCImportBillData billData = pkToBillData.get(dy.getPkValue());
			if (billData == null) {
				continue;
			}
			DynamicObjectCollection entryCollection = dy
					.getDynamicObjectCollection(getEntryEntityKey());
			// A null or empty entry collection reaches only onEmptyEntryCollection. No entry index
			// is built for it and processEntryCollection is not called.
			if (entryCollection == null || entryCollection.isEmpty()) {
				// 当前单据没有任何分录，需要跳过后续的分录处理逻辑
				onEmptyEntryCollection(billData);
				continue;
			}
			// Build entry mappings index for this bill only
			Map<Long, Map<String, EntryRawValueMapping>> entryIndex = buildEntryMappingIndex(
					billData);
			// The index is rebuilt for each bill from that bill's own raw mappings only, so
			// subclasses never see entry values that belong to another bill.
			processEntryCollection(entryCollection, billData, entryIndex);
		}
	}

	/**
	 * Processes all entries within an entry collection.
	 * 
	 * Subclasses implement this to iterate through entries and call
	 * {@link #processOneEntry} for each row.
	 * 
	 * @param entryCollection the collection of entry rows to process
	 * @param billData the corresponding import data record
	 * @param entryIndex pre-built index for entry lookup
	 */
	protected abstract void processEntryCollection(
			DynamicObjectCollection entryCollection, SWCImportBillData billData,
			Map<Long, Map<String, EntryRawValueMapping>> entryIndex);

	// ================================ Template Methods for Subclasses
	// ================================

	/**
	 * Initializes any necessary state before entry matching begins.
	 * 
	 * Subclasses can override this to perform pre-matching setup such as
	 * loading reference data for PK-based matching. The default implementation
	 * does nothing.
	 * 
	 * @param targetEntities the target entity objects (base data)
	 * @param billDataList the list of import data records
	 */
	protected void initBeforeMatch(List<DynamicObject> targetEntities,
			List<SWCImportBillData> billDataList) {
	}

	// ================================ Database and Mapping Helper Methods
	// ================================

	/**
	 * Loads insurance item definitions from the database.
	 * 
	 * Queries all insurance items from sitbs_insuranceitem with pre-loaded
	 * relationships to insurance type, currency, data type, precision, and
	 * rounding configuration.
	 * 
	 * @return array of dynamic objects representing all insurance items
	 */
	protected DynamicObject[] loadInsurItems() {
		// The empty filter array applies no condition, so every insurance item is loaded. The
		// dotted reference paths preload exactly the properties that buildInsurItemInfo reads
		// afterwards.
		return BusinessDataServiceHelper.load("sitbs_insuranceitem",
				"id,group.id,group.currency.id,group.currency.amtprecision,group.currency.sign,"
						+ "insurancetypeattr.id,datatype.id,dataprecision.id,dataround.id",
				new QFilter[] {});
	}

	/**
	 * Extracts insurance item metadata from a dynamic object.
	 * 
	 * Encapsulates all relevant insurance item properties into a structured
	 * object for use in downstream processing.
	 * 
	 * @param item the dynamic object for an insurance item from the database
	 * @return InsurItemInfo containing extracted metadata
	 */
	protected InsurItemInfo buildInsurItemInfo(DynamicObject item) {
		// Each getter reads one of the reference paths listed in loadInsurItems. A property added
		// here must also be added to that select list, or it will not be loaded.
		InsurItemInfo info = new InsurItemInfo();
		info.itemId = item.getLong("id");
		info.welfareTypeId = item.getLong("group.id");
		info.currencyId = item.getLong("group.currency.id");
		info.amountPrecision = item.getInt("group.currency.amtprecision");
		info.currencySign = item.getString("group.currency.sign");
		info.insurancePropId = item.getLong("insurancetypeattr.id");
		info.dataTypeId = item.getLong("datatype.id");
		info.dataPrecisionId = item.getLong("dataprecision.id");
		info.dataRoundId = item.getLong("dataround.id");
		return info;
	}

	/**
	 * Parses a string value to BigDecimal and applies decimal scale and
	 * rounding.
	 * 
	 * Steps:
	 * 1. Parse numeric value from string (strip commas and % sign)
	 * 2. Validate numeric format per NUMBER_PATTERN
	 * 3. Apply decimal precision and rounding mode
	 * 4. Return null if parsing fails or any step encounters an error
	 * 
	 * @param billData the import data record (for error collection)
	 * @param trimmedValue the trimmed string value to parse
	 * @param info the insurance item info (null if not yet resolved, returns
	 * 			   null)
	 * @param colIndex the column index for error reporting
	 * @param headerName the column header name for error messages
	 * @param rowIndex the row index for error reporting
	 * @return BigDecimal with scale/rounding applied, or null on parse failure
	 */
	protected BigDecimal parseAndApplyScale(SWCImportBillData billData,
			String trimmedValue, InsurItemInfo info, int colIndex, String headerName,
			int rowIndex) {
		// Thousands separators are removed before any check, so "1,234.5" continues as "1234.5".
		// The 13-digit limit below therefore counts digits without commas.
		trimmedValue = trimmedValue.replace(",", "");

		boolean isPercent = trimmedValue.endsWith("%");
		if (isPercent) {
			// Only one trailing percent sign is stripped, and the remainder is trimmed again, so
			// "12.5 %" becomes "12.5".
			trimmedValue = trimmedValue.substring(0, trimmedValue.length() - 1).trim();
		}

		BigDecimal value = null;
		try {
			// value stays null if isRealNumber rejects the text or the BigDecimal constructor
			// throws. Both cases fall through to the same format error below.
			if (SWCNumberValidateUtils.isRealNumber(trimmedValue)) {
				value = new BigDecimal(trimmedValue);
			}
		} catch (NumberFormatException ex) {
			log.error("AbstractEntryMatcher.parseAndApplyScale: ", ex);
		}

		if (value == null) {
			// Without the result column, the column index is shifted by one before it is converted
			// to a column label. For example, colIndex 2 is passed to convertToExcelColumn as 3,
			// so the message matches the sheet the user sees.
			int colOffset = hasImportResultCol ? 0 : 1;
			String colLetter = FieldErrorCollector.convertToExcelColumn(colIndex + colOffset);
			billData.addParseError(new ParseError(rowIndex, colIndex, null, headerName,
					trimmedValue, "INSUR_ITEM_VALUE_ERROR",
					HSBPErrInfoEnum.BIZ_IMPORT_ERR_DATA_FORMAT.getStrFormatDesc(colLetter,
							headerName, trimmedValue)));
			// The error is recorded on billData before returning, so a null result always comes
			// with a ParseError for this cell.
			return null;
		}

		if (isPercent) {
			// The percent conversion happens on the parsed value: "12.5%" yields 0.125. The
			// pattern check below still runs on the text "12.5".
			value = value.movePointLeft(2);
		}

		// The pattern allows 1 to 13 digits, then optionally a dot and at least one digit, with no
		// sign or exponent. "12345678901234" (14 digits) is rejected here with the
		// precision-overflow message, whose "13" mirrors that limit.
		if (!NUMBER_PATTERN.matcher(trimmedValue).matches()) {
			int colOffset = hasImportResultCol ? 0 : 1;
			String colLetter = FieldErrorCollector.convertToExcelColumn(colIndex + colOffset);
			billData.addParseError(new ParseError(rowIndex, colIndex, null, headerName,
					trimmedValue, "INSUR_ITEM_VALUE_ERROR",
					HSBPErrInfoEnum.BIZ_IMPORT_ERR_PRECISION_OVERFLOW.getStrFormatDesc(
							colLetter, headerName, trimmedValue, "13")));
			return null;
		}

		// With no resolved item, the text is still fully validated and any errors are recorded,
		// but no scaled value is returned.
		if (info == null) {
			return null;
		}
		return applyScale(value, info.dataPrecisionId, info.dataRoundId);
	}

	/**
	 * Applies decimal scale and rounding to a BigDecimal value.
	 * 
	 * Uses precision and rounding mode configured per insurance item.
	 * 
	 * @param value the BigDecimal value to scale
	 * @param info the insurance item info containing precision and rounding
	 *             configuration
	 * @return scaled BigDecimal with proper rounding applied
	 */
	protected BigDecimal applyScale(BigDecimal value, InsurItemInfo info) {
		// A null value passes straight through, so callers can chain this call on an optional
		// parse result.
		if (value == null) {
			return null;
		}
		return applyScale(value, info.dataPrecisionId, info.dataRoundId);
	}

	/**
	 * Applies decimal scale and rounding mode to a BigDecimal value.
	 * 
	 * Internal helper that converts IDs to enums and performs the actual
	 * scaling operation.
	 * 
	 * @param value the BigDecimal value to scale
	 * @param dataPrecisionId the database ID for decimal precision
	 * @param dataRoundId the database ID for rounding mode
	 * @return scaled BigDecimal with proper rounding applied
	 */
	private BigDecimal applyScale(BigDecimal value, Long dataPrecisionId, Long dataRoundId) {
		// The scale comes from the precision id and the rounding mode from the round id. For
		// example, with a scale of 2 and HALF_UP, 12.345 becomes 12.35.
		int scale = DataPrecisionEnum.scaleById(dataPrecisionId);
		RoundingMode roundingMode = resolveRoundingMode(dataRoundId);
		BigDecimal lastVal = value.setScale(scale, roundingMode);
		// Any result equal to zero is replaced by BigDecimal.ZERO, which has scale 0. For example,
		// -0.001 rounded to 0.00 is returned as plain 0, so zero values lose their scale and sign.
		if (BigDecimal.ZERO.compareTo(lastVal) == 0) {
			lastVal = BigDecimal.ZERO;
		}
		return lastVal;
	}

	/**
	 * Resolves rounding mode from database ID.
	 * 
	 * Maps database IDs to JDK RoundingMode enum values.
	 * 
	 * @param dataRoundId the database ID for rounding mode
	 * @return corresponding JDK RoundingMode (defaults to HALF_UP)
	 */
	private RoundingMode resolveRoundingMode(Long dataRoundId) {
		// A null, zero or negative id falls back to HALF_UP without scanning the enum.
		if (dataRoundId == null || dataRoundId <= 0)
			return RoundingMode.HALF_UP;
		// The scan compares each constant's database id with the given id. An id that matches no
		// constant also ends in HALF_UP.
		for (DataRoundEnum roundEnum : DataRoundEnum.values()) {
			if (roundEnum.getDbId() == dataRoundId.longValue())
				return mapToRoundingMode(roundEnum);
		}
		return RoundingMode.HALF_UP;
	}

	/**
	 * Converts DataRoundEnum to JDK RoundingMode.
	 * 
	 * @param roundEnum the DataRoundEnum value
	 * @return corresponding JDK RoundingMode
	 */
	private RoundingMode mapToRoundingMode(DataRoundEnum roundEnum) {
		switch (roundEnum) {
		case ROUND:
			return RoundingMode.HALF_UP;
		case ROUNDDOWN:
			// DOWN truncates toward zero: at scale 2, 1.239 becomes 1.23 and -1.239 becomes -1.23.
			return RoundingMode.DOWN;
		case ROUNDUP:
			// UP rounds away from zero: at scale 2, 1.231 becomes 1.24.
			return RoundingMode.UP;
		default:
			return RoundingMode.HALF_UP;
		}
	}

	/**
	 * Builds a mapping from bill primary keys to import data records.
	 * 
	 * Maps each bill's pkId to its corresponding SWCImportBillData for quick
	 * lookup during entry processing.
	 * 
	 * @param billDataList list of import data records to index
	 * @return map from pkId -> SWCImportBillData
	 */
	protected Map<Object, SWCImportBillData> buildPkToBillDataMap(
			List<SWCImportBillData> billDataList) {
		// Plain HashMap keyed by the raw pk object, so lookups depend on equals and hashCode of
		// the pk type.
		Map<Object, SWCImportBillData> map = new HashMap<>();
		for (SWCImportBillData bd : billDataList) {
			// Records without a pkId cannot be paired with any target object and are left out. If
			// two records share a pkId, the later one wins.
			if (bd.getPkId() != null) {
				map.put(bd.getPkId(), bd);
			}
		}
		return map;
	}

	/**
	 * Builds an index of entry raw value mappings for fast lookup.
	 * 
	 * Creates a nested map structure: entryPkId -> fieldKey ->
	 * EntryRawValueMapping
	 * for O(1) access to specific entry field values during processing.
	 * 
	 * @param billData the import data record containing entry mappings
	 * @return nested map: {entryPkId -> {fieldKey -> EntryRawValueMapping}}
	 */
	protected Map<Long, Map<String, EntryRawValueMapping>> buildEntryMappingIndex(
			SWCImportBillData billData) {
		Map<Long, List<EntryRawValueMapping>> rawMappings = billData.getEntryRawValueMappings();
		// Sized from the raw map so that inserting one entry per entry pk does not trigger a
		// resize.
		Map<Long, Map<String, EntryRawValueMapping>> index = new HashMap<>(rawMappings.size());
		for (Map.Entry<Long, List<EntryRawValueMapping>> entry : rawMappings.entrySet()) {
			Long entryPkId = entry.getKey();
			Map<String, EntryRawValueMapping> fieldMap = new HashMap<>(entry.getValue().size());
			for (EntryRawValueMapping m : entry.getValue()) {
				// If two mappings in one entry share a field key, the later one replaces the
				// earlier in the index.
				fieldMap.put(m.getFieldKey(), m);
			}
			index.put(entryPkId, fieldMap);
		}
		return index;
	}

	// ================================ Getters and Setters
	// ================================

	/**
	 * Gets the column-to-header name mapping.
	 * 
	 * @return map: colIndex -> businessDataName
	 */
	protected Map<Integer, String> getColToHeaderNameMapping() {
		// Returns null until setColToHeaderNameMapping is called. getHeaderName handles that case.
		return colToHeaderNameMapping;
	}

	/**
	 * Sets the column-to-header name mapping.
	 * 
	 * Should be called before matchEntries to preset header name mappings that
	 * are available from template parsing.
	 * 
	 * @param colToHeaderNameMapping map: colIndex ->
	 * 		  businessDataName
	 */
	@Override
	public void setColToHeaderNameMapping(Map<Integer, String> colToHeaderNameMapping) {
		// The given map is stored by reference, so later changes the caller makes to it are seen
		// by getHeaderName.
		this.colToHeaderNameMapping = colToHeaderNameMapping;
	}

	/**
	 * Returns whether the template includes the row-level import result column.
	 */
	public boolean isHasImportResultCol() {
		return hasImportResultCol;
	}

	/**
	 * Sets whether the template includes the row-level import result column.
	 * Affects column offset calculation in error reporting.
	 */
	@Override
	public void setHasImportResultCol(boolean hasImportResultCol) {
		// Read by parseAndApplyScale when it builds the column label for error messages. Set it
		// before matchEntries so the reported columns line up.
		this.hasImportResultCol = hasImportResultCol;
	}

	/**
	 * Retrieves the header name for a given column index.
	 * 
	 * @param colIndex the column index to look up
	 * @return the header name, or empty string if no mapping exists
	 */
	protected String getHeaderName(int colIndex) {
		if (colToHeaderNameMapping == null) {
			return "";
		}
		// An unmapped column, like an unset mapping, yields an empty header name rather than null.
		return colToHeaderNameMapping.getOrDefault(colIndex, "");
	}

	// ================================ Inner Class
	// ================================

	/**
	 * Insurance item metadata holder.
	 * 
	 * Encapsulates all essential insurance item properties loaded from the
	 * database to avoid repeated lookups during entry processing.
	 */
	protected static class InsurItemInfo {
		/** Insurance item ID */
		public Long itemId;
		/** Welfare type (group) ID */
		public Long welfareTypeId;
		/** Currency ID for this insurance item */
		public Long currencyId;
		/** Decimal precision for currency amounts */
		public int amountPrecision;
		/** Currency symbol (e.g., "$", "¥") */
		public String currencySign;
		/** Insurance type/property ID */
		public Long insurancePropId;
		/** Data type ID */
		public Long dataTypeId;
		/** Decimal precision for numeric values */
		public Long dataPrecisionId;
		/** Rounding mode ID */
		public Long dataRoundId;
	}
}
