/*
 * Plain id and name pair shared by the community, country and language lists.
 */
package air.animatorapp.android.Models;

public class JCommonData {
    public int id;
    public String name;

    public JCommonData(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
