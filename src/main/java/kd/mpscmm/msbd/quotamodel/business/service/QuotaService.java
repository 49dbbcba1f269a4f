package kd.mpscmm.msbd.quotamodel.business.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.quotamodel.business.algorithm.AbstractQuotaStrategy;
import kd.mpscmm.msbd.quotamodel.business.algorithm.QuotaStrategyExcutor;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaSchemeHelper;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaCalInParam;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordDetailInfo;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaRecordInfo;
import kd.mpscmm.msbd.quotamodel.common.pojo.QuotaSchemeConfigInfo;

import org.apache.commons.lang3.StringUtils;

/**
 *@discription 配额服务方法
 **/

public class QuotaService {
    private static final Log log = LogFactory.getLog(QuotaService.class);

    /**
     * Validates a request before a query or calculation and returns the first problem found as an
     * unsuccessful record. Checks run in order: input size, scheme ID, scheme lookup, presence of
     * calculation entries, then each entry's settings. The first failing check returns at once, so
     * later problems are not reported; checkType "cal" adds the algorithm checks a calculation
     * needs.
     */
    public static QuotaRecordInfo checkParam(QuotaCalInParam queryInfo, String checkType) {
        QuotaRecordInfo quotaCheckRecord = new QuotaRecordInfo();
        // Inputs of 500000 rows or more are rejected before any scheme lookup; exactly 500000
        // already fails because the test is >=. A null request or null data map skips this check.
        if (queryInfo != null && queryInfo.getDataInfos() != null && queryInfo.getDataInfos().size() >= 500000 ) {
            quotaCheckRecord.setSuccess(false);
            quotaCheckRecord.setDetail(ResManager.loadKDString("入参数据量超过50w，请分批查询/计算配额。", "QuotaService_19",
                    "mpscmm-msbd-quotamodel"));
            return quotaCheckRecord;
        }
        // The instanceof test is false only when queryInfo is null, so a null request falls
        // through to the last return with a record whose success flag was never set here.
        if (queryInfo instanceof QuotaCalInParam) {
            if(queryInfo.getQuotaSchemeID() == null){
                quotaCheckRecord.setSuccess(false);
                quotaCheckRecord.setDetail(ResManager.loadKDString("参数“配额应用方案ID”为必填项，不能为空。", "QuotaService_0",
                        "mpscmm-msbd-quotamodel"));
                return quotaCheckRecord;
            }
            // A null scheme fails the request; the message repeats the scheme ID so the caller can
            // see which one could not be used.
            DynamicObject schemeDO = QuotaSchemeHelper.queryScheme(queryInfo.getQuotaSchemeID());
            if(schemeDO== null){
                quotaCheckRecord.setSuccess(false);
                quotaCheckRecord.setDetail(String.format(ResManager.loadKDString("传入参数中配额应用方案“%s”未查找或不可用。","QuotaService_1",
                        "mpscmm-msbd-quotamodel"), queryInfo.getQuotaSchemeID().toString()));
                return quotaCheckRecord;
            }
            // 获取方案分录数据
            DynamicObjectCollection querySchemeEntryColl = schemeDO.getDynamicObjectCollection("calsettingentity");
            // A scheme without calculation entries cannot match any row, so it is rejected instead
            // of producing an empty result.
            if(querySchemeEntryColl.size() == 0){
                quotaCheckRecord.setSuccess(false);
                quotaCheckRecord.setDetail(String.format(ResManager.loadKDString("传入参数中配额应用方案“%s”中没有配额计算设置。","QuotaService_2",
                        "mpscmm-msbd-quotamodel"), queryInfo.getQuotaSchemeID().toString()));
               return quotaCheckRecord;
            }
            // Every problem in one entry is collected into errorsb, so one message lists all
            // missing settings of that entry; the loop stops at the first entry that has any.
            for(int i=0;i<querySchemeEntryColl.size();i++){
                String quotasource = querySchemeEntryColl.get(i).getString("quotasource");//4、配额来源
                DynamicObject quotamapping = querySchemeEntryColl.get(i).getDynamicObject("quotamapping");//5、配额来源映射
                String matchKey = querySchemeEntryColl.get(i).getString("matchcondition");//6、配额匹配条件
                DynamicObject quotaCalRule = querySchemeEntryColl.get(i).getDynamicObject("quotacalrule");//7、配额计算规则
                String resultKey = querySchemeEntryColl.get(i).getString("quotacalresult");//8、数量结果
                int priority = querySchemeEntryColl.get(i).getInt("priority");//10 优先级
                StringBuilder errorsb = new StringBuilder();
                if(quotasource == null || quotasource.equals("")){
                    errorsb.append(ResManager.loadKDString("配额来源为空。","QuotaService_9",
                            "mpscmm-msbd-quotamodel"));
                }
                if(quotamapping == null){
                    errorsb.append(ResManager.loadKDString("配额来源映射为空。","QuotaService_10",
                            "mpscmm-msbd-quotamodel"));
                }else{
                    // The mapping's primary key is cast to Long, and a null result from
                    // FieldMapHelper is reported as a mapping that is not found or not enabled.
                    DynamicObject fieldMapDO = FieldMapHelper.getFieldMapObjById((Long)quotamapping.getPkValue());
                    if(fieldMapDO==null){
                        errorsb.append(ResManager.loadKDString("配额来源映射未找到或未启用。","QuotaService_11",
                                "mpscmm-msbd-quotamodel"));
                    }
                }
                if(matchKey == null || matchKey.equals("")){
                    errorsb.append(ResManager.loadKDString("配额匹配条件为空。","QuotaService_12",
                            "mpscmm-msbd-quotamodel"));
                }
                if(quotaCalRule == null){
                    errorsb.append(ResManager.loadKDString("配额计算规则为空。","QuotaService_13",
                            "mpscmm-msbd-quotamodel"));

                } else {
                    // The three filters are chained with and, so a rule that exists but is
                    // disabled or not audited is reported exactly like a missing one.
                    QFilter idFltr = new QFilter("id", "=", quotaCalRule.getPkValue());
                    QFilter enableFltr = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    QFilter auditFltr = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    DynamicObject calRuleDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule", new QFilter[]{idFltr.and(enableFltr).and(auditFltr)});
                    if(calRuleDO == null){
                        errorsb.append(ResManager.loadKDString("配额计算规则未找到或未启用。","QuotaService_14",
                                "mpscmm-msbd-quotamodel"));
                    }
                    else if (checkType.equals("cal")){
                        DynamicObject algorithm = calRuleDO.getDynamicObject("algorithm");
                        if (algorithm == null){
                            errorsb.append(ResManager.loadKDString("配额计算规则中配额算法为空。","QuotaService_15",
                                    "mpscmm-msbd-quotamodel"));
                        } else {
                            QFilter algorithmidFltr = new QFilter("id", "=", algorithm.getPkValue());
                            // The enable and audit filters are reused for the algorithm record, so
                            // the algorithm must also be enabled and audited to pass.
                            DynamicObject algorithmDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotaalgorithm", new QFilter[]{algorithmidFltr.and(enableFltr).and(auditFltr)});
                            if (algorithmDO == null){
                                errorsb.append(ResManager.loadKDString("配额计算规则中配额算法未找到或未启用。","QuotaService_16",
                                        "mpscmm-msbd-quotamodel"));
                            }
                        }
                    }
                }
                // Only a null result key fails; an empty string passes, unlike the source and
                // match condition checks above.
                if(resultKey == null){
                    errorsb.append(ResManager.loadKDString("输出结果为空。","QuotaService_17",
                            "mpscmm-msbd-quotamodel"));

                }
                // A priority of 0 is treated as unset; any other value, including a negative one,
                // passes.
                if(priority == 0){
                    errorsb.append(ResManager.loadKDString("优先级为空。","QuotaService_18",
                            "mpscmm-msbd-quotamodel"));
                }
                // errorsb is never null here; a non-empty buffer fails the request with the scheme
                // number, the 1-based entry position (index 0 reports as 1) and the collected
                // messages.
                if(errorsb != null && !errorsb.toString().equals("")){
                    quotaCheckRecord.setSuccess(false);
                    quotaCheckRecord.setDetail(String.format(ResManager.loadKDString("传入参数中配额应用方案“%1$s”，第“%2$s”行中“%3$s”。","QuotaService_3",
                            "mpscmm-msbd-quotamodel"), schemeDO.getString("number"),String.valueOf(i+1), errorsb.toString()));
                    return quotaCheckRecord;
                }

            }
            // Success is set only after every entry passed all checks.
            quotaCheckRecord.setSuccess(true);
            return  quotaCheckRecord;
        }
        return quotaCheckRecord;
    }

