/*
 * Produces the exchange-rate sensitivity report rows. query reads the source bill id, org,
 * currency and scenario from the custom parameters. It runs ExRateSensitivityAnalysisModel's new
 * or old analysis, depending on the bill's subject system, then adds a datasource label to each
 * row. buildDataSourceDs supplies those labels by turning the bizdatasource combo options of
 * mrm_exrate_draft_data into srckey/datasource pairs, which are matched on srckey.
 */
package kd.tmc.mrm.report.sensitivityanalysis;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

public class ExRateSensAnalReportListDataPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Object srcBillId = customParam.get("srcbillid");
        Object orgId = customParam.get("org");
        Long currencyId;
        // The currency may arrive as an Integer or a Long, so an Integer is widened to Long. Any
        // other non-null type fails the Long cast, and a missing value leaves currencyId null.
        if (customParam.get("currency") instanceof Integer) {
            currencyId = Long.valueOf((Integer)customParam.get("currency"));
        } else {
            currencyId = (Long)customParam.get("currency");
        }
        // Unboxing means a missing scenario throws NullPointerException, and a non-Integer value
        // throws ClassCastException.
        int scenario = (int)customParam.get("scenario");

        DataSet dataSet;
        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(srcBillId, currencyId);

        // Only the subject system id is read from the bill, and it picks which analysis runs.
        DynamicObject senseDyn = QueryServiceHelper.queryOne("mrm_exrate_sensitivity", "subjectSystem", new QFilter("id", "=", srcBillId).toArray());
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(senseDyn.getLong("subjectsystem"), "mrm_subject_system");
        boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
        if (isNew) {
            dataSet = model.analysis_new(orgId, currencyId, scenario, customParam);
        } else {
            dataSet = model.analysis(orgId, currencyId, scenario, customParam);
        }

        // 关联单据上的数据来源
        DataSet srcDs = buildDataSourceDs();
        // Rows are matched on srckey, and every original column is kept with datasource appended.
        // For example, a row whose srckey equals a combo value gets that option's name.
        dataSet = dataSet.join(srcDs, JoinType.LEFT).on("srckey", "srckey").select(dataSet.getRowMeta().getFieldNames(), new String[] {"datasource"}).finish();

        return dataSet;
    }

    // 构造关系单据数据来源映射数据集，用于补充关系单据上的数据来源列
    private DataSet buildDataSourceDs() {
        // Both columns are strings, so combo values compare with srckey as text.
        RowMeta rowMeta = new RowMeta(new String[] {"srckey", "datasource"}, new DataType[] {DataType.StringType, DataType.StringType});
        DataSetBuilder builder = Algo.create("bizDataSource").createDataSetBuilder(rowMeta);

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("mrm_exrate_draft_data");
        List<ValueMapItem> comboItems = ((ComboProp) dataEntityType.getProperty("bizdatasource")).getComboItems();

        // Each combo option appends one row, mapping its value to its display name.
        for (ValueMapItem item : comboItems) {
            builder.append(new Object[] {item.getValue(), item.getName()});
        }
        return builder.build();
    }
}
