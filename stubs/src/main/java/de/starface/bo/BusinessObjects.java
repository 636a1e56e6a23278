// Stand-in for the PBX core: the registry of the business objects of the PBX.
package de.starface.bo;

import de.starface.bo.statistics.actions.StatisticsBO;

public class BusinessObjects {

    private final StatisticsBO statisticsBO = new StatisticsBO();

    public StatisticsBO getStatisticsBO() {
        return statisticsBO;
    }
}
