/*
 * Holds four descriptive strings set by a subclass's constructor and prints them to standard
 * output from doMain, one labelled line each.
 */
package net.brirodor.util;

/**
 * Base for version information classes that print their values from a main method.
 */
public abstract class VersionInfoBase {
    private final String company;
    private final String version;
    private final String status;
    private final String created;

    protected VersionInfoBase(String company, String version, String status, String created) {
        this.company = company;
        this.version = version;
        this.status = status;
        this.created = created;
    }

    /**
     * The args are not read; a subclass's main can pass its own through unchanged.
     */
    public void doMain(String[] args) {
        System.out.println("Company: " + company);
        System.out.println("Version: " + version);
        System.out.println("Status:  " + status);
        System.out.println("Created: " + created);
    }
}
