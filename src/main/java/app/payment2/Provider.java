/*
 * Describes a payee read from a stream, with its fee settings, a parent chain and a table of fee
 * rules keyed by rule id. Rule 7 is created on demand as the default, and applyRule copies the
 * chosen rule's rate, bounds, fixed fee, limit, timeout and rounding into the public fields that
 * Payment.computeFee reads. Parents, display names and the parameter catalogue are fetched lazily
 * and cached; icons are cached in a table shared by all providers.
 */
package app.payment2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.util.Sortable;

public class Provider implements Sortable, ItemCallback {

    public int type;
	private int catalogId;
	public String name;
	public int sortOrder;
	public boolean disabled;
	public String limitRule;
	public long timeout;
	public String tariff;
	public boolean online;
	private static String defaultName = null;
	private static String unknownName;
	public int rounding;
	public String rateRule;
	public int fixedFee;
	public boolean hidden;
    public int maxFee;
    public int minFee;
    /** Limits of the payment amount in kopecks; 0 is no limit. */
    public int maxAmount;
    public int minAmount;
    private Provider parent;
    public int parentType;
	protected ParamList catalog;
	protected int currentRuleId;
	protected Hashtable rules;

	public Provider(int type) {
		currentRuleId = 7;
		name = "";
		this.type = type;
		timeout = 25 * 60 * 1000; // 25 min.
		rules = new Hashtable();
	}

	public Provider() {
		this(0);
	}

    /**
     * Looked up by parentType on first call; a null result is retried next time.
     */
    public final Provider getParent() {
        if(parent == null) {
            ItemRepository site = new ItemRepository();
            parent = site.findById(parentType);
        }

        return parent;
    }

    /**
     * Keeps parentType in step, 0 for no parent.
     */
    public final void setParent(Provider parent) {
        this.parent = parent;
        parentType = (parent == null ? 0 : parent.type);
    }

    /**
     * Types 1, 2 and 3 use entry 901. Others climb parents, two per loop, to the last provider
     * before null or the placeholder: for A with parents B then C, the name is C's. A provider
     * with no parent gets the unknown name instead of its own.
     */
    public final String getDisplayName() {
		Provider parent = null;

		if(type == 1 || type == 2 || type == 3) {
			parent = new ItemRepository().findById(901);
		} else {
		    // поднимаемся по цепочке родителей до корня или до заглушки
		    Provider current = this;
		    Provider next;
			while(true) {
				next = current.getParent();
				if(next == null || next == ItemRepository.placeholder) {
					parent = current;
					break;
				}
				current = next.getParent();
				if(current == null || current == ItemRepository.placeholder) {
					parent = next;
					break;
				}
			}
		}

		if(parent == null) {
			return getUnknownName();
		}

		if(parent == this) {
			if(parent.type == 2 || parent.type == 1 || parent.type == 3) {
				if(defaultName == null) {
                    defaultName = new ItemRepository().findById(901).name;
				}
				
				return defaultName;
			}

			return getUnknownName();
		}

		return parent.name;
	}

	/**
	 * Name of entry 910, cached after the first lookup.
	 */
	public static String getUnknownName() {
		if(unknownName == null) {
            unknownName = new ItemRepository().findById(910).name;
		}
		
		return unknownName;
	}
	
	public final int getCurrentRuleId() {
		return currentRuleId;
	}
	
	/**
	 * contains checks the table's values, so a rule already stored under any key is not stored
	 * again.
	 */
	public final void applyRule(Account serviceRule) {
		ensureDefaultRule();

		currentRuleId = serviceRule.getId();
		if(!rules.contains(serviceRule)) {
		    rules.put(new Integer(serviceRule.getId()), serviceRule);
		}

		rateRule = serviceRule.getRate();
		fixedFee = serviceRule.getFixedFee();
		limitRule = serviceRule.getLimit();
		timeout = serviceRule.getTimeout();
		maxFee = serviceRule.getMaxFee();
		rounding = serviceRule.getRounding();
		minFee = serviceRule.getMinFee();
	}

	public final Account getCurrentRule() {
		ensureDefaultRule();

		return (Account)rules.get(new Integer(currentRuleId));
	}

	public final Hashtable getRules() {
		ensureDefaultRule();
		return rules;
	}
	
