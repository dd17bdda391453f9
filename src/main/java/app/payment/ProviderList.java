/*
 * Keeps the provider catalogue as a Hashtable of Bank objects keyed by their Integer code, with
 * provider groups linked in as parents. Request methods set requestType and pass the object to a
 * PaymentTask; writeXml and readXml then branch on that type for a full reload (17), a filtered
 * item list (27) or an incremental update (78). Incremental changes are gathered in the static
 * pendingProviders, saved, and merged into the singleton instance. The static configId tracks the
 * server catalogue id and is stored in the Account record. loadFromResource fills the table from a
 * bundled data file instead.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import ui.LoadingScreen;
import app.payment.credits.CreditBanks;

public final class ProviderList extends Hashtable implements Storable, XmlSerializable {

  private RecordSaver saver;
  private int requestType;
  private boolean fullMode = false;
  private String resultMessage;
  private static ProviderList instance;
  /**
   * Gathers providers added or closed by an incremental update; it is saved on its own and then
   * merged into the instance.
   */
  public static ProviderList pendingProviders;
  /**
   * previousConfigId keeps the value from before the last change and is the one sent with update
   * requests.
   */
  public static long configId;
  public static long previousConfigId;
  public static boolean configChanged;
  public static final Bank sentinel = new Bank();
  /**
   * Parameters of the filtered item request, kept here for writeXml.
   */
  private int level;
  private String filter;

  public static ProviderList getInstance() {
    if (instance == null) {
      instance = new ProviderList(100);
      instance.saver = new RecordSaver(instance);
    }
    return instance;
  }

  public ProviderList(int initCapacity) {
    super(initCapacity);
    this.filter = null;
    this.level = 0;
    this.resultMessage = null;
    this.saver = null;
  }

  /**
   * Collects providers that are not closed and whose parentId equals the parent's code, in
   * Hashtable order. Closed providers stay in the table after an update but are left out here.
   */
  public final Vector getChildren(Bank parent) {
    Vector result = new Vector(20);
    Enumeration it = elements();
    while (it.hasMoreElements()) {
      Bank provider;
      if (!(provider = (Bank) it.nextElement()).closed && provider.parentId == parent.code) {
        result.addElement(provider);
      }
    }
    IoUtil.trim(result);
    return result;
  }

  /**
   * Returns null when no provider has that code.
   */
  public final Bank getProvider(int providerId) {
    Object found;
    if ((found = get(new Integer(providerId))) == null) {
      return null;
    }
    return (Bank) found;
  }

  /**
   * Reads titles from the singleton for codes 910 and 901. Both must already be loaded: for a
   * missing one getProvider returns null and the title access throws NullPointerException.
   */
  public static void loadSpecialProviders() {
    Bank.defaultName = instance.getProvider(910).title;
    Bank.primaryName = instance.getProvider(901).title;
  }

  /**
   * Only a different id counts: the old id moves to previousConfigId, configChanged is raised, and
   * the account is saved because configId is written in its record. Example: 3 then 5 leaves
   * previousConfigId 3 and configId 5, and a second call with 5 does nothing.
   */
  public static final void setConfigId(long newConfigId) {
    if (configId != newConfigId) {
      previousConfigId = configId;
      configChanged = true;
      configId = newConfigId;
      Account.getInstance().getSaver().startSave();
    }
  }

  /**
   * Request type 17, set through setFullMode; full chooses the Full flag that writeXml sends.
   */
  public final void requestRefresh(boolean full, Callback callback) {
    setFullMode(full);
    new PaymentTask().execute(this, callback);
  }

  /**
   * Type 78; writeXml sends previousConfigId as cfg-id, and the task gets its own loading text.
   */
  public final void requestUpdate(Callback callback) {
    requestType = 78;
    fullMode = true;
    PaymentTask task;
    (task = new PaymentTask()).loadingText = "Обновление провайдеров";
    task.execute(this, callback);
  }

  private void setFullMode(boolean full) {
    requestType = 17;
    fullMode = full;
  }

  /**
   * Type 27; level and filter are kept in fields for writeXml.
   */
  public final void requestFiltered(int level, String filterText, Callback callback) {
    requestType = 27;
    this.level = level;
    this.filter = filterText;
    new PaymentTask().execute(this, callback);
  }

  public final int getKind() {
    return this.requestType;
  }

  public final boolean isXmlEnabled() {
    return true;
  }

  public final String getMessage() {
    return this.resultMessage;
  }

  public final void readXml(XmlReader reader) throws Throwable {
    this.resultMessage = null;
    switch (this.requestType) {
      case 17:
        {
          // A full reload discards this table, the pending updates and every registered field
          // before parsing, so the result holds only this reply.
          clear();
          pendingProviders.clear();
          FieldList.clearAll();
          FieldList fields = new FieldList();
          parseProviders(reader, this, fields);
          FieldList.register(fields);
          this.resultMessage = "Провайдеры загружены";
          return;
        }
      case 27:
        // Replaces the table contents with items keyed by string id; see parseItems.
        parseItems(reader);
        this.resultMessage = null;
        return;
      case 78:
        try {
          // Any failure while parsing the update is swallowed, and CreditBanks.loadBanks runs
          // either way.
          parseUpdate(reader);
        } catch (Throwable th) {
        }
        CreditBanks.loadBanks();
        this.resultMessage = null;
        break;
    }
  }

  public final void writeXml(StringBuffer buffer) {
    switch (this.requestType) {
      case 17:
        {
          buffer.append("<extra ");
          // Full is 1 for a full refresh and 2 otherwise; with_folder is 1 in both cases.
          buffer.append("name=\"Full\">").append(this.fullMode ? "1" : "2");
          buffer.append("</extra>");
          buffer.append("<extra ");
          buffer.append("name=\"with_folder\">1");
          buffer.append("</extra>");
          return;
        }
      case 27:
        {
          buffer.append("<extra ");
          buffer.append("name=\"level\">").append(this.level);
          buffer.append("</extra>");
          buffer.append("<extra ");
          // The filter text is escaped before it goes into the element body.
          buffer.append("name=\"filter\">").append(PaymentList.escapeXml(this.filter));
          buffer.append("</extra>");
          return;
        }
      case 78:
        {
          // The id from before the last change, not the current one.
          buffer.append("<cfg-id>").append(previousConfigId).append("</cfg-id>");
          return;
        }
    }
  }

  /**
   * Reads elements until the reader reaches depth 1, putting each provider into providers by code
   * and each field into source. Groups (prvgrp) are pushed on a stack so nested entries get the
   * innermost open group as parent, and the group's closing tag pops it. Example: prvgrp 10
   * holding prv 20 makes 10 a root with no parent and 20 a non-root with parent 10.
   */
  private static void parseProviders(XmlReader reader, ProviderList providers, FieldList source) {
    String idText;
    // Only at the start of the document: steps onto the root element and takes its id attribute as
    // the new configId.
    if (reader.getDepth() == 0) {
      reader.next();
      if ("providers".equals(reader.getTag())) {
        configId = Long.parseLong(idText = reader.getAttribute("id"));
      }
    }
    Stack parentStack = new Stack();
    while (reader.getDepth() != 1) {
      if (("prv".equals(reader.getTag()) ||
          "prvpin".equals(reader.getTag()) ||
          "prvgrp".equals(reader.getTag())) &&
          reader.getDepth() == 2) {
        Bank provider;
        (provider = new Bank()).sortOrder = Integer.parseInt(reader.getAttribute("pos"));
        if ("prvgrp".equals(reader.getTag())) {
          provider.code = Integer.parseInt(reader.getAttribute("id"));
          provider.title = reader.getAttribute("name");
          provider.noFieldList = true;
          provider.root = parentStack.empty();
        } else {
          provider.code = Integer.parseInt(reader.getAttribute("pid"));
          provider.title = reader.getAttribute("pn");
          provider.root = parentStack.empty();
          provider.noFieldList = false;
          // Fee attributes are optional and leave the Bank defaults when absent; the min and max
          // amounts are parsed, then cut to int.
          if (reader.getAttribute("c") != null) {
            provider.percentFee = reader.getAttribute("c");
          }
          if (reader.getAttribute("mi-a") != null) {
            provider.minFee = (int) Payment.parseAmount(reader.getAttribute("mi-a"));
          }
          if (reader.getAttribute("ma-a") != null) {
            provider.maxFee = (int) Payment.parseAmount(reader.getAttribute("ma-a"));
          }
          // Consumes the provider's children up to its own closing tag, picking up fgrp as the
          // field group id and sum as the fixed fee.
          while (!(("prvpin".equals(reader.getTag()) ||
              "prv".equals(reader.getTag())) &&
              reader.getDepth() == 3)) {
            if ("fgrp".equals(reader.getTag()) && reader.getDepth() == 2) {
              provider.fieldGroupId = Integer.parseInt(reader.getText());
            } else if ("sum".equals(reader.getTag()) && reader.getDepth() == 2) {
              provider.fixedFee = reader.getText();
            }
            reader.next();
          }
        }
        provider.setParent(parentStack.empty() ? null : (Bank) parentStack.peek());
        // Only groups become parents; ordinary providers are never pushed.
        if (provider.noFieldList) {
          parentStack.push(provider);
        }
        providers.put(new Integer(provider.code), provider);
      } else if ("prvgrp".equals(reader.getTag()) && reader.getDepth() == 3) {
        parentStack.pop();
      } else if ("prvfgrp".equals(reader.getTag()) && reader.getDepth() == 2) {
        int level;
        // Each field inside this group gets the group's id as its level.
        level = Integer.parseInt(reader.getAttribute("id"));
        while (!"prvfgrp".equals(reader.getTag()) || reader.getDepth() != 3) {
          if ("field".equals(reader.getTag()) && reader.getDepth() == 2) {
            RecordBase field;
            (field = new RecordBase()).level = level;
            field.kind = reader.getAttribute("fn");
            field.subtitle = reader.getAttribute("fm");
            field.description = reader.getAttribute("ft");
            field.version = Integer.parseInt(reader.getAttribute("fl"));
            source.addElement(field);
          }
          reader.next();
        }
      }
      reader.next();
    }
  }

  /**
   * Copies each entry of source into this table by code, replacing any provider that already has
   * that code.
   */
  private void mergeFrom(ProviderList source) {
    Enumeration it;
    it = source.elements();
    while (it.hasMoreElements()) {
      Bank provider = (Bank) it.nextElement();
      Integer key = new Integer(provider.code);
      put(key, provider);
    }
  }

  /**
   * Applies an incremental update: cfg-id sets configId, each pid inside remove marks that
   * existing provider closed and records it in pendingProviders, and add parses new providers into
   * pendingProviders and new fields into the global FieldList. A pid with an unknown code is
   * ignored. Results that are not empty are saved and applied; then configChanged is cleared and
   * the account is saved to keep the new configId.
   */
  private void parseUpdate(XmlReader reader) {
    ProviderList updates = pendingProviders;
    FieldList fields = FieldList.global;
    while (reader.getDepth() != 1) {
      label0:
      {
        if ("cfg-id".equals(reader.getTag()) && reader.getDepth() == 2) {
          configId = Long.parseLong(reader.getText());
        } else {
          if ("remove".equals(reader.getTag()) && reader.getDepth() == 2) {
            while (!"remove".equals(reader.getTag()) || reader.getDepth() != 3) {
              Bank provider;
              if ("pid".equals(reader.getTag()) && reader.getDepth() == 2 &&
                  (provider = getProvider(Integer.parseInt(reader.getText()))) != null) {
                provider.closed = true;
                updates.put(new Integer(provider.code), provider);
              }
              reader.next();
            }
            break label0;
          }
          if ("add".equals(reader.getTag()) && reader.getDepth() == 2) {
            parseProviders(reader, updates, fields);
            // the added providers end the update document
            break;
          }
        }
      }
      reader.next();
    }
    if (fields.size() != 0) {
      fields.getSaver().startSave();
      FieldList.register(fields);
    }
    if (updates.size() != 0) {
      updates.getSaver().startSave();
      mergeFrom(updates);
    }
    configChanged = false;
    Account.getInstance().getSaver().startSave();
  }

  /**
   * Clears the table, then stores each item under its trimmed id string up to the closing
   * item-list tag; an item without an id or name attribute throws NullPointerException on trim.
   */
  private void parseItems(XmlReader reader) throws IOException {
    Bank item;
    clear();
    while (reader.getDepth() != 3 || !"item-list".equals(reader.getTag())) {
      if ("item".equals(reader.getTag()) && reader.getDepth() == 2) {
        (item = new Bank()).prefix = reader.getAttribute("id").trim();
        item.suffix = reader.getAttribute("name").trim();
        put(item.prefix, item);
      }
      reader.next();
    }
  }

  /**
   * Created on demand, so pendingProviders, which is built without a saver, can still be saved.
   */
  public final RecordSaver getSaver() {
    if (this.saver == null) {
      this.saver = new RecordSaver(this);
    }
    return this.saver;
  }

  public final String getStoreName() {
    return "providers_6";
  }

  /**
   * Each stored entry is a Bank; putEntry files it by code as it is read.
   */
  public final StreamSerializable createEntry() {
    return new Bank();
  }

  public final void putEntry(StreamSerializable element) {
    Bank provider = (Bank) element;

    put(new Integer(provider.code), provider);
  }

  public final Enumeration enumerateEntries() {
    return elements();
  }

  /**
   * A failed load empties this table. After a successful load (op 0) the entries are merged into
   * the singleton, so a separately loaded list feeds the instance; for the instance itself this
   * re-puts the same entries. A save (op 1) changes nothing.
   */
  public final void onLoaded(byte op, boolean error) {
    if (error) {
      clear();
    } else if (op == 0) {
      instance.mergeFrom(this);
    }
  }

  private static void clearStores() {
    RecordSaver.deleteStore("providers");
    RecordSaver.deleteStore("fields");
  }

  /**
   * Rebuilds the catalogue from the bundled resource prv.dat: a long config id, the provider count
   * and the field count, then that many Bank records and that many field records. Returns the
   * progress total. Any failure is swallowed and leaves whatever was read so far, returning 0 if
   * the counts were never read.
   */
  public final int loadFromResource(LoadingScreen uiListener) {
    DataInputStream dis;
    clearStores();
    int totalItems = 0;
    clear();
    FieldList.clearAll();
    dis = null;
    try {
      dis = new DataInputStream(getClass().getResourceAsStream("/prv.dat"));
      configId = dis.readLong();
      int providerCount = dis.readInt();
      int fieldCount = dis.readInt();
      // Example: baseCount 5, 300 providers and 40 fields give a maximum of 345.
      totalItems = RecordSaver.baseCount + providerCount + fieldCount;
      if (uiListener != null) {
        uiListener.setMaxProgress(totalItems);
      }
      int processed = 0;
      Bank provider;
      for (int i = 0; i < providerCount; i++) {
        processed++;
        provider = new Bank();
        provider.readFrom(dis);
        put(new Integer(provider.code), provider);
        // processed keeps counting across both loops, so with 120 providers progress is reported
        // at 50 and 100, then at 140 and 160 during the fields.
        if (processed % 50 == 0 && uiListener != null) {
          uiListener.setProgress(processed);
        }
      }
      FieldList fields = new FieldList();
      for (int i2 = 0; i2 < fieldCount; i2++) {
        processed++;
        RecordBase field = new RecordBase();
        field.readFrom(dis);
        fields.addElement(field);
        if (processed % 20 == 0 && uiListener != null) {
          uiListener.setProgress(processed);
        }
      }
      FieldList.register(fields);
      IoUtil.close(dis);
    } catch (Throwable th) {
    }
    return totalItems;
  }

  static {
    // pendingProviders exists from class load, so a full reload and parseUpdate can use it before
    // any update arrives.
    pendingProviders = new ProviderList(10);
    configId = 0L;
    previousConfigId = 0L;
    configChanged = false;
  }
}
