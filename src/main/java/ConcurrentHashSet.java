import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe Set backed by a ConcurrentHashMap: iteration goes on while other threads add.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

	private final Set<E> m_set = ConcurrentHashMap.newKeySet();

	@Override
	public boolean add(E e) {
		return m_set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return m_set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return m_set.remove(o);
	}

	@Override
	public void clear() {
		m_set.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return m_set.iterator();
	}

	@Override
	public int size() {
		return m_set.size();
	}
}
