// Stand-in for the PBX core: the phone numbers that may be signalled as caller number, as mutable beans.
package de.starface.middleware.telephonenumber;

import java.util.List;

import de.starface.core.component.annotation.ComponentField;
import de.starface.db.api.persistors.telephonenumber.TelephonenumbersignallingPersistor;
import de.starface.domainobjects.mutables.TelephonenumbersignallingBean;

public class TelephonenumbersignallingMiddleware {

    @ComponentField
    private TelephonenumbersignallingPersistor telephonenumbersignallingPersistor;

    public List<TelephonenumbersignallingBean> getAllTelephonenumbersignallings() {
        return telephonenumbersignallingPersistor.getAllTelephonenumbersignallings().stream().map(signalling -> {
            TelephonenumbersignallingBean bean = new TelephonenumbersignallingBean();
            bean.setTelefonenumberid(signalling.getTelephonenumberid());
            return bean;
        }).toList();
    }
}
