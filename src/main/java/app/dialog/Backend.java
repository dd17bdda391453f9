package app.dialog;

/**
 * A source of search results for a text field (ItemRepository.createBackend() gives the provider
 * search). Nothing here calls into it yet: the field that lists the results is missing.
 */
public interface Backend {
}
