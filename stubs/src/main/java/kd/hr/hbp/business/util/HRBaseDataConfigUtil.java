// Stand-in of the host platform's base data settings, read from the table hbp_basedataconfig.
package kd.hr.hbp.business.util;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDataConfigUtil {

    public static boolean getAudit(String entityNumber) {
        QFilter[] filters = {new QFilter("entity", "=", entityNumber)};
        return Arrays.stream(new HRBaseServiceHelper("hbp_basedataconfig").query("audit", filters))
                .anyMatch(config -> config.getBoolean("audit"));
    }
}
