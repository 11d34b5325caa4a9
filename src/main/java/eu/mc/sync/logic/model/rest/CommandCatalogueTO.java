package eu.mc.sync.logic.model.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>What the dashboard is told about a server's commands</h1>
 *
 * <p>A page of the commands a server offers, plus the fingerprint the server
 * computed over the whole list.</p>
 */
public final class CommandCatalogueTO {

    private final int page;
    private final int pages;
    private final int total;
    private final String fingerprint;
    private final List<String> commands;

    /**
     * Private, so every instance comes through of() and always holds its own copy of the list.
     */
    private CommandCatalogueTO(final int page,
                               final int pages,
                               final int total,
                               final String fingerprint,
                               final List<String> commands) {
        this.page = page;
        this.pages = pages;
        this.total = total;
        this.fingerprint = fingerprint;
        this.commands = commands;
    }

    /**
     * Builds one page of a catalogue; the command list is copied.
     *
     * @param page        the page number
     * @param pages       the total number of pages
     * @param total       the unpaged number of commands
     * @param fingerprint the fingerprint of the whole list this page belongs to
     * @param commands    the commands on this page
     * @return the catalogue page
     */
    public static CommandCatalogueTO of(final int page,
                                        final int pages,
                                        final int total,
                                        final String fingerprint,
                                        final List<String> commands) {
        // Copying means later changes to the caller's list do not alter this page. A null list
        // fails here with NullPointerException from the ArrayList constructor.
        return new CommandCatalogueTO(page, pages, total, fingerprint, new ArrayList<>(commands));
    }

    /** @return the page number */
    public int page() {
        return this.page;
    }

    /** @return the total number of pages */
    public int pages() {
        return this.pages;
    }

    /** @return the unpaged number of commands */
    public int total() {
        return this.total;
    }

    /** @return the fingerprint the server computed over the whole list */
    public String fingerprint() {
        return this.fingerprint;
    }

    /** @return the commands on this page */
    public List<String> commands() {
        // Every page of one list carries the same fingerprint and total; page and pages place this
        // slice within it.
        return this.commands;
    }
}
