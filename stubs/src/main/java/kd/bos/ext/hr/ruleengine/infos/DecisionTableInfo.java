// Stand-in of the rule engine's decision table: the head and body as JSON text.
package kd.bos.ext.hr.ruleengine.infos;

public class DecisionTableInfo {

    private String tableHeadString;
    private String tableBodyString;

    public String getTableHeadString() {
        return tableHeadString;
    }

    public void setTableHeadString(String tableHeadString) {
        this.tableHeadString = tableHeadString;
    }

    public String getTableBodyString() {
        return tableBodyString;
    }

    public void setTableBodyString(String tableBodyString) {
        this.tableBodyString = tableBodyString;
    }
}
