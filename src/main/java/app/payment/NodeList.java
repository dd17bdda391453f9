/*
 * Holds PaymentNode records as a parameter list, reads and writes the account parameter through
 * the node tree, and copies itself. findAccount and setAccount walk the same path. The
 * account_type node's current value selects one of its children, and that child's own children are
 * searched for account. When that finds nothing, the oper_type node is used the same way.
 */
package app.payment;

import app.payment2.ParamList;
import app.payment2.ParamRecord;

import java.util.Vector;

// NodeList.java - A list of PaymentNode with tree traversal helpers
public final class NodeList extends ParamList {

  public NodeList() {
    super();
    new Vector();
  }

  public final ParamRecord findAccount() {
    PaymentNode accountTypeNode =
        (PaymentNode) (this.findParam("account_type"));
    ParamRecord node =
        ((PaymentNode) (accountTypeNode.getChildren()).findParam(accountTypeNode.value))
            .getChildren().findParam("account");
    if (node == null) {
      PaymentNode operNode = (PaymentNode) (this.findParam("oper_type"));
      node =
          ((PaymentNode) (operNode.getChildren()).findParam(operNode.value))
              .getChildren().findParam("account");
    }
    return node;
  }

  public final void setAccount(String accountValue) {
    PaymentNode accountTypeNode =
        (PaymentNode) (this.findParam("account_type"));
    PaymentNode node =
        (PaymentNode) ((PaymentNode) (accountTypeNode.getChildren()).findParam(accountTypeNode.value))
            .getChildren().findParam("account");
    if (node == null) {
      PaymentNode operNode = (PaymentNode) (this.findParam("oper_type"));
      node =
          (PaymentNode) ((PaymentNode) (operNode.getChildren()).findParam(operNode.value))
              .getChildren().findParam("account");
    }
    node.value = accountValue;
  }

  public final ParamList copy() {
    NodeList newList = new NodeList();
    for (int i = 0; i < this.size(); i++) {
      PaymentNode copy;
      (copy = (PaymentNode) ((PaymentNode) (this.elementAt(i))).copy()).allNodes = newList;
      newList.addElement(copy);
    }
    return newList;
  }
}