	/**
	 * Creates rule 7 on first need, so with the initial currentRuleId getCurrentRule finds a rule.
	 */
	private void ensureDefaultRule() {
		if(!rules.containsKey(new Integer(7))) {
			Account defaultRule = new Account(this, 7); 
			accept(defaultRule);
		}
	}
	
	public final void accept(Account rule) {
		rules.put(new Integer(rule.getId()), rule);
	}

	/**
	 * True for an empty table or one holding only rule 7.
	 */
	public final boolean hasOnlyDefaultRule() {
		if(rules.size() != 0 && (rules.size() != 1 || !rules.containsKey(new Integer(7)))) {
			return false;
		}
		
		return true;
	}

	public final void releaseCatalog() {
		if(catalog != null) {
			catalog.traverse();
		}
	}

	/**
	 * Null while disabled. Otherwise the list for catalogId is loaded once, keeping only records
	 * whose flags are 0 or equal this type; a null load is not cached.
	 */
	public ParamList loadCatalog() {
		if(disabled) {
			return null;
		}

		if(catalog == null) {
		    int id = catalogId;
		    int type = this.type;
			ParamList params = ParamList.loadParams(id);
			if(params == null) {
				catalog = null;
			} else {
				for(int i = 0; i < params.size(); i++) {
					if(((ParamRecord)params.elementAt(i)).flags == 0 || ((ParamRecord)params.elementAt(i)).flags == type) {
						continue;
					}
					
					// Stepping i back keeps the record that slides into the freed slot from being
					// skipped.
					params.removeElementAt(i--);
				}
				
				catalog = params;
			}
		}
		
		return catalog;
	}

	public final boolean hasFee() {
		if(!hasRateRule() && fixedFee == 0) {
			return false;
		}
		return true;
	}

	public final boolean hasRateRule() {
		return rateRule != null && !"0".equals(rateRule);
	}

	public final boolean hasTariff() {
		return tariff != null && !"0".equals(tariff);
	}

	/**
	 * A disabled entry stores only name, catalogue id, sort order and the flag; its fee fields
	 * keep their defaults.
	 */
	public final void readFrom(DataInputStream istream) throws IOException {
		name = istream.readUTF();
		catalogId = istream.readInt();
		sortOrder = istream.readInt();
		disabled = istream.readBoolean();
		if(!disabled) {
			tariff = istream.readUTF();
			rateRule = istream.readUTF();
			maxFee = istream.readInt();
			fixedFee = istream.readInt();
			minFee = istream.readInt();
			online = istream.readBoolean();
			hidden = istream.readBoolean();
		}
	}

	public String toString() {
		return name;
	}

	/**
	 * Orders by sortOrder, ascending.
	 */
	public final int compareTo(Object o) {
		Provider another = (Provider)o;
		return sortOrder > another.sortOrder ? +1 : (sortOrder < another.sortOrder) ? -1 : 0;
	}

	// the same provider read twice; hashCode stays the object's own, which nodes built in code take as their type
	public boolean equals(Object o) {
		return o instanceof Provider && ((Provider)o).type == type;
	}

	private static Hashtable imageCache = new Hashtable();

	/**
	 * Cached per provider object: types 1, 2, 3 and 42 load bundled logos; other types need a
	 * parent and then get a logo for parent type 900, else the folder icon when disabled or the
	 * banner. Without a parent, or when loading throws, null is returned and not cached.
	 */
	public final Image getIcon() {
        Image image;

		if((image = (Image)imageCache.get(this)) != null) {
            return image;
        }

        try {
            // Логотип оператора
            switch(type) {
                case 1: {
                    image = Image.createImage("/providers/mts.png");
                    break;
                }
                case 2: {
                    image = Image.createImage("/providers/beeline.png");
                    break;
                }
                case 3: {
                    image = Image.createImage("/providers/megafon.png");
                    break;
                }
                case 42: {
                    image = Image.createImage("/providers/tele2.png");
                    break;
                }
                default: {
                    Provider parent = getParent();
                    if(parent != null)
                        image = parent.type == 900 ? Image.createImage("/providers/megafon.png") : disabled ? AppController.folderIcon : AppController.bannerImage;
                }
            }

            if(image != null) {
                imageCache.put(this, image);
            }
        } catch(Exception e) {
        }
       

        return image;
    }

    public final int getTotal() {
      return type;
  }
  
  public final int getPosition() {
      return parentType;
  }

}
