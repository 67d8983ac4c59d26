/*
 * Answers permission questions for review activities. It loads every "oatr_reviewgroup" record
 * tied to an activity and scans each group's "entryentity" rows for the current user as a
 * collaborator whose colstatus is "1". It also detects whether a form was opened in collaboration
 * mode through the "collaboration_flag" custom parameter. The two group helpers run the same query
 * and differ only in reducing to a yes/no answer or to group ids.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.common.utils.PropUtils;

public abstract class ManagerItemUtil {


    public static boolean checkPermByManagerItem(ManagerItemEnum managerItemEnum, Object activityId) {
        // Passing a null consumer means a denial only returns false and runs no callback.
        return checkPermByManagerItem(managerItemEnum,activityId,null);
    }

    /**
     * 判断当前用户是否为审议活动下的正常协同人,不是时回调consumer并返回false
     */
    public static boolean checkPermByManagerItem(ManagerItemEnum managerItemEnum, Object activityId, Consumer<Boolean> consumer){
        // The user id comes from the request context, so the answer depends on who is calling and
        // not on any argument.
        long currUserId = RequestContext.get().getCurrUserId();

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewgroup");

        QFilter qFilter = new QFilter("reviewactivity","=",activityId) ;
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("entryentity,colstatus,collaborator",new QFilter[]{qFilter});

        // Rows from all matching groups are flattened into one stream, so a match in any group is
        // enough. When the activity has no groups, or no active rows, the result is false.
        boolean isCollaborator =  Arrays.stream(dynamicObjects)
                .map(dy-> dy.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .filter(dy->HRStringUtils.equals(dy.getString("colstatus"),"1")) //1.生效
                .map(dy->dy.getLong(PropUtils.getIdDot("collaborator")))
                .anyMatch(userId -> userId == currUserId);
        if (!isCollaborator){
            // The consumer runs only on denial, always with FALSE, and the method still returns
            // false afterwards.
            if (Objects.nonNull(consumer)){
                consumer.accept(Boolean.FALSE);
            }
            return false;
        }
        return true;
    }

    /**
     * 返回当前审议活动下,当前用户为正常协同人的协同组id集合
     */
    public static List<Long> getCollaborateGroup(Object activityId){
        long currUserId = RequestContext.get().getCurrUserId();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter qFilter = new QFilter("reviewactivity","=",activityId) ;
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("entryentity,colstatus,collaborator",new QFilter[]{qFilter});

        // Keeps a group's id when at least one of its active rows names the current user, so each
        // qualifying group appears once. For example, if the user is active in groups 7 and 9 but
        // inactive in 8, the result is [7, 9].
        return Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity")
                        .stream()
                        .anyMatch(dy-> HRStringUtils.equals(dy.getString("colstatus"),"1") //1.生效
                                && dy.getLong(PropUtils.getIdDot("collaborator")) == currUserId))
                .map(dy->dy.getLong("id"))
                .collect(Collectors.toList());
    }


    public static boolean isCollaboratorPage(IFormView view) {
        Object isCollaborationPage = view.getFormShowParameter().getCustomParam("collaboration_flag");
        // A missing flag means the page was not opened for collaboration.
        if (Objects.isNull(isCollaborationPage)){
            return false ;
        }
        // String.valueOf lets both an Integer 1 and the string "1" match. Any other value, such as
        // "0", gives false.
        return HRStringUtils.equals(String.valueOf(isCollaborationPage),"1");
    }

    /**
     * Same check, made on a show parameter before a view exists.
     */
    public static boolean isCollaboratorPage(FormShowParameter parameter) {
        Object isCollaborationPage = parameter.getCustomParam("collaboration_flag");
        if (Objects.isNull(isCollaborationPage)){
            return false ;
        }
        return HRStringUtils.equals(String.valueOf(isCollaborationPage),"1");
    }


}
