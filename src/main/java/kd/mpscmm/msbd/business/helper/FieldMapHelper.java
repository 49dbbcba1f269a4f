/*
 * Reads sbs_billfieldmapping records, which pair source bill columns with target object columns,
 * and turns them into column maps. getFieldMapById builds the map for one mapping.
 * getFieldMapBySrcEntitys calls it for each enabled mapping to msbd_quotamodel and keys the
 * results by source entity number. getSrcEntityByTargetEntity collects the source entity numbers
 * of enabled mappings to a given target, and loadEnabled holds the query that both of these share.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 单据字段映射（sbs_billfieldmapping）帮助类
 */
public class FieldMapHelper {

    private static final String FIELD_MAPPING = "sbs_billfieldmapping";

    /**
     * 按映射ID获取字段对应关系，只取来源字段和目标字段都有值的行
     *
     * @param mappingId 映射ID
     * @param keyType "target"：key为目标字段、value为来源字段；"source"：反之
     */
    public static Map<String, String> getFieldMapById(Long mappingId, String keyType) {
        // An empty map is returned when the mapping is not found, so callers get no column pairs
        // rather than null.
        Map<String, String> fieldMap = new HashMap<>(16);
        // Reads through the cache, and unlike getFieldMapObjById it does not check isenable.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(mappingId, FIELD_MAPPING);
        if (mapping == null) {
            return fieldMap;
        }
        for (DynamicObject col : mapping.getDynamicObjectCollection("colsmap")) {
            String sourceCol = col.getString("sourcebillcol");
            String targetCol = col.getString("targetobjcol");
            // A row missing either column is skipped. When two rows share a key, the later row
            // overwrites the earlier one.
            if (StringUtils.isNotEmpty(sourceCol) && StringUtils.isNotEmpty(targetCol)) {
                if ("source".equals(keyType)) {
                    fieldMap.put(sourceCol, targetCol);
                } else {
                    // Any keyType other than "source", null included, gives target→source.
                    fieldMap.put(targetCol, sourceCol);
                }
            }
        }
        return fieldMap;
    }

    /**
     * 按映射ID获取已启用的映射，未找到或未启用返回null
     */
    public static DynamicObject getFieldMapObjById(Long mappingId) {
        // Both the id and isenable = true must hold, so a disabled mapping comes back as null.
        QFilter idFltr = new QFilter("id", "=", mappingId);
        return BusinessDataServiceHelper.loadSingleFromCache(FIELD_MAPPING,
                new QFilter[] {idFltr.and(new QFilter("isenable", "=", Boolean.TRUE))});
    }

    /**
     * 按来源实体获取其到配额模型（msbd_quotamodel）的已启用映射的字段对应关系
     *
     * @return key：来源实体编码，value：目标字段→来源字段
     */
    public static Map<String, Map<String, String>> getFieldMapBySrcEntitys(Set<String> srcEntitys) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        // Two enabled mappings from the same source number overwrite each other's entry in the
        // result, and the later one wins.
        for (DynamicObject mapping : loadEnabled("sourcebill.number", srcEntitys, "msbd_quotamodel")) {
            result.put(mapping.getString("sourcebill.number"), getFieldMapById((Long) mapping.getPkValue(), "target"));
        }
        return result;
    }

    /**
     * 将映射到目标实体的已启用映射的来源实体编码加入集合并返回
     */
    public static Set<String> getSrcEntityByTargetEntity(String targetEntity, Set<String> srcEntitys) {
        // The passed set is filled in place and returned, so existing entries stay in it.
        for (DynamicObject mapping : loadEnabled(null, null, targetEntity)) {
            srcEntitys.add(mapping.getString("sourcebill.number"));
        }
        return srcEntitys;
    }

    private static DynamicObject[] loadEnabled(String srcProperty, Set<String> srcEntitys, String targetEntity) {
        // Every query is limited to enabled mappings whose target object number is targetEntity.
        QFilter filter = new QFilter("targetobj.number", "=", targetEntity).and(new QFilter("isenable", "=", Boolean.TRUE));
        if (srcProperty != null) {
            filter.and(new QFilter(srcProperty, "in", srcEntitys));
        }
        // Loads only these columns; colsmap is read later by getFieldMapById through its own
        // cached load.
        return BusinessDataServiceHelper.load(FIELD_MAPPING, "id,sourcebill,targetobj,isenable", new QFilter[] {filter});
    }
}
