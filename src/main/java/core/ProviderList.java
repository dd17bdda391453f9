/*
 * Requests the provider catalogue from the server and rebuilds this list from the streamed XML
 * reply, in which folder elements nest providers and other folders. While parsing, a stack of open
 * folders gives each new entry its parent, and only top-level entries are marked visible. Field
 * groups met along the way go into a fresh field list installed as QiwiMidlet.fields, and both
 * lists are saved once the stream ends. Static helpers then take a folder's direct children from
 * QiwiMidlet.providers, sorted by position.
 */
package core;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import lcdui.QiwiMidlet;

/**
 * Handles provider list request and parsing of received result.
 * <p/>
 * Providers are organized as trees.
 * <br/>See <code>ServiceFolder</code> for further details.
 */
public final class ProviderList extends Vector implements Section, XmlCommand {

  /**
   * 0 for a full list, 1 otherwise; appendXml reads it to choose the value of the Full extra.
   */
  private int mode;

  public ProviderList(int initialSize) {
    super(initialSize);
  }

  public final void requestList(boolean full, Callback callback) {
    this.mode = full ? 0 : 1;
    // mode is set before this object is handed over, since appendXml reads it.
    QiwiMidlet.controller.sendRequest(this, callback);
  }
  public final int getAction() {
    return 17;
  }

