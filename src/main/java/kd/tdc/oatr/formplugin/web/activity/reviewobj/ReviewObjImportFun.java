/*
 * Validates rows of an import that adds people as review objects to a review activity: each static
 * factory returns a ReviewImportFun lambda that reads one row from rowJson, compares it with
 * lookup data the caller has put in othParam, and reports pass or fail with a localized message
 * through ReviewImportFun.genResult. The lambdas share no state and can run in any order, but each
 * expects specific othParam keys holding specific types (Pair, DynamicObject arrays, JSON strings,
 * a Boolean), since it casts them directly. checkPerson is a helper for the person range check.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点活动-添加对象-校验函数集合
 */
public interface ReviewObjImportFun extends ReviewImportFun {

    /**
     * Runs three stages in order: the row must carry a number and name, a talent file must match
     * both, then the person must fall within the activity's permitted talent file range and, where
     * one is set, its organization scopes.
     */
    static ReviewImportFun personPermitRangeVerify() {
        return reviewImportFunBO -> {

            // Without a talentFileRange entry the row passes at once, before the number, name or
            // talent file checks run.
            Object talentFileRangeObj = reviewImportFunBO.othParam.get("talentFileRange");
            if (Objects.isNull(talentFileRangeObj)) {
                return ReviewImportFun.genSuccResult();
            }
            // The key flags whether the activity has a talent file data range; the value holds the
            // talent files in that range.
            Pair<Boolean, DynamicObject[]> talentFileRange = (Pair<Boolean, DynamicObject[]>) talentFileRangeObj;

            String number = reviewImportFunBO.rowJson.getString("number");
            // 姓名
            String name = reviewImportFunBO.rowJson.getString("name");
            // getString on an object field returns its JSON text, so this only checks that both
            // fields are present and non-empty.
            if (HRStringUtils.isEmpty(number) || HRStringUtils.isEmpty(name)) {
                String msg = ResManager.loadKDString("工号或姓名数据为空；", "ReviewObjImportFun_6",
                        "tdc-oatr-formplugin");
                return ReviewImportFun.genResult(false, msg);
            }
            // 多语言
            JSONObject nameObj = reviewImportFunBO.rowJson.getJSONObject("name");
            // Picks the name for the current locale, keyed by Locale.toString(), for example
            // "zh_CN", to compare with person.name.
            String nameStr = nameObj.getString(Lang.get().getLocale().toString());

            Object searchTalentFileByNumbers = reviewImportFunBO.othParam.get("searchTalentFileByNumbers");
            DynamicObject[] searchTalentFileDOsByNumbers = (DynamicObject[]) searchTalentFileByNumbers;
            // Both person.number and person.name of some searched talent file must equal the row's
            // values.
            if (!checkPerson(searchTalentFileDOsByNumbers, number, nameStr)) {
                String msg = ResManager.loadKDString("人才档案不存在；", "ReviewObjImportFun_4",
                        "tdc-oatr-formplugin");
                return ReviewImportFun.genResult(false, msg);
            }
            // 没有档案权限
            if (!talentFileRange.getKey()) {
                LOG.info("ReviewObjImportFun.personPermitRangeVerify: no talent file range");
                // 无档案权限、判断人员编号是否包含在之前的结果
                String msg = ResManager.loadKDString("当前活动下无人才档案数据权限；", "ReviewImportFun_1",
                        "tdc-oatr-formplugin");

                // Without the range flag, the row passes only if its number appears among the
                // talentFile entries; otherwise it fails with the no-permission message.
                Object talentFile = reviewImportFunBO.othParam.get("talentFile");
                if (Objects.isNull(talentFile)) {
                    LOG.info("ReviewObjImportFun.personPermitRangeVerify: talent file is empty");
                    return ReviewImportFun.genResult(false, msg);
                }
                DynamicObject[] talentFiles = (DynamicObject[]) talentFile;
                boolean result = Arrays.stream(talentFiles)
                        .anyMatch(tFile -> HRStringUtils.equals(number, tFile.getString("number")));
                return ReviewImportFun.genResult(result, msg);
            }

            // 有档案权限判断行政组织和组织
            DynamicObject[] talentFileDOArr = talentFileRange.getValue();
            // If the number is not among the in-range files, the organization check is skipped and
            // the row fails below with the range-rule message.
            boolean result = Arrays.stream(talentFileDOArr)
                    .anyMatch(tFile -> HRStringUtils.equals(number, tFile.getString("number")));
            if (result) {
                String adminorgScopeStr = (String) reviewImportFunBO.othParam.get("adminorgscope");
                String orgScopeStr = (String) reviewImportFunBO.othParam.get("orgscope");

                List<Object> adminorgIds = (List<Object>) SerializationUtils.fromJsonString(adminorgScopeStr,
                        List.class);
                List<Object> orgIds = (List<Object>) SerializationUtils.fromJsonString(orgScopeStr, List.class);

                // Organizations are checked only when the administrative org scope is non-empty;
                // an empty scope accepts any in-range file.
                if (HRCollUtil.isNotEmpty(adminorgIds)) {
                    // 若行政组织、组织不在之前的结果，导入失败
                    List<String> adminorgIdStrList = adminorgIds.stream().map(String::valueOf)
                            .collect(Collectors.toList());
                    List<String> orgIdStrList = orgIds.stream().map(String::valueOf).collect(Collectors.toList());
                    // Every talent file with this number must have both its administrative org and
                    // its org inside the scopes (an empty org scope means every org is permitted).
                    // The first one outside them rejects the row.
                    for (DynamicObject tFile : talentFileDOArr) {
                        if (HRStringUtils.equals(number, tFile.getString("number"))) {
                            String adminorgId = tFile.getString("affiliateadminorg.id");
                            String orgId = tFile.getString("org.id");
                            if (!adminorgIdStrList.contains(adminorgId) || (!orgIdStrList.isEmpty() && !orgIdStrList.contains(orgId))) {
                                LOG.info("ReviewObjImportFun.personPermitRangeVerify: adminorg/org is not contain, adminorg={}, org={}", adminorgId, orgId);
                                return ReviewImportFun.genResult(false, ResManager.loadKDString("当前活动下无人才档案数据权限；", "ReviewImportFun_1",
                                        "tdc-oatr-formplugin"));
                            }
                        }
                    }
                }

            }

            JSONObject jsonObject = reviewImportFunBO.rowJson;
            JSONObject nameJsonObj = jsonObject.getJSONObject("name");
            if (!CollectionUtils.isEmpty(nameJsonObj)) {
                name = nameJsonObj.getString(Lang.get().getLocale().toString());
            }
            String msg = String.format(
                    ResManager.loadKDString("%s不符合该盘点活动的人员范围规则。", "ReviewObjImportFun_0",
                            "tdc-oatr-formplugin"),
                    name);
            // Reached with result true only after any organization check has passed; with false it
            // returns the "%s does not fit the person range" message.
            return ReviewImportFun.genResult(result, msg);
        };
    }

