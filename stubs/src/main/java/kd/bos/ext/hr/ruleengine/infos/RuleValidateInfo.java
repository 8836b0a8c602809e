// Stand-in of the rule engine's check result: it succeeds while it holds no message.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

public class RuleValidateInfo {

    private final List<String> msgList = new ArrayList<>();

    public boolean isSuccess() {
        return msgList.isEmpty();
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void addMsgs(List<String> msgs) {
        msgList.addAll(msgs);
    }
}
