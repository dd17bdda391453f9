/*
 * One entry in a three-level region, city and bank hierarchy fetched from the server, and also the
 * request object that fetches an entry's children. accept marks the node as a kind 27 request and
 * hands it to a NetworkRequest. appendExtras writes the level and filter for that request, and
 * readItems parses an item-list reply into child nodes sorted by name.
 */
package app.payment;

import app.Callback;
import app.ListHolder;
import app.NetworkRequest;

import util.Sortable;
import util.TextEncoder;
import util.XmlParser;

import java.util.Vector;

public final class PlaceNode implements ListHolder, Sortable
{
  private final Vector items = new Vector();
  private int kind;

  private int level;
  public String name;
  public String filter;

  private PlaceNode(String id, String text)
  {
    this.filter = id;
    this.name = text;
  }

  public static PlaceNode createRoot()
  {
    return new PlaceNode("0", null);
  }

  public final void accept(Callback callback)
  {
    // Until accept sets kind, appendExtras and readItems do nothing.
    kind = 27;
    new NetworkRequest().execute(this, callback);
  }

  public final String getLevelName()
  {
    switch (level)
    {
      case 0:
        return "Регион";
      case 1:
        return "Город";
      case 2:
        return "Банк";
      default:
        return null;
    }
  }

  public final PlaceNode nextLevel()
  {
    if (level == 2)
    {
      return null;
    }
    // The child carries this node's id as its filter, so the next request lists entries under it;
    // a level-2 node has no next level.
    PlaceNode node = new PlaceNode(filter, name);
    node.level = level + 1;
    return node;
  }

  public final Vector getItems()
  {
    return items;
  }

  public final void appendExtras(StringBuffer sb)
  {
    switch (kind)
    {
      case 27:
        sb.append("<extra ");
        sb.append("name=\"level\">").append(level);
        sb.append("</extra>");
        if (filter != null)
        {
          sb.append("<extra ");
          sb.append("name=\"filter\">").append(filter);
          sb.append("</extra>");
        }
        break;
    }
  }

  public final void readItems(XmlParser parser)
  {
    switch (kind)
    {
      case 27:
        items.removeAllElements();
        // Reading stops at the end tag of item-list; each start tag named item becomes a child
        // with trimmed id and name at this node's level.
        while (parser.getEventType() != 3 || !"item-list".equals(parser.getName()))
        {
          if ("item".equals(parser.getName()) && parser.getEventType() == 2)
          {
            PlaceNode node = new PlaceNode(parser.getAttribute("id").trim(), parser.getAttribute("name").trim());
            node.level = level;
            items.addElement(node);
          }
          parser.next();
        }
        TextEncoder.sort(items);
        break;
    }
  }

  public final int getKind()
  {
    return kind;
  }

  public final String getHint()
  {
    return null;
  }

  public final boolean isSelectable()
  {
    return true;
  }

  public final int compareTo(Object other)
  {
    return name.compareTo(((PlaceNode) other).name);
  }
}