    /**
     * Scans every file without stopping early and returns true if any one matches both number and
     * name; files with a null name or number are skipped, and an empty array gives false.
     */
    static boolean checkPerson(DynamicObject[] searchTalentFileDOsByNumbers, String number, String name) {
        boolean res = false;
        for (DynamicObject talentFile : searchTalentFileDOsByNumbers) {
            String talentFilePersonName = talentFile.getString("person.name");
            String talentFilePersonNumber = talentFile.getString("person.number");
            if (talentFilePersonName != null && talentFilePersonNumber != null && talentFilePersonName.equals(name)
                    && talentFilePersonNumber.equals(number)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Rejects a row whose number already belongs to a review object of the activity; with no
     * reviewObjs entry every row passes.
     */
    static ReviewImportFun existVerify() {
        return reviewImportFunBO -> {
            Object reviewObjs = reviewImportFunBO.othParam.get("reviewObjs");
            if (Objects.isNull(reviewObjs)) {
                return ReviewImportFun.genSuccResult();
            }
            DynamicObject[] reviewObjArr = (DynamicObject[]) reviewObjs;

            String number = reviewImportFunBO.rowJson.getString("number");
            boolean result = Arrays.stream(reviewObjArr)
                    .anyMatch(reviewObj -> HRStringUtils.equals(number, reviewObj.getString("number")));

            String msg = ResManager.loadKDString("盘点对象已存在；", "ReviewObjImportFun_1",
                    "tdc-oatr-formplugin");
            // Negated because finding a match means the object would be a duplicate.
            return ReviewImportFun.genResult(!result, msg);
        };
    }

    /**
     * Requires the row's reviewgroup object, then requires its name to equal the name of one of
     * the known review groups.
     */
    static ReviewImportFun reviewGroupVerify() {
        return reviewImportFunBO -> {
            String msg = ResManager.loadKDString("盘点组数据为空；", "ReviewObjImportFun_5",
                    "tdc-oatr-formplugin");
            if (null == reviewImportFunBO.rowJson.getJSONObject("reviewgroup")) {
                return ReviewImportFun.genResult(false, msg);
            }

            // The same "does not exist" message serves both when no groups were supplied and when
            // no name matches.
            msg = ResManager.loadKDString("盘点组不存在；", "ReviewObjImportFun_2",
                    "tdc-oatr-formplugin");
            Object reviewGroups = reviewImportFunBO.othParam.get("reviewGroup");
            // With no reviewGroup entry every row fails, unlike existVerify, which passes when its
            // lookup is missing.
            if (Objects.isNull(reviewGroups)) {
                return ReviewImportFun.genResult(false, msg);
            }
            DynamicObject[] reviewGroupArr = (DynamicObject[]) reviewGroups;

            String name = reviewImportFunBO.rowJson.getJSONObject("reviewgroup").getString("name");
            boolean result = Arrays.stream(reviewGroupArr)
                    .anyMatch(group -> HRStringUtils.equals(name, group.getString("name")));

            return ReviewImportFun.genResult(result, msg);
        };
    }

    static ReviewImportFun actStatusVerify() {
        return reviewImportFunBO -> {
            Object activityEndObj = reviewImportFunBO.othParam.get("activityEnd");
            // Expects a Boolean under activityEnd; a true value fails every row, since objects can
            // be added only while the activity is pending or in progress.
            boolean activityIsEnd = (boolean) activityEndObj;
            return ReviewImportFun.genResult(!activityIsEnd,
                    ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能添加盘点对象。", "ReviewObjImportFun_3",
                            "tdc-oatr-formplugin"));
        };
    }
}
