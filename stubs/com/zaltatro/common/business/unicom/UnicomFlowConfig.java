/* Stand-in for the host's China Unicom data-plan switch: the offer is shown to Unicom SIMs. */
package com.zaltatro.common.business.unicom;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.NetworkUtils;

public class UnicomFlowConfig {

    public static boolean isFlowEnabled() {
        return NetworkUtils.isUnicomNetwork(KGCommonApplication.getContext());
    }
}
