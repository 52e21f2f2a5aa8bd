/*
 * Mutable holder for one promoted app's display name, store package name, icon URL and list
 * position; its fields are public, with setters and one getter for the position.
 */
package app.promo;

public class AppItem {
    public String name;
    public String packageName;
    public String iconUrl;
    public int position;

    public int getPosition() {
        return position;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
