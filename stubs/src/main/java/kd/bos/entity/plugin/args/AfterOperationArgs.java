// Stand-in of the host platform's event after an operation's transaction.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
