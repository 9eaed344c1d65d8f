/**
 * A link of an EntityList. Each object owns its nodes, so it can be unlinked without a search.
 */
public class ListNode {

    public Object item;
    public ListNode next;
    public ListNode prev;

    public ListNode(Object item) {
        this.item = item;
    } // end constructor

} // end class