  public final String getSectionName() {
    return "providers";
  }
  public final void populate(int count) {
    removeAllElements();
    for (int i = 0; i < count; i++) {
      addElement(new ServiceFolder());
    }
  }
  public final Enumeration enumerate() {
    return elements();
  }
  public final void finish() {
  }
  public final void appendXml(StringBuffer sb) {
    // getAction only yields 17, so only this branch runs: mode 0 writes Full=1, mode 1 writes
    // Full=2, and with_folder is 1 in both cases.
    switch (getAction()) {
      case 17: {
        sb.append("<extra ").append("name=\"Full\">").append(mode == 0 ? "1" : "2").append("</extra>");
        sb.append("<extra ").append("name=\"with_folder\">1").append("</extra>");
        break;
      }
    }
  }
  /**
   * Parses response according to request and updates provider list.
   * Replaces old values if exists.
   *
   * @param code   response code
   * @param parser open kxml stream ready to parse data
   * @return always -1
   */
  public final int parseResponse(int code, kxml.a parser) throws Throwable {
    if (getAction() == 17) {
      QiwiMidlet.logger.logWithTag("ProviderList", "Parse provider list");
      // A new field list replaces the shared one before parsing, so fields from an earlier load
      // are dropped.
      FieldList fields = QiwiMidlet.fields = new FieldList(40);
      removeAllElements();
      kxml.c tag = parser.a();
      System.gc();
      // Holds folders whose opening element has been read and whose closing element has not; the
      // top is the parent of the next entry, and an empty stack means top level.
      Stack folders = new Stack();
      // event types: 64 opens an element, 16 closes it
      while (tag != null) {
        String name = tag.b();
        if (tag.d() == 64
            && ("prv".equals(name) || "prvpin".equals(name) || "prvgrp".equals(name))
        ) {
          // Entering either leaf or  folder element
          ServiceFolder p = new ServiceFolder();
          // A non-numeric pos attribute makes parseInt throw NumberFormatException out of
          // parseResponse.
          p.order = Integer.parseInt(tag.a("pos").a());
          if (!"prvgrp".equals(tag.b())) {
            // Real provider
            p.id = Integer.parseInt(tag.a("pid").a());
            p.name = tag.a("pn").a();
            p.visible = folders.empty();
            if (tag.a("c") != null) {
              p.cms = tag.a("c").a();
            }
            // Check children
            for (; tag != null; tag = parser.a()) {
              if ("fgrp".equals(tag.b()) && tag.d() == 64) {
                p.groupId = Integer.parseInt(parser.c());
              } else if ("sum".equals(tag.b()) && tag.d() == 64) {
                p.fixSumm = parser.c();
              }
              if (("prvpin".equals(tag.b()) || "prv".equals(tag.b()))
                  && tag.d() == 16) {
                break;
              }
            }
          } else {
            // Provider folder
            p.id = Integer.parseInt(tag.a("id").a());
            p.name = tag.a("name").a();
            p.isFolder = true;
            p.visible = folders.empty();
            QiwiMidlet.reportFolder(p.name);
          }
          // The parent is read before any push, so a folder is never its own parent. Example:
          // inside folder A, folder B gets parent A and is then pushed, so later entries get
          // parent B until B's closing tag pops it.
          p.setParent(folders.empty() ? null : (ServiceFolder)folders.peek());
          if (p.isFolder) {
            folders.push(p);
          }
          addElement(p);
          // Forces a collection after every 80 entries (80, 160, ...) to keep memory use low while
          // the list grows.
          if (size() % 80 == 0) {
            QiwiMidlet.logger.log(">>>>>>> GC");
            System.gc();
          }
        } else if ("prvgrp".equals(tag.b()) && tag.d() == 16) {
          folders.pop();
        } else if ("prvfgrp".equals(tag.b()) && tag.d() == 64) {
          // Parsing input fields nested in provider group
          int groupId = Integer.parseInt(tag.a("id").a());
          // Collects each field element up to the closing prvfgrp tag, stamping each with this
          // group's id; the attributes fn, fm, ft and fl become name, mask, title and length.
          for (; tag != null; tag = parser.a()) {
            if ("field".equals(tag.b())
                && tag.d() == 64) {
              // Processing next nested field
              InputField current = new InputField();
              current.groupId = groupId;
              current.name = tag.a("fn").a();
              current.mask = tag.a("fm").a();
              current.title = tag.a("ft").a();
              current.length = Integer.parseInt(tag.a("fl").a());
              fields.addElement(current);
              if (fields.size() % 20 == 0) {
                System.gc();
              }
            } else if ("prvfgrp".equals(tag.b()) && tag.d() == 16) {
              // Last element
              break;
            }
          }
        } else if ("response".equals(tag.b()) && tag.d() == 16) {
          // The closing response tag ends the parse, so nothing after it is read.
          QiwiMidlet.controller.showMessage("Провайдеры загружены");
          parser.i = true;
          break;
        }
        tag = parser.a();
      }
      // Both lists are saved even when the stream runs out before a closing response tag.
      QiwiMidlet.storage.save(this);
      QiwiMidlet.storage.save(fields);
      return -1;
    }
    return -1;
  }
  public static ServiceFolder template = new ServiceFolder();
  /**
   * Extracts providers from the master list.
   *
   * @param folder parent folder
   * @return direct children of the given folder, sorted by position; not recursive!
   */
  public static ProviderList childrenOf(ServiceFolder folder) {
    // Scans the whole shared provider list and keeps, in list order, the entries whose parentId
    // equals the folder's id.
    ProviderList child = new ProviderList(20);
    int count = QiwiMidlet.providers.size();
    for (int i = 0; i < count; i++) {
      ServiceFolder candidate = (ServiceFolder) QiwiMidlet.providers.elementAt(i);
      if (candidate.parentId == folder.id) {
        child.addElement(candidate);
      }
    }
    child.sortByPosition();
    return child;
  }
  /**
   * Insertion sort by ascending order; equal orders keep their list order. Example: orders 3,1,2
   * become 1,3,2 after the second pass and 1,2,3 after the third.
   */
  private void sortByPosition() {
    int count = this.size();
    int flushedOut;
    for (int i = 0; i < count; i++) {
      Object boss = this.elementAt(i);
      ServiceFolder boss2 = (ServiceFolder) boss;
      int k = i - 1;
      while (k >= 0 && ((ServiceFolder)this.elementAt(k)).order > boss2.order) {
        this.setElementAt((ServiceFolder) this.elementAt(k), k + 1);
        k--;
      }
      this.setElementAt(boss2, k + 1);
    }
  }
  /**
   * Looks for provider by its system ID.
   * Since providers are organized in trees, this iterates over all elements.
   *
   * @param search WHat pro are we looking for?
   * @return reference provider or null if not exists.
   */
  public final ServiceFolder findById(int search) {
    Enumeration en = this.elements();
    while (en.hasMoreElements()) {
      ServiceFolder p = (ServiceFolder) en.nextElement();
      if (p.id == search) {
        return p;
      }
    }
    return null;
  }
  /**
   * Matches on selectedIndex rather than id and returns the first such entry, or null.
   */
  public final ServiceFolder findByCode(int code) {
    for (int i = 0; i < this.size(); i++) {
      ServiceFolder pro = (ServiceFolder) this.elementAt(i);
      if (pro.selectedIndex == code) {
        return pro;
      }
    }
    return null;
  }
  /**
   * Counts folders and visible entries while dumping; real providers are the total minus folders,
   * so 10 entries with 3 folders report 7.
   */
  public final String toString() {
    StringBuffer sb = new StringBuffer(64000);
    Enumeration en = elements();
    int underlying = 0;
    int roots = 0;
    while (en.hasMoreElements()) {
      ServiceFolder l = (ServiceFolder) en.nextElement();
      sb.append("--------------------").append('\n');
      l.appendTo(sb);
      if (l.isFolder) {
        underlying++;
      }
      if (l.visible) {
        roots++;
      }
    }
    sb.append("====================").append('\n');
    sb.append("Overall providers:    ").append(this.size()).append('\n');
    sb.append("Folders count:        ").append(underlying).append('\n');
    sb.append("Root providers count: ").append(roots).append('\n');
    sb.append("Real providers count: ").append(this.size() - underlying).append('\n');
    return sb.toString();
  }
}
