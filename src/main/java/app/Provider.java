/*
 * Models one payment provider in a tree linked by parent type ids, holding fees, limits and
 * AccountInfo options keyed by option type. readFrom fills the stored fields from the providers
 * stream, and parents are resolved lazily through ProviderRegistry. Option 7 is a default that the
 * option getters create on demand; selectOption copies a chosen option's values into the
 * provider's own fields. Display names and icons derive from the type and the ancestors and are
 * cached in statics.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import util.Sortable;

public class Provider implements OptionHolder, Sortable {
    /**
     * Serves as the provider id: getProviderById matches it, and setParent stores the parent's
     * type as parentId.
     */
    public int type = 0;
    public String name = "";
    private int dataOffset = 0;
    public int parentId = 0;
    private Provider parent = null;
    public String code = null;
    public int fee = 0;
    public String hint = null;
    public String tariff = null;
    public int minSum;
    public int maxSum;
    public long timeoutMillis = 1500000;
    public int step = 0;
    public int sortOrder = 0;
    public boolean visible = false;
    public boolean unavailable = false;
    private boolean loaded = false;
    protected Processor processor = null;
    public boolean hidden = false;

    public Object icon;

    private static String genericName = null;
    private static String defaultName = null;

    /**
     * Starts at 7, the type of the default option that ensureDefaultOption adds.
     */
    protected int selectedKey = 7;
    protected Hashtable options = new Hashtable();

    /**
     * Shared by all instances and keyed by Provider object, so a found icon is loaded once per
     * instance.
     */
    private static Hashtable imageCache = new Hashtable();

    public Provider(int type) {
        this.type = type;
    }

    public Provider() {
        this(0);
    }

    public final Provider getParent() {
        // Looked up once from parentId; later changes to parentId alone are not seen, while
        // setParent updates both.
        if (parent == null) {
            parent = new ProviderRegistry().getProviderById(parentId);
        }
        return parent;
    }

    public final void setParent(Provider parent) {
        this.parent = parent;
        this.parentId = (parent == null ? 0 : parent.type);
    }

    public final String getDisplayName() {
        Provider p = this;
        if (p.type != 1 && p.type != 2 && p.type != 3) {
            // Climb the parent chain two levels per step
            Provider parent;
            // Ends at the highest ancestor reached: for C with parent B whose parent A has none, p
            // goes C, then A, and A's name is returned; for C with only parent B, p becomes B.
            while (true) {
                parent = p.getParent();
                if (parent == null || parent == ProviderRegistry.nullProvider) {
                    break;
                }
                p = parent.getParent();
                if (p == null) {
                    p = parent;
                    break;
                }
            }
        } else {
            p = new ProviderRegistry().getProviderById(901);
        }

        // p is still this when no parent was found, so a parentless provider gets provider 910's
        // name.
        if (p == null) {
            return getDefaultName();
        } else if (p == this) {
            if (p.type == 2 || p.type == 1 || p.type == 3) {
                if (genericName == null) {
                    Provider eGenericProvider = new ProviderRegistry().getProviderById(901);
                    genericName = eGenericProvider.name;
                }
                return genericName;
            } else {
                return getDefaultName();
            }
        }

        return p.name;
    }

    public static String getDefaultName() {
        if (defaultName == null) {
            Provider ePayCategory = new ProviderRegistry().getProviderById(910);
            defaultName = ePayCategory.name;
        }
        return defaultName;
    }

    public final int getSelectedKey() {
        return selectedKey;
    }

    /**
     * contains compares values, so an option not yet stored is put under its type, replacing any
     * option already there with that type.
     */
    public final void selectOption(AccountInfo option) {
        ensureDefaultOption();
        selectedKey = option.getType();
        if (!options.contains(option)) {
            options.put(new Integer(option.getType()), option);
        }
        tariff = option.getNumber();
        fee = option.getIndex();
        hint = option.getTitle();
        timeoutMillis = option.getTimeoutMs();
        minSum = option.getMinAmount();
        step = option.getLimit();
        maxSum = option.getMaxAmount();
    }

    public final AccountInfo getSelectedOption() {
        ensureDefaultOption();
        return (AccountInfo) options.get(new Integer(selectedKey));
    }

    public final Hashtable getOptions() {
        ensureDefaultOption();
        return options;
    }

    /**
     * Adds a type-7 AccountInfo built from this provider when absent, so the initial selectedKey
     * resolves to an option.
     */
    private void ensureDefaultOption() {
        if (!options.containsKey(new Integer(7))) {
            putOption(new AccountInfo(this, 7));
        }
    }

    public final void putOption(AccountInfo option) {
        options.put(new Integer(option.getType()), option);
    }

    public final boolean hasNoOptions() {
        return options.size() == 0
                || (options.size() == 1 && options
                .containsKey(new Integer(7)));
    }

    public final void setHandlerActive(boolean active) {
        if (processor != null) {
            processor.setActive(active);
        }
    }

    /**
     * Unavailable providers get null; otherwise the Processor is built once from dataOffset and
     * type and reused.
     */
    public Processor getProcessor() {
        if (unavailable) {
            return null;
        }

        if (processor == null) {
            processor = Processor.create(dataOffset, type);
        }
        return processor;
    }

    public final boolean hasCommission() {
        return hasTariff() || fee != 0;
    }

    public final boolean hasTariff() {
        // The string "0" counts as no tariff; hasCode uses the same rule.
        return tariff != null && !"0".equals(tariff);
    }

    public final boolean hasCode() {
        return code != null && !"0".equals(code);
    }

    /**
     * Order must match the stream: name, offset, sort order, unavailable flag, then only for
     * available providers code, tariff, min, fee, max, hidden and visible; otherwise those fields
     * keep their values.
     */
    public final void readFrom(DataInputStream din) throws IOException {
        name = din.readUTF();
        dataOffset = din.readInt();
        sortOrder = din.readInt();
        unavailable = din.readBoolean();
        if (!unavailable) {
            code = din.readUTF();
            tariff = din.readUTF();
            minSum = din.readInt();
            fee = din.readInt();
            maxSum = din.readInt();
            hidden = din.readBoolean();
            visible = din.readBoolean();
        }
    }

    public String toString() {
        return name;
    }

    /**
     * Sorts by order asc
     */
    public final int compareByOrder(Object obj) {
        Provider p = (Provider) obj;

        // Compares instead of subtracting, so extreme sortOrder values cannot overflow the result.
        if (sortOrder > p.sortOrder) {
            return 1;
        } else if (sortOrder < p.sortOrder) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Types 2, 3, 1 and 42 use fixed images; other types choose by parent, with parent type 900
     * reusing the type-3 image. No parent or a failed load gives null, which is not cached, so the
     * lookup repeats on each call.
     */
    public final Image getIcon() {
        Object image = imageCache.get(this);
        if (image != null) {
            return (Image) image;
        }

        try {
            switch (type) {
                case 2:
                    image = Image.createImage("/providers/beeline.png");
                    break;
                case 3:
                    image = Image.createImage("/providers/megafon.png");
                    break;
                case 1:
                    image = Image.createImage("/providers/mts.png");
                    break;
                case 42:
                    image = Image.createImage("/providers/tele2.png");
                    break;
                default:
                    Provider parent = getParent();
                    if (parent != null) {
                        if (parent.type == 900) {
                            image = Image.createImage("/providers/megafon.png");
                        } else if (this.unavailable) {
                            image = WalletScreen.folderIcon;
                        } else {
                            image = WalletScreen.CATEGORY_IMAGE;
                        }
                    }
            }

            if (image != null) {
                imageCache.put(this, image);
            }
        } catch (Exception ex) {
        }
        return (Image) image;
    }

    public final int getType() {
        return type;
    }

    public final int getParentId() {
        return parentId;
    }
}
