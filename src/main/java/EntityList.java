/**
 * A doubly linked list of ListNodes. A node is in at most one list at a time.
 */
public class EntityList {

    public ListNode head;
    public ListNode tail;
    public int size;

    public void append(ListNode node) {
        node.next = null;
        node.prev = tail;
        if (null == tail) {
            head = node;
        } else {
            tail.next = node;
        }
        tail = node;
        ++size;
    } // end append

    public void addFirst(ListNode node) {
        node.prev = null;
        node.next = head;
        if (null == head) {
            tail = node;
        } else {
            head.prev = node;
        }
        head = node;
        ++size;
    } // end addFirst

    /**
     * Unlinks node. Its own next and prev are left as they were, so a walk that removes the node
     * it stands on can still step to node.next.
     */
    public void remove(ListNode node) {
        if (null == node.prev) {
            head = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (null == node.next) {
            tail = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        --size;
    } // end remove

    public void clear() {
        head = null;
        tail = null;
        size = 0;
    } // end clear

    public boolean isEmpty() {
        return 0 == size;
    } // end isEmpty

} // end class