    /**
     * 配额查询
     * @param queryInfo
     * @return
     */
    public static QuotaRecordInfo quotaQuery(QuotaCalInParam queryInfo){
        /* 优化点：
        1、数据库查询优化：分组处理匹配条件相同的数据；

         */
        QuotaRecordInfo quotaRecord = new QuotaRecordInfo();
        // Begin and end times are stored on the record, while the elapsed milliseconds in the log
        // come from separate currentTimeMillis readings.
        quotaRecord.setExecuteBeginTime(LocalDateTime.now());
        log.info("Quota,queryStartTime：{}",LocalDateTime.now());
        long queryStartTime = System.currentTimeMillis();

        // 入参日志
        Map<String, Map<String, Object>> data = queryInfo.getDataInfos();
        // The data map is read without a null check, so the request must carry one; the full
        // request is logged only when it has at most 100 rows.
        if(data.size()<=100){
            log.info("Quota,QuotaService.quotaQuery()入参:{}",queryInfo);
        }
        quotaRecord.setQuotaSchemeID(queryInfo.getQuotaSchemeID());
        // 获取配额方案FROM编辑明细分录数据
        DynamicObject schemeDO = QuotaSchemeHelper.queryScheme(queryInfo.getQuotaSchemeID());
        // A missing scheme ends the query with success false and no details; the executor and end
        // time below are still recorded.
        if(schemeDO == null ){
            quotaRecord.setSuccess(false);
            quotaRecord.setDetail(ResManager.loadKDString("方案“%s”未查找到配额方案，或配额方案不可用。","QuotaService_4",
                    "mpscmm-msbd-quotamodel",queryInfo.getQuotaSchemeID().toString()));
            log.info(quotaRecord.getDetail());
        } else {
            // 一 数据根据匹配条件分组处理
            // 1. 读配置
            // 2. 数据根据匹配条件分组
            // 3. 按组查询
            // 4. 匹配余量

            // 输出查询结果
            List<QuotaRecordDetailInfo> recordDetails = quotaQueryExecutor(queryInfo);
            quotaRecord.setQuotaRecordDetails(recordDetails);
            quotaRecord.setSuccess(true);
            if(recordDetails.size()<=100){
                log.info("Quota,QuotaService.quotaQuery()出参:{}",quotaRecord);
            }
        }
        // The executor ID comes from the current user's bos_user record when the cache returns
        // one; otherwise it stays unset.
        DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(),"bos_user");
        if(currentUserDO != null){
            quotaRecord.setExecutorID((Long) currentUserDO.getPkValue());
        }
        quotaRecord.setExecuteEndTime(LocalDateTime.now());
        log.info("Quota,queryEndTime：{}",LocalDateTime.now());
        long queryEndTime = System.currentTimeMillis();
        log.info("Quota,query use time：{} ms",(queryEndTime-queryStartTime));
        return  quotaRecord;
    }

    /**
     * Runs the query for each scheme entry in turn and returns the collected details. Each entry
     * only sees rows that earlier entries left without a quota result, so entry order decides
     * which source serves a row.
     */
    private static List<QuotaRecordDetailInfo> quotaQueryExecutor(QuotaCalInParam queryInfo) {
        //0 把最终返回的结果集输出对象
        List<QuotaRecordDetailInfo> recordDetailInfoList = new ArrayList<>(16);

        //1 读取方案、方案配置
        List<QuotaSchemeConfigInfo> schemeCfgInfos = QuotaSchemeHelper.querySchemeEntry(queryInfo.getQuotaSchemeID());

        // unQuotaRawData holds the rows offered to the current entry and is emptied after each
        // pass.
        Map<String, Map<String, Object>> unQuotaRawData = new HashMap<>(16);
        // quotaedRawData collects the keys of rows that got a non-empty quota result in any pass;
        // only key membership is used later.
        Map<String, Map<String, Object>> quotaedRawData = new HashMap<>(16);
        // reQuotaedRawData is the caller's own data map, not a copy, so the clear and refill after
        // each pass rewrite queryInfo's data to the rows still waiting for a quota.
        Map<String, Map<String, Object>> reQuotaedRawData = queryInfo.getDataInfos();
        for(QuotaSchemeConfigInfo cfgInfo : schemeCfgInfos){
            // Rows carried over from the previous pass become this entry's candidates; on the
            // first pass that is the whole input.
            for(Map.Entry<String,  Map<String, Object>> rawData : reQuotaedRawData.entrySet()){
                unQuotaRawData.put(rawData.getKey(),rawData.getValue());
            }
            // 2 根据配额匹配条件 分组
            Set<String> matchKey = cfgInfo.getQuotaMatchKey();
            // The group field is material when the match condition includes it, otherwise org,
            // otherwise empty, which selects the per-row path below.
            String grpField = getGrpField(matchKey);

            if(grpField != null && !grpField.equals("")){
                // quotaGrpFld is the source-side field mapped to the group field. It is not
                // checked here: when it is null, queryQuotaData takes its per-row branch and
                // issues one database query per row.
                String quotaGrpFld = cfgInfo.getQuotaTgtFieldMap().get(grpField);
                // 没有查询到配额 的数据，配额匹配条件是否有值?否？剔除,是？进一步处理
                Map<String, Map<String, Object>> unGrpRawData = new HashMap<>(16);
                // A row with a null value for any match key other than the two date keys cannot
                // form an equality filter, so it is left out of this entry.
                for(Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()){
                    boolean match = true;
                    for (String mkey : matchKey){
                        if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate") && null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                            match = false;
                        }
                    }
                    if (match){
                        unGrpRawData.put(data.getKey(), data.getValue());
                    }
                }
                // When no row qualifies, continue skips the carry-over step at the end of the
                // loop, so both maps keep the same rows and the next entry sees them unchanged.
                if(unGrpRawData==null || unGrpRawData.size()==0){
                    continue;
                }
                // 分组处理数量
                // 1 按rawdata 分组，生成List<List<Map>>,计算限制1000
                List<List<Map<String, Map<String, Object>>>> rawDataGrp = rawDataProcessGroup(unGrpRawData, grpField);
                // 1.1 store grpFld <= 1000(1)
                Set<Long> fldIds = new HashSet<>(16);
                List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota = new ArrayList<>(16);
                // Up to 1000 distinct group values share one pre-query, while org values are sent
                // one at a time. For example, 2500 distinct materials give batches of 1000, 1000
                // and 500.
                int batchSizeNum = 1000;
                if(grpField.equals("org")){
                    batchSizeNum = 1;
                }
                for (int i=0;i<rawDataGrp.size();i++){
                    List<Map<String, Map<String, Object>>> fldLst = rawDataGrp.get(i);
                    // Only the group's single-entry first map is read, since every row in the
                    // group has the same group value; that value is cast to Long, so the group
                    // field must hold Long IDs.
                    for(Map.Entry<String, Map<String, Object>> rowdata:fldLst.get(0).entrySet()){
                        Map<String, Object> rowEntry = rowdata.getValue();
                        for(Map.Entry<String,Object> data:rowEntry.entrySet()){
                            if(grpField.equals(data.getKey())){
                                fldIds.add((Long)data.getValue());
                                // The whole group is queued with its value, so every row of the
                                // group is later filtered against this batch's pre-query.
                                reprocessForPrelimQuota.add(rawDataGrp.get(i));
                                break;
                            }
                        }
                    }
                    // Group values are distinct, so each group grows fldIds by exactly one and the
                    // equality test fires once per full batch.
                    if(fldIds.size()==batchSizeNum){
                        // 1.2 each 1000 grpFld , do query quotaPrelim
                        recordDetailInfoList.addAll(queryQuotaData(cfgInfo, quotaGrpFld, fldIds, reprocessForPrelimQuota,"query"));
                        fldIds.clear();
                        reprocessForPrelimQuota.clear();
                    }
                }
                // Flushes the last partial batch; with org grouping the batch size is 1, so
                // nothing remains here.
                if(fldIds.size()>0){
                    recordDetailInfoList.addAll(queryQuotaData(cfgInfo, quotaGrpFld, fldIds, reprocessForPrelimQuota,"query"));
                }
            } else {
                // err msg: rawdata 没有匹配字段值，不能进行配额查询,分条处理数据
                for(Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()){
                    boolean match = true;
                    for (String mkey : matchKey){
                        if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate") && null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                            match = false;
                        }
                    }
                    if (match){
                        Map<String, Map<String, Object>> dataMap = new HashMap<>(1);
                        dataMap.put(data.getKey(),data.getValue());
                        List<Map<String, Map<String, Object>>> dataMapLst = new ArrayList<>(1);
                        dataMapLst.add(dataMap);
                        List<List<Map<String, Map<String, Object>>>> rawQuota = new ArrayList<>(1);
                        rawQuota.add(dataMapLst);
                        // grpField is empty on this path, so queryQuotaData never reads the null
                        // fldIds and queries the source for this row directly.
                        List<QuotaRecordDetailInfo> queryQuotaData = queryQuotaData(cfgInfo, grpField, null, rawQuota, "query");
                        if (queryQuotaData != null){
                            recordDetailInfoList.addAll(queryQuotaData);
                        }

                    }
                }

            }

            // 下一次循环的数据：本次未查询到配额的数据
            reQuotaedRawData.clear();
            // recordDetailInfoList accumulates across passes; a detail with no result rows sends
            // its key to the next pass, while one with results marks the key as quotaed.
            for(QuotaRecordDetailInfo detailInfo : recordDetailInfoList){
                if(detailInfo.getQuotaQueryResultInfos()==null || detailInfo.getQuotaQueryResultInfos().size()==0){
                    reQuotaedRawData.put(detailInfo.getDataKey(), unQuotaRawData.get(detailInfo.getDataKey()));
                } else {
                    quotaedRawData.put(detailInfo.getDataKey(),unQuotaRawData.get(detailInfo.getDataKey()));
                }
            }
            // Candidates that produced no detail at all are carried over too, unless some pass
            // already quotaed them.
            for(Map.Entry<String, Map<String, Object>> undata : unQuotaRawData.entrySet()){
                if(quotaedRawData.containsKey(undata.getKey())){
                    continue;
                }else {
                    reQuotaedRawData.put(undata.getKey(), undata.getValue());
                }
            }
            // Emptied so the next pass starts only from the carried-over rows.
            unQuotaRawData.clear();
        }
        // 五 未匹配返回结果添加
        for(String undataKey : queryInfo.getDataInfos().keySet()){
            if(quotaedRawData.containsKey(undataKey)){
                continue;
            }else {
                QuotaRecordDetailInfo unQuotaedDetailInfo = new QuotaRecordDetailInfo();
                unQuotaedDetailInfo.setDataKey(undataKey);
                unQuotaedDetailInfo.setRecordDetail(ResManager.loadKDString("配额来源中未查询到配额信息。","QuotaService_5",
                        "mpscmm-msbd-quotamodel"));
                recordDetailInfoList.add(unQuotaedDetailInfo);
                log.info("Quota，dataKey：{} : 配额来源中未查询到配额信息",undataKey);
            }
        }
        return recordDetailInfoList;

    }

    /**
     * 配额过程耗货
     * @param queryInfo
     * @return
     */
    public static QuotaRecordInfo quotaCal(QuotaCalInParam queryInfo){
        /* 优化点：
        1、配额来源查询逻辑优化：匹配条件数据分组处理；
        2、计算逻辑优化：匹配条件分组字段+题头字段结果集缓存；按行计算匹配条件分组字段+题头字段结果集缓存；

         */
        QuotaRecordInfo quotaCalRecord = new QuotaRecordInfo();
        // calDetailInfoList is the final output; qryDetailInfoList is scratch space for one batch
        // or one row and is cleared after each use.
        List<QuotaRecordDetailInfo> calDetailInfoList = new ArrayList<>(16);
        List<QuotaRecordDetailInfo> qryDetailInfoList = new ArrayList<>(16);
        quotaCalRecord.setExecuteBeginTime(LocalDateTime.now());
        log.info("Quota,calStartTime：{}",LocalDateTime.now());
        long calStartTime = System.currentTimeMillis();
        // 入参
        Map<String, Map<String, Object>> infos = queryInfo.getDataInfos();
        // As in quotaQuery, the data map must be non-null, and it is logged only up to 100 rows.
        if(infos.size()<=100){
            log.info("Quota, QuotaService.quotaCal()入参:{}",queryInfo);
        }
        quotaCalRecord.setQuotaSchemeID(queryInfo.getQuotaSchemeID());
        // 获取配额方案FROM编辑明细分录数据
        DynamicObject schemeDO = QuotaSchemeHelper.queryScheme(queryInfo.getQuotaSchemeID());
        if(schemeDO != null){
            // Each later entry only gets rows the earlier entries could not calculate.
            List<QuotaSchemeConfigInfo> schemeCfgInfos = QuotaSchemeHelper.querySchemeEntry(queryInfo.getQuotaSchemeID());

            // 最终结果输出清单
            Map<String, Map<String, Object>> unQuotaRawData = new LinkedHashMap<>(16);
            Map<String, Map<String, Object>> quotaedRawData = new LinkedHashMap<>(16);
            // The caller's data map again doubles as the carry-over set and is rewritten after
            // each pass.
            Map<String, Map<String, Object>> reQuotaedRawData = queryInfo.getDataInfos();

            for(QuotaSchemeConfigInfo cfgInfo : schemeCfgInfos){
                // Once no rows are left to calculate, the remaining entries are skipped.
                if(reQuotaedRawData==null || reQuotaedRawData.size()==0){
                    break;
                }
                for(Map.Entry<String, Map<String, Object>> rawData : reQuotaedRawData.entrySet()){
                    unQuotaRawData.put(rawData.getKey(), rawData.getValue());
                }
                // 2 根据配额匹配条件 分组
                Set<String> matchKey = cfgInfo.getQuotaMatchKey();
                Long quotaCalRuleID = cfgInfo.getQuotaCalRuleID();
                // An entry without match keys or a calculation rule cannot be evaluated; continue
                // leaves its rows for the next entry.
                if(matchKey==null||quotaCalRuleID==null){
                    continue;
                }
                QFilter ruleIdFltr = new QFilter("id","=",quotaCalRuleID);
                // The rule is loaded from the cache by ID alone with only the listed fields; the
                // enable and status checks happen on the loaded values below.
                DynamicObject quotaCalRuleDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule","id,number,enable,status,resultadjust,algorithm",new QFilter[]{ruleIdFltr});
                DynamicObject algorithmDO = null;
                // The algorithm is looked up only when the rule's enable value is "1" and its
                // status is "C"; otherwise classname stays empty and calculateQuota records a
                // missing plugin for every row of this entry.
                if(quotaCalRuleDO != null && quotaCalRuleDO.get("enable").toString().equals("1") && quotaCalRuleDO.get("status").toString().equals("C")){
                    QFilter algorithmIdFltr = new QFilter("id", "=", quotaCalRuleDO.getDynamicObject("algorithm").getPkValue());
                    algorithmDO = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotaalgorithm","id,number,enable,status,plugin", new QFilter[]{algorithmIdFltr});
                }
                String classname = "";
                if(algorithmDO != null){
                    // The plugin field holds the class name that calculateQuota instantiates.
                    classname = algorithmDO.getString("plugin");
                }
                // Result adjustment is read even from a rule that failed the enable and status
                // test; it decides whether source list data is loaded for each batch.
                Boolean isResultAdjust = false;
                if(quotaCalRuleDO != null ){
                    isResultAdjust = quotaCalRuleDO.getBoolean("resultadjust");
                }
                String grpField = getGrpField(matchKey);
                if(grpField != null && !grpField.equals("")){
                    // Unlike the query path, a group field without a source mapping skips the
                    // entry entirely, leaving its rows for the next entry.
                    String quotaGrpFld = cfgInfo.getQuotaTgtFieldMap()!=null?cfgInfo.getQuotaTgtFieldMap().get(grpField):"";
                    if (quotaGrpFld == null || quotaGrpFld.equals("")) {
                        //err msg:分组字段未做映射，
                        log.info("Quota，关键分组字段未做映射！");
                        continue;
                    }
                    Map<String, Map<String, Object>> unGrpRawData = new LinkedHashMap<>(16);
                    // Same null filter as the query path: a row needs a value for every non-date
                    // match key to be calculated by this entry.
                    for(Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()){
                        boolean match = true;
                        for (String mkey : matchKey){
                            if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate") && null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                                match = false;
                            }
                        }
                        if (match){
                            unGrpRawData.put(data.getKey(), data.getValue());
                        }
                    }
                    if (unGrpRawData == null || unGrpRawData.size() == 0) {
                        continue;
                    }
                    // 分组处理数量
                    // 1 按rawdata 分组，生成List<List<Map>>,排除null,计算限制1000
                    List<List<Map<String, Map<String, Object>>>> rawDataGrp = rawDataProcessGroup(unGrpRawData, grpField);
                    // 1.1 store grpFld 不为空, 限制1000
                    Set<Long> fldIds = new HashSet<>(16);
                    List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota = new ArrayList<>(16);
                    // 1000 group values per pre-query, 1 for org, exactly as in the query path.
                    int batchSizeNum = 1000;
                    if(grpField.equals("org")){
                        batchSizeNum = 1;
                    }
                    for (int i=0;i<rawDataGrp.size();i++){
                        List<Map<String, Map<String, Object>>> fldLst = rawDataGrp.get(i);
                        // An empty group would make get(0) fail; groups built from existing rows
                        // always contain at least the row that supplied their value.
                        if(fldLst.size()==0){
                            break;
                        }
                        for(Map.Entry<String, Map<String, Object>> rowdata : fldLst.get(0).entrySet()){
                            Map<String, Object> rowEntry = rowdata.getValue();
                            for(Map.Entry<String,Object> data:rowEntry.entrySet()){
                                if(grpField.equals(data.getKey())){
                                    fldIds.add((Long)data.getValue());
                                    reprocessForPrelimQuota.add(rawDataGrp.get(i));
                                    break;
                                }
                            }
                        }
                        // A full batch is queried and calculated before the scan continues, so the
                        // running quantities on quotaCalRecord grow batch by batch in group order.
                        if(fldIds.size() == batchSizeNum) {
                            // 1.2 each 1000 grpFld , do query quotaPrelim
                            log.info("Quota,calByBatch，grpFld：{},fldIDs：{}",quotaGrpFld,fldIds);
                            // Cleared first so only this batch's query details are calculated.
                            qryDetailInfoList.clear();
                            qryDetailInfoList.addAll(queryQuotaData(cfgInfo, quotaGrpFld, fldIds, reprocessForPrelimQuota,"cal"));
                            DataSet srcListPrelim = null;
                            // Source list rows for the batch's group values are loaded only when
                            // the rule asks for result adjustment, and the data set is closed
                            // after the batch.
                            if(isResultAdjust){
                                srcListPrelim = querySourceListPrelim(grpField, fldIds);
                            }
                            for(QuotaRecordDetailInfo qryDetailInfo:qryDetailInfoList){
                                Map<Integer, List<Map<String,Object>>> quotaDefMap = qryDetailInfo.getQuotaQueryResultInfos();
                                // A row whose query found no quota definition adds no calculation
                                // detail, so the carry-over step offers it to the next entry.
                                if (quotaDefMap == null || quotaDefMap.size()==0) {
                                    continue;
                                }
                                // The key joins the match values of the first definition at the
                                // lowest priority from 1 to 998, so rows matching the same quota
                                // line share one slot of running quantities.
                                String currBatchMatchKey = getCurrBatchMatchKey(quotaDefMap, matchKey);
                                String dataKey = qryDetailInfo.getDataKey();
                                // calDetailInfoInit returns null when the row is absent from
                                // unQuotaRawData or when neither the row nor its material record
                                // yields a base unit; the row is then skipped.
                                Map<String, Object> dataValue = unQuotaRawData.get(dataKey);
                                QuotaRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo, dataValue);
                                if(calDetailInfo == null){
                                    continue;
                                }
                                Map<String, Map<String, BigDecimal>> currBatchQuotaQty = quotaCalRecord.getCurrBatchQuotaQty();
                                // Quantities stored by earlier rows under the same match key are
                                // handed to this row, so the algorithm starts from what those rows
                                // left in that slot.
                                if(currBatchQuotaQty != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                        calDetailInfo.setCurrentBatchQuotaQty(currBatchQuotaQty.get(currBatchMatchKey));
                                }
                                // 计算配额
                                log.info("Quota,calByBatch,dataKey：{}；algorithm：{}；isResultAdjust：{}",dataKey,classname,isResultAdjust);

                                // calculateQuota may return the executor's detail object instead
                                // of the one passed in, so the returned reference is used from
                                // here on.
                                calDetailInfo = calculateQuota(calDetailInfo, classname, isResultAdjust,srcListPrelim);
                                // A null result list means nothing was calculated; the row adds no
                                // detail and is offered to the next entry.
                                if(calDetailInfo.getQuotaCalculateResultInfos()==null){
                                    continue;
                                }
                                // The row's quantities are merged back per inner key, and put
                                // replaces the stored value. For example, a stored {S1: 10} and a
                                // returned {S1: 25, S2: 5} leave {S1: 25, S2: 5}.
                                Map<String, BigDecimal> currQuotaedMap = calDetailInfo.getCurrentBatchQuotaQty();
                                if(currQuotaedMap != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                    for(Map.Entry<String, BigDecimal> quotaQty : currQuotaedMap.entrySet()){
                                        // The branches cover an existing slot, a missing slot in
                                        // an existing map, and no map on the record yet; the last
                                        // creates the map on first use.
                                        if(quotaCalRecord.getCurrBatchQuotaQty()!=null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey)!=null){
                                            quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey).put(quotaQty.getKey(), quotaQty.getValue());
                                        }else if(quotaCalRecord.getCurrBatchQuotaQty()!=null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) ==null){
                                            Map<String, BigDecimal> rsltQtyMap =new HashMap<>(16);
                                            rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                            quotaCalRecord.getCurrBatchQuotaQty().put(currBatchMatchKey, rsltQtyMap);
                                        }else if(quotaCalRecord.getCurrBatchQuotaQty() == null){
                                            Map<String, BigDecimal> rsltQtyMap =new HashMap<>(16);
                                            rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                            Map<String, Map<String,BigDecimal>> rsltMap = new HashMap<>(16);
                                            rsltMap.put(currBatchMatchKey, rsltQtyMap);
                                            quotaCalRecord.setCurrBatchQuotaQty(rsltMap);
                                        }
                                    }
                                }

                                calDetailInfoList.add(calDetailInfo);

                            }
                            // Per-batch state is reset and the source list data set closed before
                            // the next group starts filling fldIds.
                            qryDetailInfoList.clear();
                            fldIds.clear();
                            reprocessForPrelimQuota.clear();
                            if(srcListPrelim !=null ){
                                srcListPrelim.close();
                            }
                        }
                    }

                    // Same steps for the last partial batch; qryDetailInfoList is already empty
                    // because every full batch cleared it.
                    if(fldIds.size()>0){
                        log.info("Quota,calByRemain，grpFld：{},fldIDs：{}",quotaGrpFld,fldIds);
                        // 1.2 remaining grpFld , do query quotaPrelim
                        qryDetailInfoList.addAll(queryQuotaData(cfgInfo, quotaGrpFld, fldIds, reprocessForPrelimQuota,"cal"));

                        DataSet srcListPrelim = null;
                        if(isResultAdjust){
                            srcListPrelim = querySourceListPrelim(grpField, fldIds);
                        }
                        for(QuotaRecordDetailInfo qryDetailInfo:qryDetailInfoList){
                            Map<Integer, List<Map<String,Object>>> quotaDefMap = qryDetailInfo.getQuotaQueryResultInfos();
                            if (quotaDefMap == null || quotaDefMap.size()==0) {
                                continue;
                            }
                            String currBatchMatchKey = getCurrBatchMatchKey(quotaDefMap, matchKey);

                            String dataKey = qryDetailInfo.getDataKey();
                            Map<String, Object> dataValue = unQuotaRawData.get(dataKey);
                            QuotaRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo, dataValue);
                            if(calDetailInfo == null){
                                continue;
                            }
                            Map<String, Map<String, BigDecimal>> currBatchQuotaQty = quotaCalRecord.getCurrBatchQuotaQty();
                             if(currBatchQuotaQty != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                 calDetailInfo.setCurrentBatchQuotaQty(currBatchQuotaQty.get(currBatchMatchKey));
                            }
                            // 计算配额
                            log.info("Quota,calByRemain,dataKey：{}；algorithm：{}；isResultAdjust：{}",dataKey,classname,isResultAdjust);
                            calDetailInfo = calculateQuota(calDetailInfo, classname, isResultAdjust,srcListPrelim);
                            if(calDetailInfo.getQuotaCalculateResultInfos()==null){
                                continue;
                            }
                            Map<String, BigDecimal> currQuotaedMap = calDetailInfo.getCurrentBatchQuotaQty();
                            if(currQuotaedMap != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                for(Map.Entry<String, BigDecimal> quotaQty : currQuotaedMap.entrySet()){
                                    if(quotaCalRecord.getCurrBatchQuotaQty()!=null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey)!=null){
                                        quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey).put(quotaQty.getKey(), quotaQty.getValue());
                                    }else if(quotaCalRecord.getCurrBatchQuotaQty()!=null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) ==null){
                                        Map<String, BigDecimal> rsltQtyMap =new HashMap<>(16);
                                        rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                        quotaCalRecord.getCurrBatchQuotaQty().put(currBatchMatchKey, rsltQtyMap);
                                    }else if(quotaCalRecord.getCurrBatchQuotaQty() == null){
                                        Map<String, BigDecimal> rsltQtyMap =new HashMap<>(16);
                                        rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                        Map<String, Map<String,BigDecimal>> rsltMap = new HashMap<>(16);
                                        rsltMap.put(currBatchMatchKey, rsltQtyMap);
                                        quotaCalRecord.setCurrBatchQuotaQty(rsltMap);
                                    }
                                }
                            }
                            calDetailInfoList.add(calDetailInfo);
                        }
                        qryDetailInfoList.clear();
                        fldIds.clear();
                        reprocessForPrelimQuota.clear();
                        if(srcListPrelim !=null ){
                            srcListPrelim.close();
                        }

                    }
                } else {
                    // err msg: 待配额数据 没有匹配字段值，不能进行配额查询,分条处理数据
                    for(Map.Entry<String, Map<String, Object>> data : unQuotaRawData.entrySet()){
                        boolean match = true;
                        for (String mkey : matchKey){
                            if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate") && null == queryInfo.getDataInfos().get(data.getKey()).get(mkey)){
                                match = false;
                            }
                        }
                        if (match){
                            Map<String, Map<String, Object>> dataMap = new HashMap<>(1);
                            dataMap.put(data.getKey(),data.getValue());
                            List<Map<String, Map<String, Object>>> dataMapLst = new ArrayList<>(1);
                            dataMapLst.add(dataMap);
                            List<List<Map<String, Map<String, Object>>>> rawQuota = new ArrayList<>(1);
                            rawQuota.add(dataMapLst);
                            List<QuotaRecordDetailInfo> queryQuotaData = queryQuotaData(cfgInfo, grpField, null, rawQuota,"cal");
                            //前置条件不足，不能计算
                            if(queryQuotaData == null || queryQuotaData.size()==0){
                                continue;
                            }
                            // 进入循环处理

                            qryDetailInfoList.addAll(queryQuotaData);
                            for(QuotaRecordDetailInfo qryDetailInfo:qryDetailInfoList){
                                Map<Integer, List<Map<String,Object>>> quotaDefMap = qryDetailInfo.getQuotaQueryResultInfos();
                                if (quotaDefMap == null || quotaDefMap.size()==0) {
                                    continue;
                                }
                                String currBatchMatchKey = getCurrBatchMatchKey(quotaDefMap, matchKey);
                                String dataKey = qryDetailInfo.getDataKey();
                                Map<String, Object> dataValue = unQuotaRawData.get(dataKey);
                                QuotaRecordDetailInfo calDetailInfo = calDetailInfoInit(cfgInfo, qryDetailInfo, dataValue);
                                if(calDetailInfo == null){
                                    continue;
                                }
                                Map<String, Map<String, BigDecimal>> currBatchQuotaQty = quotaCalRecord.getCurrBatchQuotaQty();
                                 if(currBatchQuotaQty != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                    calDetailInfo.setCurrentBatchQuotaQty(currBatchQuotaQty.get(currBatchMatchKey));
                                }
                                // 计算配额
                                log.info("Quota,calByRow,dataKey：{}；algorithm：{}；isResultAdjust：{}",qryDetailInfo.getDataKey(),classname,isResultAdjust);
                                // Source list data is never loaded on the per-row path, so null is
                                // passed even when result adjustment is on.
                                calDetailInfo = calculateQuota(calDetailInfo, classname, isResultAdjust, null);

                                if(calDetailInfo.getQuotaCalculateResultInfos()==null){
                                    continue;
                                }
                                Map<String, BigDecimal> currQuotaedMap = calDetailInfo.getCurrentBatchQuotaQty();
                                if(currQuotaedMap != null && currBatchMatchKey != null && !currBatchMatchKey.equals("")){
                                    for(Map.Entry<String, BigDecimal> quotaQty : currQuotaedMap.entrySet()){
                                        if(quotaCalRecord.getCurrBatchQuotaQty()!=null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey)!=null){
                                            quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey).put(quotaQty.getKey(), quotaQty.getValue());
                                        }else if(quotaCalRecord.getCurrBatchQuotaQty()!=null && quotaCalRecord.getCurrBatchQuotaQty().get(currBatchMatchKey) ==null){
                                            Map<String, BigDecimal> rsltQtyMap =new HashMap<>(16);
                                            rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                            quotaCalRecord.getCurrBatchQuotaQty().put(currBatchMatchKey, rsltQtyMap);
                                        }else if(quotaCalRecord.getCurrBatchQuotaQty() == null){
                                            Map<String, BigDecimal> rsltQtyMap =new HashMap<>(16);
                                            rsltQtyMap.put(quotaQty.getKey(), quotaQty.getValue());
                                            Map<String, Map<String,BigDecimal>> rsltMap = new HashMap<>(16);
                                            rsltMap.put(currBatchMatchKey, rsltQtyMap);
                                            quotaCalRecord.setCurrBatchQuotaQty(rsltMap);
                                        }
                                    }
                                }
                                calDetailInfoList.add(calDetailInfo);
                            }
                            qryDetailInfoList.clear();
                        }
                    }

                }
                // 5 下一次循环的数据：本次未剩余的的数据
                reQuotaedRawData.clear();
                for(QuotaRecordDetailInfo detailInfo : calDetailInfoList){
                    if(detailInfo.getQuotaCalculateResultInfos()==null || detailInfo.getQuotaCalculateResultInfos().size()==0 ){
                        reQuotaedRawData.put(detailInfo.getDataKey(), unQuotaRawData.get(detailInfo.getDataKey()));
                    } else {
                        quotaedRawData.put(detailInfo.getDataKey(), unQuotaRawData.get(detailInfo.getDataKey()));
                    }
                }
                for(Map.Entry<String, Map<String, Object>> undata : unQuotaRawData.entrySet()){
                    if(quotaedRawData.containsKey(undata.getKey())){
                        continue;
                    }else {
                        reQuotaedRawData.put(undata.getKey(), undata.getValue());
                    }
                }
                unQuotaRawData.clear();
            }

            //5 未配额的记录，添加到结果清单
            for(String undataKey : queryInfo.getDataInfos().keySet()){
                if(quotaedRawData.containsKey(undataKey)){
                    continue;
                }else {
                    QuotaRecordDetailInfo unQuotaedDetailInfo = new QuotaRecordDetailInfo();
                    unQuotaedDetailInfo.setDataKey(undataKey);
                    unQuotaedDetailInfo.setDataSuccess(false);
                    unQuotaedDetailInfo.setRecordDetail(ResManager.loadKDString("配额条件不符合或者配额来源中未查询到配额信息。","QuotaService_7",
                            "mpscmm-msbd-quotamodel"));
                    calDetailInfoList.add(unQuotaedDetailInfo);
                    log.info("Quota,dataKey{}：配额条件不符合或者配额来源中未查询到配额信息",undataKey);
                }
            }
            quotaCalRecord.setQuotaRecordDetails(calDetailInfoList);
            // The request counts as successful when at least one row got a calculation result,
            // even if others failed.
            if(quotaedRawData.size()==0){
                quotaCalRecord.setSuccess(false);
            } else {
                quotaCalRecord.setSuccess(true);
            }

        }else {
            // A missing scheme fails the whole request before any row is processed.
            quotaCalRecord.setSuccess(false);
            quotaCalRecord.setDetail(ResManager.loadKDString("方案“%s”未找到配额方案，或配额方案不可用。","QuotaService_6",
                    "mpscmm-msbd-quotamodel",queryInfo.getQuotaSchemeID().toString()));
            log.info("Quota,"+quotaCalRecord.getDetail());
        }
        // The full result is logged only when it has at most 100 details.
        if(quotaCalRecord.getQuotaRecordDetails().size()<=100){
            log.info("Quota,QuotaService.quotaCal()出参:{}",quotaCalRecord);
        }
        DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(),"bos_user");
        if(currentUserDO != null){
            quotaCalRecord.setExecutorID((Long) currentUserDO.getPkValue());
        }
        quotaCalRecord.setExecuteEndTime(LocalDateTime.now());
        log.info("Quota,calEndTime：{} ",LocalDateTime.now());
        long calEndTime = System.currentTimeMillis();
        log.info("Quota,cal use time：{} ms ",(calEndTime-calStartTime));
        return  quotaCalRecord;
    }



    /**
     * Builds the input for one row's calculation from the scheme entry, the row's query result and
     * the row's raw values, and returns null when any argument is null or no base unit can be
     * found.
     */
    private static QuotaRecordDetailInfo calDetailInfoInit(QuotaSchemeConfigInfo cfgInfo,
                                                           QuotaRecordDetailInfo qryDetailInfo, Map<String, Object> dataValue) {
        if(cfgInfo == null || qryDetailInfo==null || dataValue==null){
            return null;
        }
        QuotaRecordDetailInfo calDetailInfo = new QuotaRecordDetailInfo();
        calDetailInfo.setQuotaSource(cfgInfo.getQuotaSource());
        calDetailInfo.setQuotaMappingID(cfgInfo.getQuotaMappingID());
        calDetailInfo.setMatchKey(cfgInfo.getQuotaMatchKey());
        calDetailInfo.setQuotaResultKey(cfgInfo.getQuotaResultKey());
        calDetailInfo.setQuotaCalRuleID(cfgInfo.getQuotaCalRuleID());
        calDetailInfo.setQuotaTgtFieldMap(cfgInfo.getQuotaTgtFieldMap());
        calDetailInfo.setQuotaQueryResultInfos(qryDetailInfo.getQuotaQueryResultInfos());
        String dataKey = qryDetailInfo.getDataKey();
        calDetailInfo.setDataKey(dataKey);
        // baseQty must be a BigDecimal or null; any other type fails the cast.
        calDetailInfo.setUnprocessBaseQty((BigDecimal)dataValue.get("baseQty"));
        Long baseUnitID = (Long)dataValue.get("baseUnit");
        // Without a base unit on the row, the unit is taken from the bd_material record matching
        // the row's material value; if no material is found the row cannot be calculated.
        if(CommonUtils.isNull(baseUnitID)){
            DynamicObject materialObj = BusinessDataServiceHelper.loadSingleFromCache("bd_material","id,baseunit",new QFilter[]{
                    new QFilter("id","=",dataValue.get("material"))});
            if (CommonUtils.isNull(materialObj)){
                return null;
            }
            calDetailInfo.setBaseUnitID((Long)materialObj.getDynamicObject("baseunit").getPkValue());
        } else{
            calDetailInfo.setBaseUnitID(baseUnitID);
        }
        // The quota date defaults to now; a validdate string in the yyyy-MM-dd HH:mm:ss pattern
        // replaces it, and a string that does not parse is logged and leaves the current time.
        Date bizdate = new Date();
        if (dataValue.get("validdate") != null) {
            try {
                SimpleDateFormat simpleFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                bizdate = simpleFormate.parse((String) dataValue.get("validdate"));
            } catch (ParseException e) {
                log.error(e.toString());
            }
        }
        calDetailInfo.setQuotaDate(bizdate);
        // The whole raw row is kept as match values, not just the match key fields.
        calDetailInfo.setMatchValues(dataValue);

        // Unchecked cast: the row's supplierBaseQty value must be a map of BigDecimal quantities
        // or null.
        Map<String,BigDecimal> supplierBaseQty = (Map<String,BigDecimal>)dataValue.get("supplierBaseQty");
        calDetailInfo.setSupplierBaseQty(supplierBaseQty);


        return calDetailInfo;

    }

    /**
     * Runs the rule's algorithm plugin for one detail through QuotaStrategyExcutor with the
     * result-adjust flag and source list data set attached. Returns the executor's result on
     * success; otherwise it returns the passed detail marked failed, or unchanged if an exception
     * was caught.
     */
    private static QuotaRecordDetailInfo calculateQuota(QuotaRecordDetailInfo calDetailInfo, String classname, Boolean isResultAdjust, DataSet srcListPrelim){
        QuotaStrategyExcutor quotaStrategyExcutor = new QuotaStrategyExcutor();
        quotaStrategyExcutor.setCalRecordDetailInfo(calDetailInfo);
        quotaStrategyExcutor.setIsResultAdjust(isResultAdjust);
        quotaStrategyExcutor.setSourcelistDS(srcListPrelim);
        Object quotaStrategyClass = null;
        try {
            if(classname != null && !classname.equals("")){
                // The class is created by name through TypesContainer and used only if it extends
                // AbstractQuotaStrategy; any other type gets the missing-plugin message.
                quotaStrategyClass = TypesContainer.createInstance(classname);
                if(quotaStrategyClass instanceof AbstractQuotaStrategy){
                    quotaStrategyExcutor.setQuotaStrategy((AbstractQuotaStrategy) quotaStrategyClass);
                    // The returned detail replaces the one passed in and is marked successful.
                    calDetailInfo = quotaStrategyExcutor.executeAlgorithm();
                    calDetailInfo.setDataSuccess(true);
                } else{
                    calDetailInfo.setDataSuccess(false);
                    calDetailInfo.setRecordDetail(ResManager.loadKDString("未找到算法插件。","QuotaService_8",
                            "mpscmm-msbd-quotamodel"));
                    log.info("Quota,QuotaCalRuleID：{} algorithmPlugin not find",calDetailInfo.getQuotaCalRuleID());
                }
            } else{
                // An empty class name gives the same message as a class of the wrong type.
                calDetailInfo.setDataSuccess(false);
                calDetailInfo.setRecordDetail(ResManager.loadKDString("未找到算法插件。","QuotaService_8",
                        "mpscmm-msbd-quotamodel"));
                log.info("Quota,QuotaCalRuleID：{} algorithmPlugin not find",calDetailInfo.getQuotaCalRuleID());
            }

        } catch (Exception ee) {
            log.error("Quota,QuotaService.calculateQuota() 的 待配额数据：{} 配额来源：{} 配额映射ID：{} 配额匹配条件key：{} 配额结果key：{} 配额计算规则：{} 报错：",calDetailInfo.getDataKey(),calDetailInfo.getQuotaSource(),
                    calDetailInfo.getQuotaMappingID(),calDetailInfo.getMatchKey(),calDetailInfo.getQuotaResultKey(),calDetailInfo.getQuotaCalRuleID(),ee);
        }
        return calDetailInfo;

    }

    /**
     * Loads pm_sourcelist header and entry fields for the batch's group values for result
     * adjustment. The returned data set is open, and callers close it after the batch.
     */
    private static DataSet querySourceListPrelim(String grpField, Set<Long> fldIds) {

        List<String> selectlistFields = new ArrayList<>();
        Collections.addAll(selectlistFields,"id","entryentity.id","org","supplier","enable","status","entryentity.material",
                "entryentity.material.masterid.id","entryentity.purchaseunit", "entryentity.expirydate");
        Collections.addAll(selectlistFields,"entryentity.maxbillqty","entryentity.minbillqty","entryentity.packingbaseqty",
                "entryentity.effectdate");
        Collections.addAll(selectlistFields,"entryentity.maxbillbaseqty","entryentity.minbillbaseqty","entryentity.frozenstatus");

        String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
        // Starts from an always-true filter so the IN condition is added only when there are
        // values.
        QFilter qfLst = QFilter.of("1=1");
        if(grpField!=null && !grpField.equals("") && fldIds.size()>0){
            // A material value is matched against the entry material's master ID; org is matched
            // on the header field of the same name.
            if(grpField.equals("material")){
                grpField = "entryentity.material.masterid.id";
            }
            qfLst.and(new QFilter(grpField, "in", fldIds));
        }
        return QueryServiceHelper.queryDataSet("sourceListQuery","pm_sourcelist",selectFields ,new QFilter[]{qfLst},null);
    }

    /**
     * Picks the field used to batch rows: material when the match keys include it, else org, else
     * an empty string. For example {org, material, validdate} gives material, and {supplier} or a
     * null set gives an empty string, which sends callers to the per-row path.
     */
    private static String getGrpField(Set<String> matchKey) {
        String grpFld = "";
        if (matchKey != null){
            if (matchKey.contains("material")){
                grpFld = "material";
            } else if(matchKey.contains("org")){
                grpFld =  "org";
            }
        }
        return grpFld;
    }

    /**
     * 按分组字段的值对待配额数据分组，每组中每行数据单独一个map
     **/
    private static List<List<Map<String, Map<String, Object>>>> rawDataProcessGroup(Map<String, Map<String, Object>> rawData, String grpFld) {
        // Returns null for empty input or an empty field name; both callers only pass candidate
        // rows and a non-empty field.
        if(rawData==null || rawData.size()==0){
            return null;
        }
        if(grpFld==null || grpFld.equals("")){
            return null;
        }
        List<List<Map<String, Map<String, Object>>>> rawDataGrp = new ArrayList<>(16);
        // Distinct values of the field across rows that contain it; rows lacking the field join no
        // group, and group order follows the set's unspecified iteration order.
        Set<Object> grpFldSet = rawData.values().stream().filter(row->row.containsKey(grpFld)).map(row->row.get(grpFld)).collect(Collectors.toSet());
        // Each value scans every row. For rows A and C with material 5 and B with material 7, the
        // result holds [{A},{C}] and [{B}] in some order.
        for (Object fld : grpFldSet){
            List<Map<String, Map<String, Object>>> grpFldList = new ArrayList<>(16);
            for(Map.Entry<String, Map<String, Object>> raw : rawData.entrySet()){
                Map<String, Object> rawEntry = raw.getValue();
                for(Map.Entry<String,Object> entry:rawEntry.entrySet()){
                    // Each matching row becomes its own single-entry map, so a group is a list of
                    // one-row maps that keep the row's key.
                    if(grpFld.equals(entry.getKey()) && fld.equals(entry.getValue())){
                        Map<String, Map<String, Object>> rawMap = new LinkedHashMap<>(16);
                        rawMap.put(raw.getKey(),raw.getValue());
                        grpFldList.add(rawMap);
                    }
                }
            }
            rawDataGrp.add(grpFldList);
        }
        return rawDataGrp;
    }

    /**
     * Returns one query detail per row in the given groups. With a group field and values, the
     * source is queried once and filtered per row in memory; otherwise each row queries the source
     * alone.
     */
    private static List<QuotaRecordDetailInfo> queryQuotaData(QuotaSchemeConfigInfo cfgInfo, String grpField, Set<Long> fldIds,
                                                              List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota,String processType) {
        //2 批量获取配额
        List<QuotaRecordDetailInfo> quotaRecordDetailInfoLst = new ArrayList<>(16);
        if(grpField != null && !grpField.equals("") && fldIds.size()>0){
            DataSet prelimQuotaData = queryQuotaDataPrelim(cfgInfo, grpField, fldIds);
            quotaRecordDetailInfoLst = filterQuotaPrelimData(cfgInfo, reprocessForPrelimQuota,prelimQuotaData,processType);
            // The pre-query is closed only after every row has been filtered from copies of it.
            prelimQuotaData.close();
        } else{
            // fldIds is not read on this branch, which is why the per-row callers can pass null.
            quotaRecordDetailInfoLst = filterQuotaPrelimData(cfgInfo, reprocessForPrelimQuota,null,processType);
        }
        return quotaRecordDetailInfoLst;
    }

    /**
     * Queries the quota source once for a batch: every mapped source field plus header and entry
     * IDs, restricted by quota category, the scheme's source range and the batch's group values.
     */
    private static DataSet queryQuotaDataPrelim(QuotaSchemeConfigInfo cfgInfo, String grpField, Set<Long> fldIds) {
        String srcEntity = cfgInfo.getQuotaSource();
        Map<String,String> tgtFldMap = cfgInfo.getQuotaTgtFieldMap();
        Long quotaCategoryID = cfgInfo.getQuotaCategoryID();
        // Header and entry IDs are appended because the per-row filter picks one header ID and
        // orders its entries by entry ID.
        String selectCols = StringUtils.join(tgtFldMap.values(),',');
        if(selectCols!=null&& !selectCols.equals("")){
            selectCols = selectCols + ",id,entryentity.id";
        }
        QFilter qfLst = QFilter.of("1=1");
        // 3【配额来源】 是自建实体 并且 【配额分类】不为空，按配额分类过滤
        if(!CommonUtils.isNull(tgtFldMap.get("quotacategory")) && !CommonUtils.isNull(quotaCategoryID) && quotaCategoryID !=0){
            qfLst.and(new QFilter(tgtFldMap.get("quotacategory"),"=",quotaCategoryID));
        }
        // 源配额条件
        FilterBuilder fb = QuotaSchemeHelper.convertStringToQFilter(cfgInfo.getSrcRange(),srcEntity);
        if(fb != null){
            qfLst.and(fb.getQFilter());
        }
        //配额初值
        if(grpField!=null && !grpField.equals("") && fldIds.size()>0){
            // map数据过滤
            qfLst.and(new QFilter(grpField, "in", fldIds));
        }

        log.info("Quota,queryQuotaDataPrelim，entity：{}；selectors：{}；condition：{}",srcEntity,selectCols,qfLst);
        // Rows come back sorted by the mapped priority field.
        return QueryServiceHelper.queryDataSet("quotaQuery",srcEntity, selectCols,new QFilter[]{qfLst}, tgtFldMap.get("priority"));
    }

    /**
     * Builds one query detail per row: filters the quota source by the row's match values and
     * date, keeps only the entries of the matching quota record with the largest ID, and groups
     * them by priority. A null prelimQuotaData makes each row query the source itself.
     */
    private static List<QuotaRecordDetailInfo> filterQuotaPrelimData(QuotaSchemeConfigInfo cfgInfo, List<List<Map<String, Map<String, Object>>>> reprocessForPrelimQuota,DataSet prelimQuotaData,String processType) {
        List<QuotaRecordDetailInfo> quotaRecordDetailInfoLst = new ArrayList<>(16);
        String srcEntity = cfgInfo.getQuotaSource();
        Map<String,String> tgtFldMap = cfgInfo.getQuotaTgtFieldMap();
        Long quotaCategoryID = cfgInfo.getQuotaCategoryID();
        // selectCols is rebuilt as in the pre-query, for the per-row database query and the logs.
        String selectCols = StringUtils.join(tgtFldMap.values(),',');
        if(selectCols!=null&& !selectCols.equals("")){
            selectCols = selectCols + ",id,entryentity.id";
        }
        Set<String> matchKeys = cfgInfo.getQuotaMatchKey();
        //源配额条件
        FilterBuilder fb = QuotaSchemeHelper.convertStringToQFilter(cfgInfo.getSrcRange(),srcEntity);
        for (int i=0;i<reprocessForPrelimQuota.size();i++){
            List<Map<String, Map<String, Object>>> mapLst = reprocessForPrelimQuota.get(i);
            for (int j=0;j<mapLst.size();j++){
                Map<String, Map<String, Object>> rowdatas = mapLst.get(j);
                for(Map.Entry<String, Map<String, Object>> rowdata:rowdatas.entrySet()){
                    Map<String,Object> quotaRawData = rowdata.getValue();
                    // A fresh filter per row, so conditions from one row never reach the next.
                    QFilter qfLst = QFilter.of("1=1");
                    // 3【配额来源】 是自建实体 并且 【配额分类】不为空，按配额分类过滤
                    if(!CommonUtils.isNull(tgtFldMap.get("quotacategory")) && !CommonUtils.isNull(quotaCategoryID) && quotaCategoryID !=0){
                        qfLst.and(new QFilter(tgtFldMap.get("quotacategory"),"=",quotaCategoryID));
                    }
                    //匹配条件
                    for(String mKey : matchKeys){
                        if (!mKey.equalsIgnoreCase("validdate") && !mKey.equalsIgnoreCase("invaliddate")) {
                            QFilter qf = new QFilter(tgtFldMap.get(mKey),"=",quotaRawData.get(mKey));
                            qfLst.and(qf);
                        }
                    }
                    // 配额初值
                    QFilter effectDateQF = null;
                    QFilter expiryDateQF = null;
                    // The reference date defaults to now; a parsable validdate string replaces it,
                    // and a bad one is logged and ignored.
                    Date dateCont = new Date();
                    if (quotaRawData.get("validdate") != null) {
                        try {
                            SimpleDateFormat simpleFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateCont = simpleFormate.parse((String) quotaRawData.get("validdate"));
                        } catch (ParseException e) {
                            log.error(e.toString());
                        }
                    }
                    // 生效日期、失效日期
                    effectDateQF = new QFilter(tgtFldMap.get("validdate"),"<=",dateCont);
                    expiryDateQF = new QFilter(tgtFldMap.get("invaliddate"),">=",dateCont);
                    DataSet quotaDOs = null;
                    if(prelimQuotaData == null){
                        // 源配额条件
                        if(fb != null){
                            qfLst.and(fb.getQFilter());
                        }
                        //配额初值
                        if (!"query".equals(processType) || matchKeys.contains("validdate")){
                            if(effectDateQF!=null){
                                qfLst.and(effectDateQF);
                            }
                            if (expiryDateQF!=null){
                                qfLst.and(expiryDateQF);
                            }
                        }
                        log.info("Quota,quotaDataPrelim is null，query Quota again,entity：{}；selectors：{}；conditions：{}",srcEntity,selectCols,qfLst);
                        // A separate database query for this row, sorted by the mapped priority
                        // field.
                        quotaDOs = QueryServiceHelper.queryDataSet("quotaQuery",srcEntity, selectCols,new QFilter[]{qfLst}, tgtFldMap.get("priority"));

                    } else {
                        log.info("Quota，quotaDataPrelim by filter：{}",qfLst);
                        // The shared pre-query is copied before filtering so it stays usable for
                        // the rows that follow; the filter is applied in its string form.
                        quotaDOs = prelimQuotaData.copy().filter(qfLst.toString());
                        //配额初值
                        if(effectDateQF!=null && expiryDateQF!=null){
                            if (!"query".equals(processType) || matchKeys.contains("validdate")){
                                Map<String,Object> dateMap = new HashMap<>(1);
                                dateMap.put("var",dateCont);
                                // The reference date goes in as the parameter var, applying the
                                // same date rule as the per-row path.
                                quotaDOs =quotaDOs.filter(tgtFldMap.get("validdate") + "<=var",dateMap);
                                quotaDOs =quotaDOs.filter(tgtFldMap.get("invaliddate") + ">=var",dateMap);

                            }

                        }
                    }
                    // quotaId stays 0 when no row has a non-zero ID; the id filter below then
                    // keeps nothing, and the detail gets an empty result map.
                    Long quotaId = 0L;
                    if(quotaDOs == null ){
                        continue;
                    }
                    // A copy is used for the ID scan so quotaDOs can still be filtered afterwards.
                    DataSet quotaIDDS = quotaDOs.copy();

                    if(quotaIDDS == null ){
                        continue;
                    }
                    // Sorting IDs descending and taking the first non-zero one keeps a single
                    // quota record; matches from records 12 and 15 keep only record 15's entries.
                    quotaIDDS = quotaIDDS.select("id").orderBy(new String[] { "id desc" });
                    for (Row idrow : quotaIDDS) {
                        quotaId = idrow.getLong("id");
                        if (quotaId == null || quotaId == 0) {
                            continue;
                        }
                        break;
                    }
                    Map<String, Object> dateIdMap = new HashMap<>(1);
                    dateIdMap.put("idvar", quotaId);
                    // Keeps every entry of the chosen record, then orders them by entry ID so each
                    // priority list below follows entry order.
                    DataSet quotaDefDOs = quotaDOs.filter("id=idvar",dateIdMap);

                    DataSet quotaDefOrdered = quotaDefDOs.orderBy(new String[] { "entryentity.id"});

                    QuotaRecordDetailInfo recordDetailInfo = new QuotaRecordDetailInfo();
                    recordDetailInfo.setDataKey(rowdata.getKey());
                    recordDetailInfo.setQuotaSource(cfgInfo.getQuotaSource());
                    recordDetailInfo.setQuotaMappingID(cfgInfo.getQuotaMappingID());
                    recordDetailInfo.setMatchKey(cfgInfo.getQuotaMatchKey());
                    // 保存匹配的配额策略
                    Map<Integer,List<Map<String,Object>>> defMap = new HashMap<>(16);
                    // Each entry becomes a map keyed by the mapping's target keys, with dates read
                    // by getDate and other fields by get.
                    for(Row row : quotaDefOrdered){
                        // Entries with equal rank share one list; priorities 1, 1, 2 give {1: [e1,
                        // e2], 2: [e3]}.
                        Integer rank =  row.getInteger(tgtFldMap.get("priority"));
                        Map<String, Object> quotaInfo = new HashMap<>(16);
                        for(Map.Entry<String, String> tgt : tgtFldMap.entrySet()){
                            if (!tgt.getKey().equalsIgnoreCase("validdate") && !tgt.getKey().equalsIgnoreCase("invaliddate")) {
                                quotaInfo.put(tgt.getKey(),row.get(tgt.getValue()));
                            } else {
                                quotaInfo.put(tgt.getKey(),row.getDate(tgt.getValue()));
                            }
                        }
                        // quotaId records the header ID next to the mapped fields.
                        quotaInfo.put("quotaId", row.get("id"));
                        if(defMap.get(rank)==null){
                            List<Map<String, Object>> defList = new ArrayList<>(16);
                            defList.add(quotaInfo);
                            defMap.put(rank, defList);
                        }else{
                            defMap.get(rank).add(quotaInfo);
                        }
                    }
                    // Every data set opened for this row is closed before the next row.
                    quotaIDDS.close();
                    quotaDOs.close();
                    quotaDefDOs.close();
                    quotaDefOrdered.close();
                    recordDetailInfo.setQuotaQueryResultInfos(defMap);
                    recordDetailInfo.setQuotaCalRuleID(cfgInfo.getQuotaCalRuleID());
                    // Success is set even when defMap is empty. Callers decide whether a row is
                    // quotaed by whether the result map is empty, not by this flag.
                    recordDetailInfo.setDataSuccess(true);
                    quotaRecordDetailInfoLst.add(recordDetailInfo);
                    }
                }

        }
        return quotaRecordDetailInfoLst;
    }

    /**
     * Builds the key under which quotaCal keeps running quantities from the non-date match values
     * of the first definition at the lowest rank from 1 to 998, joined with "$$" in the set's
     * iteration order. Material 101 and org 7 give "101$$7" or "7$$101" depending on that order.
     */
    private static String getCurrBatchMatchKey(Map<Integer, List<Map<String,Object>>> quotaDefMap, Set<String> matchKey) {
        List<Map<String,Object>> quotaDefLst = new ArrayList<>(16);
        String currBatchMatchKey = "";
        // The scan stops at the first rank with a list; if none of 1 to 998 is present,
        // quotaDefLst ends as null and the key stays empty, so quotaCal skips running quantities
        // for that row.
        for (int m=1; m<999 ;m++){
            quotaDefLst = quotaDefMap.get(m);
            if(quotaDefLst != null){
                break;
            }
        }
        if (quotaDefLst != null){
            StringBuilder currBatchMatchKeysb = new StringBuilder();
            for(String mkey : matchKey){
                if (!mkey.equalsIgnoreCase("validdate") && !mkey.equalsIgnoreCase("invaliddate")){
                    // The first value is written bare and each later one follows $$; a null value
                    // is appended as the text null.
                    if("".equals(currBatchMatchKeysb.toString())){
                        currBatchMatchKeysb.append(quotaDefLst.get(0).get(mkey));
                    }else {
                        currBatchMatchKeysb.append("$$").append(quotaDefLst.get(0).get(mkey));
                    }
                }
            }
            currBatchMatchKey = currBatchMatchKeysb.toString();
        }
        return currBatchMatchKey;

    }


}
