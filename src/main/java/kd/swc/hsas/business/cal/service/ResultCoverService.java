/*
 * Holds the shared logic behind payroll result cover; concrete subclasses supply the saving,
 * recalculation, cache and import steps. This class builds the Excel import template, checks
 * imported rows and API requests against calculation status and data permissions, and starts
 * recalculation. The template writers fill fixed rows: the task name in row 0, an optional hint in
 * row 1 and the header in row 2, then set column styles and widths. Row checks report problems by
 * appending maps built by assembleErrMap and collect accepted person ids in a list the caller
 * owns. Two static single-thread executors run log saves and imported-data saves in the
 * background, shared by every instance.
 */
package kd.swc.hsas.business.cal.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverDataSaveTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Declares no instance fields, so the only state shared between calls is the static executors and
 * the static status lists.
 */
public abstract class ResultCoverService {
	private static final Log logger = LogFactory.getLog(ResultCoverService.class);
	/**
	 * 操作日志保存线程池
	 */
	public static final ExecutorService saveLogExecutorService = ThreadPools.newExecutorService("resultCoverLogSave", 1);
	/**
	 * 保存导入的数据线程池
	 */
	public static final ExecutorService saveImportDataExecutorService = ThreadPools.newExecutorService("resultCoverImportDataSave", 1);

	/**
	 * 每页记录数
	 */
	public static final int PAGE_SIZE = 1000;

	/**
	 * Holds the same string that every loadKDString call in this class passes literally as its
	 * resource project.
	 */
	public static final String systemType = "swc-hsas-business";

	/**
	 * 开启个税时允许覆盖的核算状态
	 */
	public static final List<String> taxOnCalStatusList = Arrays.asList(
			CalStateEnum.UNCAL.getCode(),
			CalStateEnum.PARTIAL_CALED.getCode(),
			CalStateEnum.PRECAL_ERROR.getCode(),
			CalStateEnum.ALL_CALED.getCode(),
			CalStateEnum.PUSHTAX_ERROR.getCode(),
			CalStateEnum.PULLTAX_ERROR.getCode(),
			CalStateEnum.TAXCAL_ERROR.getCode(),
			CalStateEnum.AFTERCAL_ERROR.getCode(),
			CalStateEnum.CANCELCAL_ERROR.getCode());
	/**
	 * 未开启个税时允许覆盖的核算状态
	 */
	public static final List<String> taxOffCalStatusList = Arrays.asList(
			CalStateEnum.UNCAL.getCode(),
			CalStateEnum.PARTIAL_CALED.getCode(),
			CalStateEnum.PRECAL_ERROR.getCode(),
			CalStateEnum.ALL_CALED.getCode(),
			CalStateEnum.AFTERCAL_ERROR.getCode(),
			CalStateEnum.CANCELCAL_ERROR.getCode());

	/**
	 * 已计算的核算状态
	 */
	public static final List<String> caledStatusList = Arrays.asList(
			CalStateEnum.PARTIAL_CALED.getCode(),
			CalStateEnum.ALL_CALED.getCode()
	);

	/**
	 * 保存并重新计算
	 */
	public abstract Map<String, Object> doSaveAndReCal(String tplType, boolean taxCalEnable, Long calTaskId, String coverType, String appId);

	/**
	 * 更新缓存数据
	 *
	 */
	public abstract Map<String, Object> doOnlySave(boolean taxCalEnable, String coverType, Long calTaskId, String appId);

	/**
	 * 移除缓存数据
	 *
	 */
	public abstract void removeCacheDataByIdList(String coverType, Long calTaskId, String appId, List<String> idList);


	/**
	 * 新增薪酬名单人数据到缓存
	 *
	 */
	public abstract void addNewPersonData(List<Long> personIdList, Long calTaskId, String coverType, String appId);

	/**
	 * 保存操作日志
	 *
	 */
	public abstract void saveOpLogData(List<String> opLogList, Long calTaskId, String appId);

