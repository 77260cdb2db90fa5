/*
 * Plain data holder for a banner entry: a string id, an icon name with an integer icon group, a
 * link and a promotion text, defaulting to empty strings and zero.
 */
package cc.readio.readiowidgetc;

public class Banner {
    public String id;
    public String icon;
    public int icongroup;
    public String link;
    public String promotion;

    public Banner()
    {
        id = "";
        icon = "";
        icongroup = 0;
        link = "";
        promotion = "";
    }

    public Banner(String _id, String _icon, int _icongroup, String _link, String _promotion)
    {
        id = _id;
        icon = _icon;
        icongroup = _icongroup;
        link = _link;
        promotion = _promotion;
    }

    @Override
    public String toString() {
        // Leaves out promotion.
        return "Banner [id=" + id + ", icon=" + icon + ", icongroup=" + String.valueOf(icongroup) + ", link=" + link + "]";
    }


}
