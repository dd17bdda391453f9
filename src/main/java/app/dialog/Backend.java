package app.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A source of search results for a text field (ItemRepository.createBackend() gives the provider
 * search): the field starts a search with its text and lists the results below itself.
 */
public interface Backend {

    /** Starts a search for the text on another thread. */
    void searchAsync(String query);

    /** The results found so far. */
    Vector getResults();

    /** The icon of a result. */
    Image getImage(Object result);

    /** Runs each time the results change. */
    void setUpdateCallback(Runnable callback);
}