	/**
	 * 导出excel模板
	 */
	public abstract void exportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable, boolean withDescSheet);

	/**
	 * 导出excel模板
	 */
	public void exportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable) {
		// Convenience overload that always asks for the description sheet by passing withDescSheet
		// as true.
		exportExcelTemplate(tplType, view, taxCalEnable, true);
	}

	/**
	 * 判断excel模板是否合法
	 *
	 */
	public abstract boolean checkExcelTemplate(List<Map<Integer, String>> excelDataList, Long calTaskId);

	/**
	 * 校验并封装可保存的数据，并保存到业务表
	 */
	public abstract void doSaveImportResultCoverData(String coverType, int sheetIndex, List<Long> personIdList, int rowCount,
													 Map<String, Map<String, String>> taskPersonMap, Map<Integer, String> headerMap,
													 List<Map<Integer, String>> excelDataList, Long calTaskId,
													 List<DynamicObject> coverDataList, List<Map<String, String>> errDataList,
													 List<DynamicObject> coverLogDataList, Map<Long,List<Long>> calBlockPersonMap, Boolean taxEnable);

	/**
	 * 计算本次重新计算的id集合
	 */
	public abstract List<Long> getNeedRecalPersonIdList(Long calTaskId, String appId);

	/**
	 * 查询任务指定币种精度
	 * */
	public int getTaskCurrencyPrecision(Long calTaskId) {
		// Reads the amount precision by following the task's payroll group version to its
		// currency. The task must exist, because the result of queryOne is dereferenced without a
		// null check.
		SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		String fields = "payrollgroupv.currency.amtprecision";
		DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
		// Returns the currency's count of decimal places, the kind of value checkAmount later
		// takes as its precision argument.
		int precision = taskInfo.getInt("payrollgroupv.currency.amtprecision");
		return precision;
	}

	/**
	 * 异步保存数据到数据库
	 *
	 * @param validCoverDataList
	 */
	public void saveImportData(List<DynamicObject> validCoverDataList, String coverType) {
		logger.info("saveImportData_begin");
		// Submission returns at once and the returned Future is discarded, so the caller neither
		// waits for the save nor sees whether it failed. The caller cannot rely on the rows being
		// stored when this method returns.
		CalResultCoverDataSaveTask task = new CalResultCoverDataSaveTask(validCoverDataList, coverType);
		saveImportDataExecutorService.submit(task);
	}

	/**
	 * 写导入模板任务名称行
	 *
	 * @param isErr
	 * @param sheet
	 * @param exportDescInfo
	 * @param isTemplate
	 * @param coverType
	 */
	public void writeTaskInfoRow(boolean isErr, SXSSFSheet sheet, Map<String, String> exportDescInfo, boolean isTemplate, String coverType) {
		//对描述信息栏设置样式
		CellStyle taskDescColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
				HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
		// Row 0 holds the label and the task name. With isErr the pair moves from columns 0-1 to
		// columns 1-2, which leaves column 0 free.
		addRowInfo(isErr, 0, sheet, exportDescInfo.get("taskName"),
				ResManager.loadKDString("核算任务名称", "ResultCoverService_24", "swc-hsas-business", new Object[0]),
				taskDescColumnStyle);
		// Only templates get the hint in row 1. Its text depends on the cover type and on whether
		// salary item names may repeat, because with repeats allowed an item has to be written as
		// code plus joiner plus name.
		if (isTemplate) {
			//第二行
			SXSSFRow headRow = sheet.createRow(1);
			// The hint starts in the same column as the row 0 label and takes the same isErr
			// shift.
			SXSSFCell descCell = headRow.createCell(isErr ? 1 : 0);
			String descMsg;
			if (SWCStringUtils.equals("2", coverType)) {
				// Reads the system parameter on every call, so a change to it affects the next
				// template generated.
				if (SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName()) {
					descMsg = ResManager.loadKDString(
							"选中灰色标题行，查看字段录入要求。当下载的模板不带薪酬项目时，\"备注\"列后为薪酬项目列（填写薪酬项目编码+拼接符+名称），可直接在Excel中增加和删除。可覆盖的薪酬项目详见\"导入说明\"页签。",
							"ResultCoverService_41",
							"swc-hsas-business", new Object[0]);
				} else {
					descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求。当下载的模板不带薪酬项目时，\"备注\"列后为薪酬项目列（填写薪酬项目名称），可直接在Excel中增加和删除。可覆盖的薪酬项目详见\"导入说明\"页签。",
							"ResultCoverService_23",
							"swc-hsas-business", new Object[0]);
				}
			} else {
				if (SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName()) {
					descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求。\"薪酬项目\"列请填写薪酬项目编码+拼接符+名称，对于无需覆盖的数据行请务必删除。详见\"导入说明\"页签。",
							"ResultCoverService_42",
							"swc-hsas-business", new Object[0]);
				} else {
					descMsg = ResManager.loadKDString("选中灰色标题行，查看字段录入要求，对于无需覆盖的数据行请务必删除。详见“导入说明”页签。",
							"ResultCoverService_28",
							"swc-hsas-business", new Object[0]);
				}
			}
			descCell.setCellValue(descMsg);
			// A new font and a fresh style are created here instead of reusing
			// taskDescColumnStyle. That way, setting color index 10 on the font does not restyle
			// row 0.
			Font font = sheet.getWorkbook().createFont();
			CellStyle descColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
					HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
			font.setColor((short) 10);
			descColumnStyle.setFont(font);
			descCell.setCellStyle(descColumnStyle);
		}
	}

	/**
	 * 写导出标题行
	 *
	 * @param sheet
	 * @param coverType 覆盖类型
	 */
	public void writeExportHeadRow(SXSSFSheet sheet, String coverType, Long taskId, String tplType) {
		// Delegates with a null calculation template id. The id is only read when tplType is "3",
		// so callers with other template types can use this form.
		writeExportHeadRow(sheet, coverType, taskId, tplType, null);
	}

	/**
	 * 写导出标题行
	 *
	 * @param sheet
	 * @param coverType  覆盖类型
	 * @param taskId     核算任务id
	 * @param tplType    模板类型
	 * @param calTplId
	 */
	public void writeExportHeadRow(SXSSFSheet sheet, String coverType, Long taskId, String tplType, Long calTplId) {
		// One drawing per sheet; every header comment below is created from it.
		SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
		//标题列
		SXSSFRow headRow = sheet.createRow(2);
		// Two identical calls produce two distinct style objects. Only redColumnStyle later
		// receives the font with color index 10, and it is used for the required proration
		// headers, so headColumnStyle stays unchanged.
		CellStyle headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
				HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
		CellStyle redColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
				HorizontalAlignment.LEFT, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
		//工号、姓名、档案编号
		SXSSFCell salaryFileNumberCell = headRow.createCell(2);
		SXSSFCell nameCell = headRow.createCell(1);
		SXSSFCell empNumberCell = headRow.createCell(0);
		empNumberCell.setCellValue(ResManager.loadKDString("工号", "ResultCoverService_27", "swc-hsas-business", new Object[0]));
		Comment empNumberCommon = getLongTextComment(drawingPatriarch, empNumberCell);
		// Both identity columns carry the same note: at least one of employee number or file
		// number is needed, and the file number wins when both are filled. checkPerson follows the
		// same order.
		empNumberCommon.setString(new XSSFRichTextString(ResManager.loadKDString("工号与档案编号至少填写一个，若同时填写则以档案编号匹配核算名单。",
				"ResultCoverService_37", "swc-hsas-business", new Object[0])));
		empNumberCell.setCellComment(empNumberCommon);
		empNumberCell.setCellStyle(headColumnStyle);
		nameCell.setCellValue(ResManager.loadKDString("姓名", "ResultCoverService_26", "swc-hsas-business", new Object[0]));
		nameCell.setCellComment(getComment(drawingPatriarch, nameCell, "text"));
		nameCell.setCellStyle(headColumnStyle);
		String fileNumer = ResManager.loadKDString("档案编号", "ResultCoverService_25", "swc-hsas-business", new Object[0]);
		salaryFileNumberCell.setCellValue(fileNumer);
		Comment salaryFileCommon = getLongTextComment(drawingPatriarch, salaryFileNumberCell);
		salaryFileCommon.setString(new XSSFRichTextString(ResManager.loadKDString("工号与档案编号至少填写一个，若同时填写则以档案编号匹配核算名单。",
				"ResultCoverService_37", "swc-hsas-business", new Object[0])));
		salaryFileNumberCell.setCellComment(salaryFileCommon);
		Font font = sheet.getWorkbook().createFont();
		font.setColor((short) 10);
		redColumnStyle.setFont(font);
		// Columns after the fixed identity columns 0 to 2 start at index 3. For cover type "2",
		// itemIndex ends one past the last header written and then drives setSheetColumnWidth.
		int itemIndex = 3;
		List<Integer> salaryItemColIndexList = new ArrayList<>();
		if (SWCStringUtils.equals("2", coverType)) {
			//获取本次核算任务的所有允许结果数据覆盖的薪酬项目信息，key为薪酬项目名称，value为项目信息
			CalResultCoverService service = new CalResultCoverService();
			Map<String, Map<String, String>> salaryItemMapTemp = null;
			if ("3".equals(tplType)) {
				salaryItemMapTemp = service.getAndFilterResultCoverItemByCalTplId(calTplId, taskId);
			} else {
				salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(taskId);
			}
			// Item columns are written only for template types "1" and "3"; any other type gets
			// just the memo column after the identity columns. Example: two allowed items produce
			// columns 3 and 4, the memo lands at 5, and itemIndex ends at 6.
			if (MapUtils.isNotEmpty(salaryItemMapTemp) && (SWCStringUtils.equals("1", tplType) || "3".equals(tplType))) {
				for (Map.Entry<String, Map<String, String>> entry : salaryItemMapTemp.entrySet()) {
					Map<String, String> itemDataMap = entry.getValue();
					String allowResultCover = itemDataMap.get("allowresultcover");
					String itemId = itemDataMap.get("itemid");
					String dataType = itemDataMap.get("datatype");
					// Skips items not flagged "1" for result cover or lacking an id. Column order
					// follows the map's iteration order.
					if (SWCStringUtils.equals("1", allowResultCover) && SWCStringUtils.isNotEmpty(itemId)) {
						SXSSFCell itemCell = headRow.createCell(itemIndex++);
						itemCell.setCellValue(entry.getKey());
						itemCell.setCellComment(getComment(drawingPatriarch, itemCell, dataType));
						itemCell.setCellStyle(headColumnStyle);
						// Keeps the column positions so their widths can be recomputed from the
						// caption further down.
						salaryItemColIndexList.add(itemCell.getColumnIndex());
					}
				}
			}
			SXSSFCell memoCell = headRow.createCell(itemIndex++);
			memoCell.setCellValue(ResManager.loadKDString("备注", "ResultCoverService_34", "swc-hsas-business", new Object[0]));
			memoCell.setCellComment(getComment(drawingPatriarch, memoCell, "text"));
			memoCell.setCellStyle(headColumnStyle);
		} else {
			// The proration headers fill columns 3 to 7, while itemIndex is set to 7, so
			// setSheetColumnWidth doubles columns 0 to 6.
			itemIndex = 7;
			addProrationHeadCell(headRow, headColumnStyle, drawingPatriarch, redColumnStyle);
		}

		//设置标题列宽度
		setSheetColumnWidth(sheet, itemIndex);
		// For the proration layout, column 3 (the salary item column) is doubled a second time,
		// ending at four times its default width.
		if (!SWCStringUtils.equals("2", coverType)) {
			sheet.setColumnWidth(3, sheet.getColumnWidth(3) * 2);
		}
		// With repeated names allowed, item captions hold code and name. Each item column's width
		// is therefore replaced, not doubled, by a width derived from the caption's UTF-8 byte
		// count.
		if (SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName() && !salaryItemColIndexList.isEmpty()) {
			for(Integer colIndex : salaryItemColIndexList) {
				String caption = headRow.getCell(colIndex).getStringCellValue();
				sheet.setColumnWidth(colIndex, calcColumnWidth(caption));
			}
		}
		// The file number header gets its style last; it uses the same headColumnStyle as the
		// other identity headers.
		salaryFileNumberCell.setCellStyle(headColumnStyle);
	}

	public void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) {
		// storeFile saves the workbook under the hsas app and the hsas_coverdata entity and
		// returns a URL. An empty URL means no download starts and no message is raised here.
		String url = SWCExportDataHelper.storeFile(wb, fileName, "hsas", "hsas_coverdata");
		if (SWCStringUtils.isNotEmpty(url)) {
			view.download(url);
		}
	}

	public abstract SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook sxssfWorkbook, Boolean taxCalEnable, Long calTaskId);

	/**
	 * 合并单元格
	 */
	public void mergeCell(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
		// CellRangeAddress bounds are zero-based and inclusive at both ends, so rows 0 to 0 and
		// columns 0 to 1 merge two cells of row 0.
		CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
		sheet.addMergedRegion(region);
	}

	/**
	 * 定义结果覆盖描述sheet前五列列宽
	 */
	public void setDescSheetColumnWidth(SXSSFSheet sheet) {
		// Multiplies the current width of columns 0 to 4 by four. Because it reads the existing
		// width, calling it twice multiplies by sixteen.
		for (int i = 0; i < 5; i++) {
			int columnWidth = sheet.getColumnWidth(i);
			sheet.setColumnWidth(i, columnWidth * 4);
		}
	}

	public void writeDescSheet(SXSSFSheet sheet, Boolean taxCalEnable, int index) {
		// index is the first column of the two-column status table. Every row writes a label at
		// index and a tick or a blank at index + 1.
		CellStyle commonColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
				HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
		CellStyle boldColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
				HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
		CellStyle yellowColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
				HorizontalAlignment.CENTER, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(), true);
		//自动换行
		commonColumnStyle.setWrapText(true);
		// The bold font is shared by boldColumnStyle and yellowColumnStyle, so any later change to
		// it affects both.
		Font font = sheet.getWorkbook().createFont();
		font.setBold(true);
		boldColumnStyle.setFont(font);
		yellowColumnStyle.setFont(font);
		//第一行，允许进行结果覆盖的核算状态
		SXSSFRow row0 = sheet.createRow(0);
		// POI row heights are in twentieths of a point, so 400 means 20 points.
		row0.setHeight((short) 400);
		addRowCellInfo(row0, index, commonColumnStyle,
				ResManager.loadKDString("允许进行结果覆盖的核算状态：", "ResultCoverService_9", "swc-hsas-business", new Object[0]));
		addRowCellInfo(row0, index + 1, commonColumnStyle, "");
		//第二行，核算状态/是否允许进行覆盖
		SXSSFRow row1 = sheet.createRow(1);
		row1.setHeight((short) 400);
		addRowCellInfo(row1, index, yellowColumnStyle,
				ResManager.loadKDString("覆盖时数据的核算状态", "ResultCoverService_10", "swc-hsas-business", new Object[0]));
		addRowCellInfo(row1, index + 1, yellowColumnStyle,
				ResManager.loadKDString("是否允许覆盖", "ResultCoverService_11", "swc-hsas-business", new Object[0]));
		//第三行
		SXSSFRow row3 = sheet.createRow(2);
		row3.setHeight((short) 400);
		addRowCellInfo(row3, index, commonColumnStyle,
				ResManager.loadKDString("未计算", "ResultCoverService_13", "swc-hsas-business", new Object[0]));
		addRowCellInfo(row3, index + 1, commonColumnStyle,
				ResManager.loadKDString("√", "ResultCoverService_14", "swc-hsas-business", new Object[0]));
		//第四行
		SXSSFRow row4 = sheet.createRow(3);
		row4.setHeight((short) 400);
		addRowCellInfo(row4, index, commonColumnStyle,
				ResManager.loadKDString("税前计算完成", "ResultCoverService_16", "swc-hsas-business", new Object[0]));
		addRowCellInfo(row4, index + 1, commonColumnStyle,
				ResManager.loadKDString("√", "ResultCoverService_14", "swc-hsas-business", new Object[0]));
		//第五行
		SXSSFRow row5 = sheet.createRow(4);
		row5.setHeight((short) 400);
		// taxCalEnable is unboxed here and must not be null. The labels written under each setting
		// list the same statuses as taxOnCalStatusList or taxOffCalStatusList, the sets
		// checkPerson enforces.
		if (taxCalEnable) {
			addRowCellInfo(row5, index, commonColumnStyle,
					ResManager.loadKDString("计算完成（未锁定）", "ResultCoverService_18", "swc-hsas-business", new Object[0]));
		} else {
			addRowCellInfo(row5, index, commonColumnStyle,
					ResManager.loadKDString("计算完成", "ResultCoverService_21", "swc-hsas-business", new Object[0]));
		}
		addRowCellInfo(row5, index + 1, commonColumnStyle,
				ResManager.loadKDString("√", "ResultCoverService_14", "swc-hsas-business", new Object[0]));
		//第六行
		SXSSFRow row6 = sheet.createRow(5);
		// Height 2200, which is 110 points, leaves room for up to six status names on separate
		// lines in one cell.
		row6.setHeight((short) 2200);
		if (taxCalEnable) {
			// The \r\n sequences show as separate lines because commonColumnStyle has text
			// wrapping switched on.
			addRowCellInfo(row6, index, commonColumnStyle,
					ResManager.loadKDString("税前计算失败\r\n推送个税失败\r\n个税计算失败\r\n获取个税失败\r\n税后计算失败（未锁定）\r\n计算回滚失败（未锁定）", "ResultCoverService_19", "swc-hsas-business", new Object[0]));
		} else {
			addRowCellInfo(row6, index, commonColumnStyle,
					ResManager.loadKDString("税前计算失败\r\n税后计算失败\r\n计算回滚失败", "ResultCoverService_22", "swc-hsas-business", new Object[0]));
		}
		addRowCellInfo(row6, index + 1, commonColumnStyle,
				ResManager.loadKDString("√", "ResultCoverService_14", "swc-hsas-business", new Object[0]));
		//第七行
		SXSSFRow row7 = sheet.createRow(6);
		row7.setHeight((short) 400);
		addRowCellInfo(row7, index, boldColumnStyle,
				ResManager.loadKDString("其余核算状态均不允许进行结果覆盖", "ResultCoverService_20", "swc-hsas-business", new Object[0]));
		addRowCellInfo(row7, index + 1, boldColumnStyle, "");
		//第八行
		SXSSFRow row8 = sheet.createRow(7);
		row8.setHeight((short) 400);
		addRowCellInfo(row8, index, boldColumnStyle,
				ResManager.loadKDString("如果薪酬项目定义了输出结果币种，导入时按照薪酬项目输出币种的值导入", "ResultCoverService_36", "swc-hsas-business", new Object[0]));
		addRowCellInfo(row8, index + 1, boldColumnStyle, "");
	}

	public void addRowCellInfo(SXSSFRow taskNameRow, int cellIndex, CellStyle taskDescColumnStyle, String value) {
		SXSSFCell cell = taskNameRow.createCell(cellIndex);
		cell.setCellValue(value);
		cell.setCellStyle(taskDescColumnStyle);
	}

	private void addProrationHeadCell(SXSSFRow headRow, CellStyle headColumnStyle, SXSSFDrawing drawingPatriarch,
									  CellStyle redColumnStyle) {
		// The proration headers fill columns 3 to 7: salary item, segment start date, segment end
		// date, cover value and memo. The first four carry a leading asterisk and redColumnStyle;
		// the memo uses the plain header style.
		int index = 3;
		SXSSFCell salaryItemCell = headRow.createCell(index++);
		salaryItemCell.setCellValue("*".concat(ResManager.loadKDString("薪酬项目", "ResultCoverService_4",
				"swc-hsas-business", new Object[0])));
		salaryItemCell.setCellStyle(redColumnStyle);
		salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell, SWCShowType.TEXT.getCode()));
		SXSSFCell startDateCell = headRow.createCell(index++);
		startDateCell.setCellValue("*".concat(ResManager.loadKDString("分段开始日期", "ResultCoverService_5",
				"swc-hsas-business", new Object[0])));
		startDateCell.setCellStyle(redColumnStyle);
		startDateCell.setCellComment(getComment(drawingPatriarch, startDateCell, SWCShowType.DATE.getCode()));
		SXSSFCell endDateCell = headRow.createCell(index++);
		endDateCell.setCellValue("*".concat(ResManager.loadKDString("分段结束日期", "ResultCoverService_6",
				"swc-hsas-business", new Object[0])));
		endDateCell.setCellStyle(redColumnStyle);
		endDateCell.setCellComment(getComment(drawingPatriarch, endDateCell, SWCShowType.DATE.getCode()));
		SXSSFCell coverValueCell = headRow.createCell(index++);
		coverValueCell.setCellValue("*".concat(ResManager.loadKDString("覆盖值", "ResultCoverService_7",
				"swc-hsas-business", new Object[0])));
		coverValueCell.setCellStyle(redColumnStyle);
		coverValueCell.setCellComment(getComment(drawingPatriarch, coverValueCell, SWCShowType.AMOUNT.getCode()));
		SXSSFCell memoCell = headRow.createCell(index++);
		memoCell.setCellValue(ResManager.loadKDString("备注", "ResultCoverService_34", "swc-hsas-business", new Object[0]));
		memoCell.setCellStyle(headColumnStyle);
		memoCell.setCellComment(getComment(drawingPatriarch, memoCell, SWCShowType.TEXT.getCode()));
	}

	private Comment getLongTextComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell) {
		int col = cell.getColumnIndex();
		int row = cell.getRowIndex();
		// The anchor runs from the cell's own column and row to three columns right and four rows
		// down, so this longer note gets a larger box than the one getComment makes.
		return drawingPatriarch.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, col, row, col + 3, row + 4));

	}

	/**
	 * 给excel单元格添加批注
	 *
	 */
	private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
		// The last four arguments span from the cell to one column right and two rows down. The
		// first four are offsets inside those cells and receive the same index numbers.
		Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(),
				cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2, cell.getColumnIndex(),
				cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2));
		String text = assembleCommentText(datatype);
		comment.setString(new XSSFRichTextString(text));
		return comment;
	}

	/**
	 * 构建excel的批注信息
	 *
	 * @param dataType 批注类型
	 */
	private String assembleCommentText(String dataType) {
		String text;
		// Amount and number share the numeric hint and date gets the date hint. Any other type,
		// including "text" or null, falls through to the text hint.
		if (SWCShowType.AMOUNT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
			text = ResManager.loadKDString("请填写数字格式。", "ResultCoverService_1",
					"swc-hsas-business", new Object[0]);
		} else if (SWCShowType.DATE.getCode().equals(dataType)) {
			text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。", "ResultCoverService_2",
					"swc-hsas-business", new Object[0]);
		} else {
			text = ResManager.loadKDString("请填写文本格式。", "ResultCoverService_3", "swc-hsas-business", new Object[0]);
		}
		return text;
	}

	/**
	 * 根据表头长度设置excel列宽
	 */
	public void setSheetColumnWidth(SXSSFSheet sheet, int columnSize) {
		// Doubles columns 0 through columnSize - 1 based on their current width, so repeated calls
		// compound. A columnSize of 0 does nothing.
		for (int i = 0; i < columnSize; i++) {
			int columnWidth = sheet.getColumnWidth(i);
			sheet.setColumnWidth(i, columnWidth * 2);
		}
	}

	private static int calcColumnWidth(String caption) {
		// Excel widths are counted in 1/256 of a character. The UTF-8 byte count stands in for the
		// display width, with a floor of 8. Example: a three-letter ASCII caption gives max(3, 8)
		// * 256 = 2048, while six Chinese characters (18 bytes) give 4608.
		return 256 * Math.max(caption.getBytes(StandardCharsets.UTF_8).length, 8);
	}

	/**
	 * 集中式表格设置行信息
	 *
	 * @param isErr                 是否错误信息文件
	 * @param index
	 * @param sheet
	 * @param value
	 * @param name
	 * @param taskDescColumnStyle
	 */
	private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name,
							CellStyle taskDescColumnStyle) {
		// Creates the row at index each time. Row 0 is filled by calling it with index 0, and
		// isErr shifts both cells one column right.
		SXSSFRow taskNameRow = sheet.createRow(index);
		SXSSFCell nameCell = taskNameRow.createCell(isErr ? 1 : 0);
		SXSSFCell valueCell = taskNameRow.createCell(isErr ? 2 : 1);
		nameCell.setCellValue(name);
		valueCell.setCellValue(value);
		nameCell.setCellStyle(taskDescColumnStyle);
		valueCell.setCellStyle(taskDescColumnStyle);
	}

	/**
	 * 创建其它列样式
	 *
	 * @param isTmpl          是否为模板类型
	 * @param precision       精度
	 * @param scale           小数位数
	 * @param columnType      字段展示类型
	 * @param alignment       对齐方式
	 * @param wb              Excel
	 * @param colorIndex      样式颜色
	 * @param needBoard       是否需要边框
	 */
	public CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType,
									HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex, boolean needBoard) {
		// 生成样式对象
		CellStyle headColumnStyle = wb.createCellStyle();
		short format;
		// 设置数据格式
		DataFormat dataFormat = wb.createDataFormat();
		// Template styles (isTmpl true) get only the date or text format. precision and scale are
		// read only when isTmpl is false.
		if (!isTmpl) {
			if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
				format = dataFormat.getFormat("yyyy-MM-dd");
			} else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
				// Amounts use the currency precision passed in, for example 2 gives 0.00; numbers
				// use the salary item's scale instead.
				String amountFormat = getAmountFormat(precision);
				format = dataFormat.getFormat(amountFormat);
			} else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
				String amountFormat = getAmountFormat(scale);
				format = dataFormat.getFormat(amountFormat);
			} else {
				format = dataFormat.getFormat("text");
			}
		} else {
			if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
				format = dataFormat.getFormat("yyyy-MM-dd");
			} else {
				format = dataFormat.getFormat("text");
			}
		}
		headColumnStyle.setDataFormat(format);
		// 设置边框
		if (needBoard) {
			headColumnStyle.setBorderBottom(BorderStyle.THIN);
			headColumnStyle.setBorderTop(BorderStyle.THIN);
			headColumnStyle.setBorderLeft(BorderStyle.THIN);
			headColumnStyle.setBorderRight(BorderStyle.THIN);
		}else {
			headColumnStyle.setBorderBottom(BorderStyle.HAIR);
			headColumnStyle.setBorderTop(BorderStyle.HAIR);
			headColumnStyle.setBorderLeft(BorderStyle.HAIR);
			headColumnStyle.setBorderRight(BorderStyle.HAIR);
		}
		// 设置背景前景色
		headColumnStyle.setFillForegroundColor(colorIndex);
		// The solid fill pattern is what makes the foreground color index visible as the cell
		// background.
		headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// 设置对齐方式
		headColumnStyle.setAlignment(alignment);
		headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		// The hidden flag only hides a cell's formula when the sheet is protected; it does not
		// hide the cell or its value.
		headColumnStyle.setHidden(true);
		return headColumnStyle;
	}

	/**
	 * 取amount（核算币别精度）/num（薪酬项目小数位数）的数据格式
	 *
	 */
	private String getAmountFormat(int precision) {
		// Builds 0, then a point and precision zeros: 2 gives 0.00, while 0 or any negative value
		// gives plain 0.
		StringBuilder format = new StringBuilder("0");
		if (precision > 0) {
			format.append('.');
			for (int i = 0; i < precision; i++) {
				format.append("0");
			}
		}
		return format.toString();
	}

	/**
	 * 执行核算，使用缓存中的uuid进行重新计算
	 *
	 * @param personIdList 本次需要重新计算的薪酬人员
	 * @param taskId       当前核算任务id
	 */
	public Map<String, Object> doReCal(String versionNo, List<Long> personIdList, Long taskId, String appId, CalPersonSplit calPersonSplit) throws Exception {
		Map<String, Object> map = null;
		CalTableCalService calService = new CalTableCalService();
		CalResultCoverService coverService = new CalResultCoverService();
		// Returns an empty map before touching the cache or the database when nobody needs
		// recalculating.
		if (SWCListUtils.isEmpty(personIdList)) {
			return new HashMap<>(0);
		}
		// Each task has its own cache region named calResultCover_<taskId>, and Locale.ROOT keeps
		// that key the same under any server locale. cacheUUID and the rule-version flag read from
		// it are passed into the calculation.
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
		String cacheUUID = appCache.get("cacheUUID", String.class);
		// Only the string "1" counts as a changed rule version; a missing entry reads as false.
		boolean isCalRuleVersionChange = "1".equals(appCache.get("isCalRuleVersionChange", String.class));

		// The parameters built for the "cal" mode must supply taxitemschemev, salaryItemCount and
		// calType, which are read below.
		Map<String, Object> calParamMap = coverService.assembleCalParamMap("cal", personIdList, taskId);
		try {
			String taxItemSchemeVid = (String) calParamMap.get("taxitemschemev");
			// The tax item scheme version arrives as a string. Null stays null rather than being
			// passed to Long.valueOf.
			Long taxItemSchId = (taxItemSchemeVid == null) ? null : Long.valueOf(taxItemSchemeVid);
			// All four status groups receive the same mode value "3", so calService.cal gets one
			// identical setting for uncalculated, partial, error and calculated people.
			Map<String, String> calModeMap = new HashMap(4);
			//未计算
			calModeMap.put("uncalstate", "3");
			//部分计算
			calModeMap.put("partialcaledstate", "3");
			//错误
			calModeMap.put("errorstate", "3");
			//已计算状态重算
			calModeMap.put("caledstate", "3");
			// salaryItemCount and calType must be present in calParamMap, since toString on a
			// missing entry would throw.
			Integer salaryItemCount = Integer.valueOf(calParamMap.get("salaryItemCount").toString());
			String calType = calParamMap.get("calType").toString();
			if (!SWCListUtils.isEmpty(personIdList)) {
				map = calService.cal(personIdList, taskId, calType, salaryItemCount, versionNo, calModeMap, taxItemSchId, true,
						calPersonSplit, null, cacheUUID, false, null, false, false, isCalRuleVersionChange, false, null);
				// Adds the task id, the start time and the fixed calType preTaxCal to the map
				// returned by cal, for the caller to use.
				map.put("calTaskId", taskId);
				map.put("starttime", new Date());
				map.put("calType", "preTaxCal");
			}
		} catch (Exception ex) {
			// The exception is logged and rethrown unchanged, so callers still see the original
			// failure.
			logger.error("CalResultCoverListPlugin doReCal error", ex);
			throw ex;
		}
		// Guarantees a non-null result even when no calculation ran.
		map = map == null ? new HashMap<>(0) : map;
		return map;
	}

	/**
	 * 将人员id组别拆分为计算模式
	 *
	 * @param personIdListCalblockMap
	 */
	private Map<String, List<Long>> assemblePersonSplitCalMap(Map<String, List<Long>> personIdListCalblockMap, String appId) {
		//key值calOrReCalIdList为计算和重新计算的人员id集合
		//key值为onlyPreCalIdList为只计算税前的人员id集合
		Map<String, List<Long>> calModeGroupIdListMap = new HashMap<>(3);
		// All group lists are merged so that the statuses of every person are read in one query.
		List<Long> uncalPersonList = new ArrayList<>(10);
		personIdListCalblockMap.values().forEach(uncalPersonList::addAll);
		List<Long> calOrReCalIdList = new ArrayList<>(10);
		List<Long> onlyPreCalIdList = new ArrayList<>(10);

		//查询所有人员的核算状态
		DynamicObjectCollection calPersonData = CalResultCoverHelper.getCalPersonData(uncalPersonList, "2DXPSF5JTISP", appId);

		//按核算状态分组
		for (DynamicObject calPerson : calPersonData) {
			// Uncalculated, fully calculated, after-tax error and cancel error go to
			// calOrReCalIdList; partially calculated and pre-tax error go to onlyPreCalIdList. Any
			// other status, including the tax-step errors, lands in neither list.
			String calStatus = calPerson.getString("calstatus");
			if (SWCStringUtils.equals(calStatus, CalStateEnum.UNCAL.getCode())) {
				calOrReCalIdList.add(calPerson.getLong("id"));
			} else if (SWCStringUtils.equals(calStatus, CalStateEnum.PARTIAL_CALED.getCode())) {
				onlyPreCalIdList.add(calPerson.getLong("id"));
			} else if (SWCStringUtils.equals(calStatus, CalStateEnum.ALL_CALED.getCode())) {
				calOrReCalIdList.add(calPerson.getLong("id"));
			} else if (SWCStringUtils.equals(calStatus, CalStateEnum.PRECAL_ERROR.getCode())) {
				onlyPreCalIdList.add(calPerson.getLong("id"));
			} else if (SWCStringUtils.equals(calStatus, CalStateEnum.AFTERCAL_ERROR.getCode())) {
				calOrReCalIdList.add(calPerson.getLong("id"));
			} else if (SWCStringUtils.equals(calStatus, CalStateEnum.CANCELCAL_ERROR.getCode())) {
				calOrReCalIdList.add(calPerson.getLong("id"));
			}
		}
		calModeGroupIdListMap.put("calOrReCalIdList", calOrReCalIdList);
		calModeGroupIdListMap.put("onlyPreCalIdList", onlyPreCalIdList);
		// Logs the full grouping, including every id, at info level.
		logger.info("calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());
		return calModeGroupIdListMap;
	}

	/**
	 * 结果覆盖操作日志批量保存
	 *
	 */
	public void saveResultCoverOpLogData(List<DynamicObject> coverLogDataList) {
		// Saves all log objects in one call, then logs how many were saved and the elapsed
		// milliseconds.
		long start = System.currentTimeMillis();
		SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
		Object[] saveResult = logServiceHelper.save(coverLogDataList.toArray(new DynamicObject[coverLogDataList.size()]));
		logger.info("saveImportLogData_finish,count:{},cost:{} ms",saveResult.length,(System.currentTimeMillis() - start));
	}

	/**
	 * 对人员和档案编号进行校验
	 *
	 */
	public String checkPerson(Map<Long, String> declareStatusMap, List<Long> needReCalList, int dataIndex, String fileNumber, String name,
							  String empNumber, Map<String, Map<String, String>> taskPersonMap, List<Map<String, String>> errDataList,
							  Boolean taxEnable, Map<String, List<String>> empToFileNumberMap) {
		// Resolves a row to a file number and accepts it only if the person is in taskPersonMap,
		// has a status allowed for the tax setting and is not tax-locked. On success it adds the
		// person id to needReCalList and returns the file number. On failure it appends exactly
		// one error map with isAll "0" and returns null. A filled file number always wins; the
		// employee number is consulted only when the file number is empty.
		if (SWCStringUtils.isEmpty(fileNumber) && SWCStringUtils.isNotEmpty(empNumber)) {
			// Each employee number maps to every file number it matched; no entry means no match
			// or no permission.
			List<String> matchedFileNumbers = empToFileNumberMap.get(empNumber);
			if (matchedFileNumbers == null || matchedFileNumbers.isEmpty()) {
				errDataList.add(assembleErrMap(dataIndex, false, fileNumber, ResManager.loadKDString("工号、姓名未匹配到核算名单或没有核算名单的权限，请检查数据或联系管理员。",
						"ResultCoverService_38", "swc-hsas-business", new Object[0])));
				return null;
			}
			// Filtering works on a copy, so removing non-matching names does not change the lists
			// stored in empToFileNumberMap.
			List<String> matchedFileNumberList = new ArrayList<>(matchedFileNumbers);
			if (SWCStringUtils.isNotEmpty(name)) {
				Iterator<String> iterator = matchedFileNumberList.iterator();
				while (iterator.hasNext()) {
					String matchedFileNumber = iterator.next();
					// Every file number listed in empToFileNumberMap must also be a key of
					// taskPersonMap, or this lookup throws.
					String personName = taskPersonMap.get(matchedFileNumber).get("name");
					if (!name.equals(personName)) {
						iterator.remove();
					}
				}
			}
			// A name was given but matched none of the employee number's file numbers.
			if (CollectionUtils.isEmpty(matchedFileNumberList)) {
				errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
						ResManager.loadKDString("工号、姓名未匹配到核算名单或没有核算名单的权限，请检查数据或联系管理员。",
								"ResultCoverService_38", "swc-hsas-business", new Object[0])));
				return null;
			}

			// Example: employee number E1 maps to F1 and F2 with the same name; two remain, so the
			// row fails with a request to fill in the file number. If F2 had a different name and
			// the row gave F1's name, only F1 would remain and be used.
			if (matchedFileNumberList.size() > 1) {
				errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
						ResManager.loadKDString("“工号”匹配到多个核算名单，请填写“档案编号”。",
								"ResultCoverService_39", "swc-hsas-business", new Object[0])));
				return null;
			}
			fileNumber = matchedFileNumberList.get(0);
		} else if (SWCStringUtils.isEmpty(fileNumber) && SWCStringUtils.isEmpty(empNumber)) {
			// With both identity fields empty the row cannot be matched at all.
			errDataList.add(assembleErrMap(dataIndex, false, fileNumber, ResManager.loadKDString("“工号”和“档案编号”必须填写其中一个。",
					"ResultCoverService_40", "swc-hsas-business", new Object[0])));
			return null;
		}

		// A file number typed by the user, or resolved above, must be a key of taskPersonMap.
		if (!taskPersonMap.containsKey(fileNumber)) {
			errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
					ResManager.loadKDString("薪资档案编号未匹配到核算名单或没有核算名单的权限，请检查数据或联系管理员。",
							"ResultCoverService_30", "swc-hsas-business", new Object[0])));
			return null;
		} else {
			String calStatus = taskPersonMap.get(fileNumber).get("calstatus");
			// The id entry must parse as a long. It keys declareStatusMap, where the value "1"
			// marks a tax lock.
			long personId = Long.parseLong(taskPersonMap.get(fileNumber).get("id"));
			String taxLockedState = declareStatusMap.get(personId);
			// Sets are rebuilt from the shared lists on each call. taxEnable is unboxed below, so
			// it must not be null.
			Set<String> tasOnCalStatusSet = new HashSet<>(taxOnCalStatusList);
			Set<String> tasOffCalStatusSet = new HashSet<>(taxOffCalStatusList);
			// With tax on, the three tax-step error states are also allowed. Example: a push-tax
			// error passes when taxEnable is true but fails when it is false.
			if (taxEnable && !tasOnCalStatusSet.contains(calStatus)) {
				errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
						ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。",
								"ResultCoverService_33", "swc-hsas-business", new Object[0])));
				return null;
			}
			if (!taxEnable && !tasOffCalStatusSet.contains(calStatus)) {
				errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
						ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。",
								"ResultCoverService_33", "swc-hsas-business", new Object[0])));
				return null;
			}
			// 若个税锁定，则不能对该数据进行覆盖
			if (SWCStringUtils.equals("1", taxLockedState)) {
				errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
						ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。",
								"ResultCoverService_33", "swc-hsas-business", new Object[0])));
				return null;
			}
			// Every accepted row appends the id, so a person who appears on several rows is listed
			// that many times.
			needReCalList.add(personId);
		}
		return fileNumber;
	}

	public boolean checkPersonStatusForApi(String taxLockedState, Long personId, Boolean taxEnable,
										   String calStatus, Map<Long, Object> errMap) {
		// Applies the same rules as checkPerson in one expression. Because && binds tighter than
		// ||, the person fails when tax-locked, or when tax is on and the status is outside the
		// tax-on list, or when tax is off and it is outside the tax-off list. The message is
		// stored under the person id in errMap.
		Set<String> tasOnCalStatusSet = new HashSet<>(taxOnCalStatusList);
		Set<String> tasOffCalStatusSet = new HashSet<>(taxOffCalStatusList);
		if (SWCStringUtils.equals("1", taxLockedState) ||
				taxEnable && !tasOnCalStatusSet.contains(calStatus) ||
				!taxEnable && !tasOffCalStatusSet.contains(calStatus)) {
			errMap.put(personId, ResManager.loadKDString("该核算记录的核算状态不允许覆盖，请检查后重新填写。",
					"ResultCoverService_33", "swc-hsas-business", new Object[0]));
			return false;
		}
		return true;
	}

	public Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String fileNumber, String msg) {
		// Each error carries the file number (which may be null or empty), the message, isAll as
		// "1" or "0", and the row's position in the upload as a string.
		Map<String, String> errMap = new HashMap<>(16);
		errMap.put("fileNumber", fileNumber);
		errMap.put("errMsg", msg);
		errMap.put("isAll", isAll ? "1" : "0");
		//当前记录在所有上传记录中的第几条
		errMap.put("dataIndex", String.valueOf(dataIndex));
		return errMap;
	}

	/**
	 * 出现错误的记录剔除
	 *
	 */
	public void removeErrorPerson(Map<String, String> personMap, List<Long> needReCalList) {
		// List.remove(Object) with a Long removes only the first equal element, so a person added
		// by several rows stays in the list once per remaining occurrence. A null or empty
		// personMap leaves the list unchanged.
		if (personMap != null && personMap.size() > 0) {
			needReCalList.remove(Long.valueOf(personMap.get("id")));
		}
	}


	/**
	 * 是否已存在薪酬项目
	 *
	 */
	public abstract boolean checkItemDuplicate(Map<Integer, String> headerMap);

	/**
	 * 保存覆盖数据
	 */
	public abstract Map<String, Object> savePersonCoverDataForApi(SaveResultCoverRequest saveResultCoverRequest);

	/**
	 * 一般性校验
	 *
	 */
	public boolean normalCheckForApi(Map<String, Object> resultMap, SaveResultCoverRequest saveResultCoverRequest,
									 Map<Long, Object> errMap, String appId) {
		// The checks run in order and stop at the first failure: the task exists and is permitted,
		// the task's rule has coverable items, then persons without permission are dropped from
		// the request data and recorded in errMap. The method returns false only when a step fails
		// or nobody remains.
		Long calTaskId = saveResultCoverRequest.getCalTaskId();
		String taskCheck = checkTaskValid(calTaskId, appId);
		// An empty string from checkTaskValid means the task is valid.
		if (SWCStringUtils.isNotEmpty(taskCheck)) {
			resultMap.put("message", taskCheck);
			resultMap.put("success", false);
			return false;
		}

		CalResultCoverService service = new CalResultCoverService();
		//获取本次核算任务的所有允许结果数据覆盖的薪酬项目信息，key为薪酬项目名称，value为项目信息
		Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(calTaskId);
		if (MapUtils.isEmpty(salaryItemMapTemp)) {
			resultMap.put("message", ResManager.loadKDString("核算任务关联的计算规则版本下没有可覆盖的薪酬项目，请检查后重试。",
					"ResultCoverSumService_23",
					"swc-hsas-business", new Object[0]));
			resultMap.put("success", false);
			return false;
		}

		// The permitted ids are queried once and serve whichever branch runs.
		List<Long> hasAuthPersonIdList = assembleHasAuthPersonIdList(calTaskId, appId);
		String opType = saveResultCoverRequest.getOpType();
		// opType "2" means amount append and uses sumData; any other value, including null, is
		// handled as proration data.
		if (SWCStringUtils.equals("2", opType)) {
			//金额追加
			Map<Long, List<Map<String, String>>> sumData = saveResultCoverRequest.getSumData();
			//剔除无数据权限的人员数据
			removeHasNoAuthSumPerson(hasAuthPersonIdList, sumData, errMap);
			// If every person was removed, handleErrorResult marks the whole call as failed with
			// the per-person reasons. After a partial removal the check still passes, with errMap
			// already filled.
			if (sumData.size() == 0) {
				handleErrorResult(resultMap, true, errMap);
				return false;
			}
		} else {
			//分段覆盖
			Map<Long, List<Map<String, String>>> prorationData = saveResultCoverRequest.getProrationData();
			//剔除无数据权限的人员数据
			removeHasNoAuthProrationPerson(hasAuthPersonIdList, prorationData, errMap);
			if (prorationData.size() == 0) {
				handleErrorResult(resultMap, true, errMap);
				return false;
			}
		}
		return true;
	}

	/**
	 * 将按名称key的salaryItemMap拼装成id为key的map
	 *
	 */
	public Map<Long, Map<String, String>> convertSalaryItemMap(Map<String, Map<String, String>> salaryItemMapTemp) {
		// Re-keys the map by its itemid entry. An item without itemid makes parseLong throw, and
		// two names that share one id leave whichever entry comes later in iteration order.
		Map<Long, Map<String, String>> salaryItemMap = new HashMap<>(16);
		for (Map.Entry<String, Map<String, String>> entry : salaryItemMapTemp.entrySet()) {
			Map<String, String> itemMap = entry.getValue();
			Long itemId = Long.parseLong(itemMap.get("itemid"));
			salaryItemMap.put(itemId, itemMap);
		}
		return salaryItemMap;
	}

	/**
	 * 处理filter过滤的错误结果
	 *
	 */
	public Map<String, Object> handleErrorResult(Map<String, Object> resultMap, boolean allFail, Map<Long, Object> errMsg) {
		// allFail true yields success false. The message is blanked, the per-person reasons go
		// under failData, and the same map is returned.
		resultMap.put("success", !allFail);
		resultMap.put("message", "");
		resultMap.put("failData", errMsg);
		return resultMap;
	}

	/**
	 * 剔除没有数据权限的金额追加的人员
	 */
	private void removeHasNoAuthSumPerson(List<Long> hasAuthPersonIdList, Map<Long, List<Map<String, String>>> sumData, Map<Long, Object> errMap) {
		// Ids to drop are collected into a set first and removed afterwards, because removing from
		// sumData while streaming its keySet would break the iteration. Each contains call scans
		// the permitted list.
		Set<Long> hasNoAuthPersonIdSet = sumData.keySet().stream().filter(single -> !hasAuthPersonIdList.contains(single))
				.collect(Collectors.toSet());
		if (hasNoAuthPersonIdSet != null && hasNoAuthPersonIdSet.size() > 0) {
			String noAuthMsg = ResManager.loadKDString("没有该名单的数据权限，请检查后重试。",
					"ResultCoverSumService_24",
					"swc-hsas-business", new Object[0]);
			for (Long personId : hasNoAuthPersonIdSet) {
				errMap.put(personId, noAuthMsg);
				sumData.remove(personId);
			}
		}
	}

	/**
	 * 剔除没有数据权限的分段覆盖的人员数据
	 */
	private void removeHasNoAuthProrationPerson(List<Long> hasAuthPersonIdList, Map<Long, List<Map<String, String>>> prorationData, Map<Long, Object> errMap) {
		// Works like the amount-append variant, but removes entries from the proration data.
		Set<Long> hasNoAuthPersonIdSet = prorationData.keySet().stream().filter(single -> !hasAuthPersonIdList.contains(single))
				.collect(Collectors.toSet());
		if (hasNoAuthPersonIdSet != null && hasNoAuthPersonIdSet.size() > 0) {
			String noAuthMsg = ResManager.loadKDString("没有该名单的数据权限，请检查后重试。",
					"ResultCoverSumService_24",
					"swc-hsas-business", new Object[0]);
			for (Long personId : hasNoAuthPersonIdSet) {
				errMap.put(personId, noAuthMsg);
				prorationData.remove(personId);
			}
		}
	}

	/**
	 * 组装有数据查看权限的id集合
	 */
	private List<Long> assembleHasAuthPersonIdList(Long calTaskId, String appId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

		// Limits the result to calculation persons of this task that also pass the data-rule
		// filters.
		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		List<QFilter> filterList = new ArrayList<>(10);
		//权限内人员
		List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
				"hsas_calperson", "47150e89000000ac");
		// A null rule result is replaced by the always-false condition 1 != 1, so nobody counts as
		// permitted. A non-null empty list adds no restriction beyond the task filter.
		if (authorizedDataRuleQFilter != null) {
			filterList.addAll(authorizedDataRuleQFilter);
		} else {
			filterList.add(new QFilter("1", "!=", 1));
		}
		filterList.add(filter);
		logger.info("checkTaskValid filter:{}", filterList);
		DynamicObjectCollection personObjs = helper.queryOriginalCollection("id",
				filterList.toArray(new QFilter[filterList.size()]));
		if (SWCListUtils.isEmpty(personObjs)) {
			return new ArrayList<>(0);
		}
		return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * 校验核算任务id是否存在
	 */
	public String checkTaskValid(Long taskId, String appId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");

		QFilter filter = new QFilter("id", "=", taskId);
		List<QFilter> filterList = new ArrayList<>(10);
		//权限内核算任务
		List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
				"hsas_calpayrolltask", "47150e89000000ac");
		if (authorizedDataRuleQFilter != null) {
			filterList.addAll(authorizedDataRuleQFilter);
		} else {
			filterList.add(new QFilter("1", "!=", 1));
		}
		filterList.add(filter);
		logger.info("checkTaskValid filter:{}", filterList);
		int count = helper.count(filterList.toArray(new QFilter[filterList.size()]));
		// Zero matches gives the same message whether the task is missing or lies outside the
		// user's permission. An empty string is returned when the task is valid.
		if (count == 0) {
			return ResManager.loadKDString("参数“核算任务id”值不存在或没有数据权限，请重新填写。",
					"ResultCoverService_35",
					"swc-hsas-business", new Object[0]);
		}
		return "";
	}

	public Map<String, Object> initResultMap() {
		// Starts as success with an empty message; later steps overwrite these two keys.
		Map<String, Object> result = new HashMap<>(3);
		result.put("success", true);
		result.put("message", "");
		return result;
	}

	public static DynamicObject assembleCoverDataObjs(SWCDataServiceHelper coverDataHelper,
													  List<DynamicObject> coverDataList, Long calTaskId, Long personId,
													  Long salaryFileId, long currUserId, Date now, String coverType) {
		// Creates an empty object of the helper's entity and fills in the task, person, file,
		// cover type and audit fields, using one user and one time for both create and modify. It
		// then adds the object to coverDataList and returns it so the caller can set the remaining
		// fields.
		DynamicObject coverDataObj = coverDataHelper.generateEmptyDynamicObject();
		coverDataObj.set("caltask", calTaskId);
		coverDataObj.set("calperson", personId);
		coverDataObj.set("salaryfile", salaryFileId);
		coverDataObj.set("covertype", coverType);
		coverDataObj.set("creator", currUserId);
		coverDataObj.set("modifier", currUserId);
		coverDataObj.set("createtime", now);
		coverDataObj.set("modifytime", now);
		coverDataList.add(coverDataObj);
		return coverDataObj;
	}

	public static void deleteExistCoverData(List<Long> personIdList, SWCDataServiceHelper coverDataHelper,
											String coverType) {
		// 删除已存在的结果覆盖数据
		QFilter coverDataFilter = new QFilter("calperson", "in", personIdList);
		// The filter matches on person and cover type only, not on task, so every row of these
		// persons with this cover type is deleted.
		coverDataFilter.and("covertype", "=", coverType);
		coverDataHelper.deleteByFilter(new QFilter[]{coverDataFilter});
	}

	protected Date getTaskBelongPeriod(Long calTaskId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// Reads only payrolldate. The task must exist, since the result is dereferenced without a
		// null check.
		DynamicObject taskObj = helper.queryOriginalOne("payrolldate",
				new QFilter[]{new QFilter("id", "=", calTaskId)});
		return taskObj.getDate("payrolldate");
	}

	protected Map<Long, Long> getPersonOrgMap(Collection<Long> personIdSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		// Maps each calculation person id to its org id; a query with no rows gives an empty map.
		DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,org.id", new QFilter[]{new QFilter("id", "in", personIdSet)});
		if (SWCListUtils.isEmpty(personObjs)) {
			return new HashMap<>(0);
		}
		Map<Long, Long> personOrgMap = personObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("id"), v2 -> v2.getLong("org.id")));
		return personOrgMap;
	}

	/**
	 * Checks an amount value, appending a message to errSb and returning false on failure.
	 * hasRadix is used as the index of the decimal separator. A positive value checks the digits
	 * after it against precision; otherwise the whole string may be at most 13 characters.
	 * Example: 12.345 with hasRadix 2 and precision 2 leaves 345, three digits, and fails;
	 * 123456789012345 without a separator is 15 characters and fails.
	 */
	protected boolean checkAmount(String coverType, StringBuilder errSb, int precision, String value, String itemName, int hasRadix) {
		boolean numeric = SWCNumberValidateUtils.isRealNumber(value);
		if (!numeric) {
			errSb.append(itemName).append('-').append(
					ResManager.loadKDString("薪酬项目数据类型格式填写有误。", "CalResultCoverImportTask_4",
							"swc-hsas-business", new Object[0])
			);
			return false;
		} else if (hasRadix > 0) {
			String radix = value.substring(hasRadix + 1);
			if (radix.length() > precision) {
				// For cover type "2" the message is prefixed with the item name and a dash; other
				// cover types get only the message.
				if (SWCStringUtils.equals("2", coverType)) {
					errSb.append(itemName).append('-');
				}
				errSb.append(ResManager.loadKDString("填写的精度长度超过币种精度要求{0}位，",
						"CalResultCoverImportTask_21",
						"swc-hsas-business", new Object[]{precision}));
				return false;
			}
		} else if (value.length() > 13) {
			if (SWCStringUtils.equals("2", coverType)) {
				errSb.append(itemName).append('-');
			}
			errSb.append(ResManager.loadKDString("填写的精度长度超过币种精度要求{0}位，",
					"CalResultCoverImportTask_21",
					"swc-hsas-business", new Object[]{13}));
			return false;
		}
		return true;
	}

	/**
	 * Checks a number-type item value. A datalength of 0 means a 13-character limit, a positive
	 * datalength replaces that limit, and a negative one turns the length check off. With a
	 * separator, fraction digits are limited by scale when scale is positive, and then the integer
	 * part without a leading minus may have at most 13 digits. Example: -12345678901234.5 has a
	 * 14-digit integer part and fails; 3.14159 with scale 2 fails on its five fraction digits.
	 */
	protected boolean checkNum(String coverType, StringBuilder errSb, String value, String itemName, int scale, int datalength, int hasRadix) {
		boolean numeric = SWCNumberValidateUtils.isRealNumber(value);
		if (!numeric) {
			if (SWCStringUtils.equals("2", coverType)) {
				errSb.append(itemName).append('-');
			}
			errSb.append(ResManager.loadKDString("薪酬项目数据类型格式填写有误。",
					"CalResultCoverImportTask_4",
					"swc-hsas-business", new Object[0]));
			return false;
		}
		// Computed up front but consulted only when hasRadix is not positive.
		boolean check = (datalength > 0 && value.length() > datalength) || (datalength == 0 && value.length() > 13);
		if (hasRadix > 0) {
			String radix = value.substring(hasRadix + 1);
			if (scale > 0 && radix.length() > scale) {
				if (SWCStringUtils.equals("2", coverType)) {
					errSb.append(itemName).append('-');
				}
				errSb.append(ResManager.loadKDString("填写的精度长度超过薪酬项目精度要求{0}位，",
						"CalResultCoverImportTask_18",
						"swc-hsas-business", new Object[]{scale}));
				return false;
			}
			// The integer part is cut at the first '.' rather than at hasRadix, and a leading
			// minus is not counted toward its length.
			String numLength = value.startsWith("-") ? value.substring(1, value.indexOf("."))
					: value.substring(0, value.indexOf("."));
			if (numLength.length() > 13) {
				if (SWCStringUtils.equals("2", coverType)) {
					errSb.append(itemName).append('-');
				}
				errSb.append(ResManager.loadKDString("填写的精度长度超过薪酬项目精度要求{0}位，",
						"CalResultCoverImportTask_18", "swc-hsas-business",
						new Object[]{13}));
				return false;
			}
		} else if (check) {
			if (SWCStringUtils.equals("2", coverType)) {
				errSb.append(itemName).append('-');
			}
			errSb.append(
					ResManager.loadKDString("填写的精度长度超过薪酬项目精度要求{0}位，",
							"CalResultCoverImportTask_18", "swc-hsas-business",
							new Object[]{13})
			);
			return false;
		}
		return true;
	}
}
