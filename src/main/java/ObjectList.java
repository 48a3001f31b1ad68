/**
 * Growable list of non-null objects backed by an array that starts at 10 slots and at least
 * doubles when full. add and addUnique drop null keys. addUnique can first reject a key that
 * equals an item already held. Removing an item shifts the tail left and nulls the freed slot. get
 * returns null for any index outside 0..size-1 instead of throwing. clear drops everything and
 * starts again with a fresh 10-slot array.
 */
public final class ObjectList
{

  private Object[] items;
  public int size;

  public ObjectList()
  {
    this(10);
  }

  private ObjectList(int initialCapacity)
  {
    this(initialCapacity, 0);
  }

  private ObjectList(int initialCapacity, int initialSize)
  {
    items = new Object[initialCapacity];
    size = initialSize;
  }

  public final void addUnique(Object key, boolean flag)
  {
    // The duplicate test is a linear equals scan, run only when flag is true.
    if(flag && indexOf(key) != -1)
      return;
    if(key == null)
    {
      return;
    } else
    {
      ensureCapacity(size + 1);
      size++;
      items[size - 1] = key;
      return;
    }
  }

  public final void add(Object key)
  {
    if(key == null)
    {
      return;
    } else
    {
      ensureCapacity(size + 1);
      size++;
      items[size - 1] = key;
      return;
    }
  }

  private void ensureCapacity(int needed)
  {
    int oldLength = items.length;
    if(needed > oldLength)
    {
      Object tmp[] = items;
      // For example, 10 slots grow to 20, but if more than double are needed the array grows to
      // exactly that count.
      int newLength = oldLength * 2;
      if(newLength < needed)
        newLength = needed;
      items = new Object[newLength];
      // Only the size live entries are copied; the remaining slots stay null.
      System.arraycopy(tmp, 0, items, 0, size);
    }
  }

  public final void removeAt(int i)
  {
    if(i < 0 || i >= size)
      throw new ArrayIndexOutOfBoundsException((new StringBuffer()).append(i).append(" index <> ").append(size).toString());
    // Counts the items after i, for example 3 when size is 5 and i is 1, which move down one slot.
    int j = (size - 1) - i;
    System.arraycopy(items, i + 1, items, i, j);
    size--;
    // The old last slot is nulled so it does not keep a stale reference.
    items[size] = null;
  }

  public final void clear()
  {
    for(int i = 0; i < items.length; i++)
      items[i] = null;

    items = new Object[10];
    size = 0;
  }

  public final Object get(int index)
  {
    if(index < 0 || index >= size)
    {
      return null;
    } else
    {
      Object obj = items[index];
      return obj;
    }
  }

  private int indexOf(Object key)
  {
    for(int i = 0; i < size; i++)
      if(items[i].equals(key))
        return i;

    return -1;
  }

  public final void copyTo(Object arr[])
  {
    // arr must have room for at least size items.
    System.arraycopy(items, 0, arr, 0, size);
  }

  public final boolean isEmpty()
  {
    if(size == 0)
      return true;
    else
      return false;
  }
}
