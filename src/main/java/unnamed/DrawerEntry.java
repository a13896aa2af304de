package unnamed;

/**
 * One drawer row: the page or action name, its icon kind and its title.
 */
public final class DrawerEntry {
    public final String name;
    public final String icon;
    public final String title;

    /**
     * Stores the three strings as given; nothing checks for null.
     */
    public DrawerEntry(String name, String icon, String title) {
        this.name = name;
        this.icon = icon;
        this.title = title;
    }
}
