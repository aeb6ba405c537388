/*
 * A growable object array that also acts as its own Enumeration. elements() resets a single shared
 * cursor and returns this list, so only one walk can run at a time. Enumeration stops at the first
 * null slot, which is why removal compacts the array after nulling an entry.
 */
import java.util.Enumeration;

public final class ObjectList implements Enumeration {
    private Object[] items;
    public int count = 0;
    private int enumIndex;

    public ObjectList() {
        items = new Object[5];
    }

    public final void add(Object o) {
        // When full, the array doubles; for example, the sixth add grows capacity from 5 to 10.
        if (count >= items.length) {
            Object[] newArray = new Object[items.length * 2];
            System.arraycopy(items, 0, newArray, 0, items.length);
            items = newArray;
        }
        items[count] = o;
        ++count;
    }

    /**
     * Only the first equal element is removed, and nothing changes when none matches.
     */
    public final void remove(Object o) {
        int length = items.length;
        for (int i = 0; i < length; ++i) {
            if (items[i] != null && items[i].equals(o)) {
                items[i] = null;
                if (i != items.length - 1)
                    compact();
                --count;
                return;
            }
        }
    }

    private final void compact() {
        Object[] newArray = new Object[items.length];
        int count = 0;
        int len = items.length;
        for (int i = 0; i < len; ++i) {
            if (items[i] != null) {
                newArray[count] = items[i];
                ++count;
            }
        }
        items = newArray;
    }

    /**
     * Returns null when the list is empty.
     */
    public final Object first() {
        return items[0];
    }

    public final Object last() {
        for (int i = items.length - 1; i >= 0; --i) {
            if (items[i] != null) {
                return items[i];
            }
        }
        return null;
    }

    public final void clear() {
        int length = items.length;
        for (int i = 0; i < length; ++i) {
            items[i] = null;
        }
        count = 0;
    }

    public final Enumeration elements() {
        enumIndex = 0;
        return this;
    }

    /**
     * Stops at the end of the array or at the first null slot.
     */
    public final boolean hasMoreElements() {
        if (enumIndex < items.length && items[enumIndex] != null)
            return true;
        return false;
    }

    public final Object nextElement() {
        return items[enumIndex++];
    }
}
