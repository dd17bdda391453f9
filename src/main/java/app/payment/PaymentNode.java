/*
 * A payment parameter that is also a node in a flat tree: each node has an id and a parentId.
 * getParent and getChildren scan the shared allNodes list for matches. type2 selects the role. 0
 * is an input field, and 1 is an option whose choice is stored as its name in the parent's value.
 * 2 is a group whose value is the chosen option's description.
 */
package app.payment;

import app.payment2.ParamRecord;

import app.util.Sortable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// PaymentNode.java - Node of payment parameter tree (leaf = input field, group = choice)
public final class PaymentNode extends ParamRecord implements Sortable {

  public int id;
  public int parentId;
  public byte type2;
  public boolean skipValidation;
  public String[] options;
  NodeList allNodes;

  protected PaymentNode() {
    super();
  }

  public final PaymentNode getParent() {
    if (this.allNodes != null) {
      Vector vector = this.allNodes;
      int i = this.parentId;
      for (int j = 0; j < vector.size(); j++) {
        PaymentNode paymentNode;
        if (i == (paymentNode = (PaymentNode) (vector.elementAt(j))).id) {
          return paymentNode;
        }
      }
    }
    return null;
  }

  /**
   * A new list is built on every call from nodes whose parentId equals this id; null when the node
   * belongs to no list.
   */
  public final NodeList getChildren() {
    if (this.allNodes == null) {
      return null;
    }
    NodeList catalog = new NodeList();
    for (int i = 0; i < this.allNodes.size(); i++) {
      PaymentNode node;
      if ((node = (PaymentNode) (this.allNodes.elementAt(i))).parentId == this.id) {
        catalog.addElement(node);
      }
    }
    return catalog;
  }

  public final boolean isDefault() {
    if (this.type2 == 1) {
      ParamRecord parent;
      return (parent = this.getParent()) != null
          && parent.value != null
          && parent.value.equals(this.name);
    }
    return false;
  }

  public final void applyValue() {
    if (this.type2 == 1) {
      ParamRecord parent;
      if ((parent = this.getParent()) != null) {
        parent.value = this.name;
      }
    }
  }

  public final boolean isSelectable() {
    if (this.type2 == 2) {
      return true;
    }
    if (this.type2 == 1) {
      return false;
    }
    if (this.type2 == 0) {
      // A field is selectable when it has no parent or its parent option is the chosen one.
      return this.getParent() == null ? true : this.getParent().isDefault();
    }
    return true;
  }

  public final String getValue() {
    if ((this.type2) == 2) {
      NodeList children = this.getChildren();
      for (int i = 0; i < children.size(); i++) {
        PaymentNode record;
        if ((record =
                (PaymentNode) (children.elementAt(i)))
            .isDefault()) {
          return record.description;
        }
      }
    }
    return super.getValue();
  }

  /**
   * Only fields (type2 0) carry title, type, skipValidation and a count-prefixed list of options
   * after the common header.
   */
  public final void readFrom2(DataInputStream stream) throws IOException {
    this.type2 = stream.readByte();
    this.id = stream.readInt();
    this.parentId = stream.readInt();
    this.name = stream.readUTF();
    this.description = stream.readUTF();
    this.index = stream.readInt();

    if (this.type2 == 0) {
      this.title = stream.readUTF();
      this.type = stream.readInt();
      this.skipValidation = stream.readBoolean();
      this.options = new String[stream.readInt()];
      for (int i = 0; i < this.options.length; i++) {
        this.options[i] = stream.readUTF();
      }
    }
  }

  /**
   * The copy shares the options array and stays unlinked until NodeList.copy sets allNodes.
   */
  public final ParamRecord copy() {
    PaymentNode node;
    (node = new PaymentNode()).id = this.id;
    node.type2 = this.type2;
    node.parentId = this.parentId;
    node.options = this.options;
    node.skipValidation = this.skipValidation;
    super.copyInto(node);
    return node;
  }

  /**
   * With this index 2, another node with index 5 gives 1, index 1 gives -1, and index 2 gives 0.
   */
  public final int compareTo(Object o) {
    ParamRecord record;
    if ((record = (PaymentNode) o).index > this.index) {
      return 1;
    }
    return record.index < this.index ? -1 : 0;
  }
}
