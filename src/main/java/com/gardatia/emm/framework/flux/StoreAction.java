/*
 * Base for actions sent to stores. Each action keeps a list of weakly held store observers,
 * guarded by synchronizing on that list, and every method that touches the list drops entries
 * whose store has been collected. Four shared singleton actions stand for the create, destroy,
 * clean and prepared steps. withExtras makes a shallow clone with its own extras map, which
 * putError fills with one StoreException per store class. Because the clone is shallow, the copy
 * shares its observer list with the action it came from.
 */
package com.gardatia.emm.framework.flux;

import com.velnetec.platform.log.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action delivered to stores; its observers are held by weak references.
 */
public abstract class StoreAction<T> implements Cloneable {

	/**
	 * Guarded by its own monitor. Collected stores leave dead entries here until the next add,
	 * remove or liveObservers call prunes them.
	 */
	private final List<ObserverRef> observers = new ArrayList<>();


	/**
	 * 扩展参数
	 */
	private Map<Class<? extends FluxStore>, Object> extras;

	/**
	 * 触发创建Store
	 */
	public static final StoreAction createAction = new StoreAction() {
		@Override
		protected Object clone() {
			// copy() is the base Object.clone, so the copy keeps this anonymous class and its
			// fixed toString.
			return super.copy();
		}

		@Override
		public String toString() {
			return "CREATE_ACTION";
		}
	};

	/**
	 * 触发销毁Store
	 */
	public static final StoreAction destroyAction = new StoreAction() {
		@Override
		protected Object clone() {
			return super.copy();
		}

		@Override
		public String toString() {
			return "DESTROY_ACTION";
		}
	};

	/**
	 * 触发清理Store
	 */
	public static final StoreAction cleanAction = new StoreAction() {
		@Override
		protected Object clone() {
			return super.copy();
		}

		@Override
		public String toString() {
			return "CLEAN_ACTION";
		}
	};

	/**
	 * 触发Store被前置预加载事件
	 */
	public static final StoreAction preparedAction = new StoreAction() {
		@Override
		protected Object clone() {
			return super.copy();
		}

		@Override
		public String toString() {
			return "PREPARED_ACTION";
		}
	};


	@Override
	protected Object clone() {
		// Goes through copy(), which turns CloneNotSupportedException into an AssertionError.
		return copy();
	}

	@Override
	public String toString() {
		Class<? extends StoreAction> sc = this.getClass();
		// An anonymous class has an empty simple name, so its binary name is used instead.
		String name = sc.isAnonymousClass() ? sc.getName() : sc.getSimpleName();
		// Extras are appended only when present and non-empty, as the name followed by the map's
		// own toString.
		return extras != null && !extras.isEmpty() ? name + extras : name;
	}

	void addObserver(FluxStore observer) {
		//移除已经释放掉的Store
		synchronized (observers) {
			pruneObservers();
			for (ObserverRef ref : observers) {
				// Identity comparison: a second add of the same store is logged and ignored, so a
				// store is listed at most once.
				if (ref.getObserver() == observer) {
					//重复添加
					ZLog.d("flux", "observer already added" + observer);
					return;
				}
			}
			observers.add(new ObserverRef(observer));
		}
	}

	/**
	 * Returns null, not an empty list, when no live observer is left. Because the scan runs from
	 * the end, the result is in reverse insertion order. For example, with [A, B, C] where B was
	 * collected, B is removed from the list and [C, A] is returned.
	 */
	List<ObserverRef> liveObservers() {
		//移除已经释放掉的Store
		synchronized (observers) {
			List<ObserverRef> observerList = null;
			for (int i = observers.size() - 1; i >= 0; i--) {
				ObserverRef observerRef = observers.get(i);
				if (observerRef.getObserver() == null) {
					this.observers.remove(i);
					continue;
				}

				if (observerList == null) {
					observerList = new ArrayList<>();
				}
				observerList.add(observerRef);
			}

			return observerList;
		}
	}


	void removeObserver(FluxStore observer) {
		synchronized (observers) {
			pruneObservers();
			for (int i = observers.size() - 1; i >= 0; i--) {
				ObserverRef or = this.observers.get(i);
				if (or.getObserver() == observer) {
					// The flag is volatile, so code still holding this entry from an earlier
					// liveObservers list can see that it was removed.
					or.removed = true;
					this.observers.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Callers must already hold the observers lock, and both callers here do.
	 */
	private void pruneObservers() {
		for (int i = observers.size() - 1; i >= 0; i--) {
			if (observers.get(i).getObserver() == null) {
				//移除被释放掉的对象
				observers.remove(i);
			}
		}
	}

	/**
	 * Pack a extras parameter for {@link StoreAction}.
	 */
	StoreAction withExtras() {
		try {
			// The copy starts with a fresh empty map, so extras put on it never reach the original
			// or the shared singletons.
			StoreAction a = this.copy();
			a.extras = new HashMap<>();
			return a;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected StoreAction copy() {
		try {
			return (StoreAction) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}


	/**
	 * A weak reference, so being registered on an action does not keep a store alive.
	 */
	static class ObserverRef {
		final WeakReference<FluxStore> ref;
		volatile boolean removed;

		ObserverRef(FluxStore observer) {
			ref = new WeakReference<>(observer);
		}

		public FluxStore getObserver() {
			return ref.get();
		}
	}

	public void putError(FluxStore fluxStore, Throwable o) {
		// Does nothing unless the action came from withExtras. The map is keyed by the store's
		// class, so a second error from the same class replaces the first.
		if (extras != null) {
			extras.put(fluxStore.getClass(), new StoreException(o));
		}
	}

	public T cast(Object arg) {
		// Unchecked, because the type is erased: a wrong type fails with ClassCastException only
		// where the caller uses the result as T.
		return (T) arg;
	}
}
