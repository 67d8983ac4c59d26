/*
 * Fills the question header with the reviewed person's card data after binding. It follows the
 * "reviewobject" to its talent file and that file's person, looks up the person's primary
 * employment file, and reads the first card-field map returned for it. The head picture is shown
 * through a full image URL, and name, number, admin org and position each go to the label with the
 * same key. A missing value hides that label's "<key>_flex" container instead. Both query services
 * are taken from ServiceFactory once per plugin instance.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;

import org.apache.commons.collections4.CollectionUtils;

public class QuestionHeadPlugin extends HRDynamicFormBasePlugin {
    PersonAboutQueryService personAboutQueryService = ServiceFactory.getService(PersonAboutQueryService.class);
    TalentFileQueryService talentFileQueryService = ServiceFactory.getService(TalentFileQueryService.class);
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject reviewObj = dataEntity.getDynamicObject("reviewobject");
        // Without a review object there is no person to show, so the header controls keep their
        // designed state.
        if(reviewObj==null){
            return;
        }
        //  获取任职信息,以任职信息展示数据(主任职优先)
        long talentFileId = reviewObj.getLong("talentfile.id");
        DynamicObject talentFile = talentFileQueryService.getTalentFile(talentFileId);
        long personId = talentFile.getLong("person.id");

        Map<Long, DynamicObject> stringDynamicObjectMap = personAboutQueryService.listPrimaryErmanFile(Lists.newArrayList(personId));
        // The map is keyed by person id; if the person has no primary employment file, no header
        // control is changed.
        DynamicObject ermanFile = stringDynamicObjectMap.get(personId);
        if(ermanFile!=null){
            List<Map<String, Object>> cardFields = personAboutQueryService.getCardFields(Lists.newArrayList(ermanFile.getLong("id")));
            if(CollectionUtils.isNotEmpty(cardFields)){
                // Only the first map is read, because a single employment file id was requested.
                Map<String, Object> cardField = cardFields.get(0);
                Object headPic = cardField.get("headsculpture");
                if(headPic!=null){
                    Image image = (Image)this.getView().getControl("headsculpture");
                    image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(headPic)));
                }
                Object name = cardField.get("name");
                setLabel(name,"name");
                Object number = cardField.get("number");
                setLabel(number,"number");
                Object adminOrg = cardField.get("adminorg");
                setLabel(adminOrg,"adminorg");
                Object position = cardField.get("position");
                setLabel(position,"position");

            }
        }

    }

    /**
     * A null value hides the whole container rather than leaving an empty label, e.g. a null
     * "position" hides "position_flex".
     */
    private void setLabel(Object value ,String  labelKey){
        if(value!=null){
            Label control = (Label)this.getView().getControl(labelKey);
            control.setText(String.valueOf(value));
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{labelKey+"_flex"});
        }
    }
}
