/* Stand-in for the host's China Unicom data-plan manager: the plan state the host keeps in its preferences. */
package com.zaltatro.common.business.unicom;

import android.preference.PreferenceManager;

import com.zaltatro.common.app.KGCommonApplication;

public class UnicomFlowManager {

    /** Host preference with the plan state: 0 none; 1 and 6 are the states with a monthly plan page. */
    public static final String PREF_FLOW_STATE = "unicom_flow_state";
    private static final UnicomFlowManager INSTANCE = new UnicomFlowManager();

    public static UnicomFlowManager getInstance() {
        return INSTANCE;
    }

    public int getFlowState() {
        return PreferenceManager.getDefaultSharedPreferences(KGCommonApplication.getContext())
                .getInt(PREF_FLOW_STATE, 0);
    }
}
