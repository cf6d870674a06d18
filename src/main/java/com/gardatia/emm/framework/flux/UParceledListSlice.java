/*
 * Sends a list of Parcelables of one class across a Parcel in slices. writeToParcel writes the
 * count, the class name, and items until the parcel reaches 65536 bytes, then attaches a Binder
 * that serves the rest. The reading constructor finds the class's CREATOR by reflection, reads the
 * inline items, then calls the binder with the next index until all items have arrived. A 1
 * precedes each item and a 0 ends a slice early, so writer and reader must keep this framing
 * identical. Every item must have exactly the first item's class.
 */
package com.gardatia.emm.framework.flux;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class UParceledListSlice<T extends Parcelable> implements Parcelable {

    private final List<T> items;

    UParceledListSlice(List<T> list) {
        items = list;
    }

    public void writeClassName(Parcel dest, Parcelable val) {
        dest.writeString(val.getClass().getName());
    }

    @Override
    public int describeContents() {
        // ORs the flags of all items, so one item reporting a file descriptor marks the whole
        // slice.
        int contents = 0;
        for (int i = 0; i < items.size(); i++) {
            contents |= items.get(i).describeContents();
        }
        return contents;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the count, then, for a non-empty list, the class name and the 1-prefixed
        // items, then either nothing (all fit) or a 0 followed by the ParcelBinder.
        final int N = items.size();
        dest.writeInt(N);
        if (N > 0) {
            final Class<?> listElementClass = items.get(0).getClass();
            writeClassName(dest, items.get(0));
            int i = 0;
            // The size is checked before each item, so a slice can pass 65536 bytes by its last
            // item: at 60000 bytes, a 10000-byte item is still written.
            while (i < N && dest.dataSize() < 65536) {
                dest.writeInt(1);
                final Parcelable parcelable = items.get(i);
                checkSameClass(listElementClass, parcelable.getClass());
                parcelable.writeToParcel(dest, flags);
                i++;
            }
            // Items remain, so the 0 tells the reader to stop reading inline and expect the binder
            // next.
            if (i < N) {
                dest.writeInt(0);
                // Remaining items are served in chunks through this binder
                Binder binder = new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int transactFlags) throws RemoteException {
                        // Only FIRST_CALL_TRANSACTION is served; the request carries the reader's
                        // next index, and the reply uses the same 1-prefixed framing.
                        if (code != FIRST_CALL_TRANSACTION) {
                            return super.onTransact(code, data, reply, transactFlags);
                        }
                        int i = data.readInt();
                        while (i < N && reply.dataSize() < 65536) {
                            reply.writeInt(1);

                            final Parcelable parcelable = items.get(i);
                            checkSameClass(listElementClass, parcelable.getClass());
                            parcelable.writeToParcel(reply, flags);
                            i++;
                        }
                        // When the reply reaches N, no trailing 0 is written, because the reader
                        // stops as soon as its index reaches N.
                        if (i < N) {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                };
                // The anonymous Binder keeps items and N reachable for as long as the remote side
                // holds it.
                dest.writeParcelable(new ParcelBinder(binder), 0);

            }
        }
    }

    /**
     * Uses exact class equality, so a subclass of the first item's class is rejected as well.
     */
    private static void checkSameClass(Class<?> a, Class<?> b) {
        if (!b.equals(a)) {
            throw new IllegalArgumentException("Can't unparcel type " + b.getName()+ " in list of type " + a.getName());
        }
    }

    public List<T> getItems() {
        return items;
    }

    protected UParceledListSlice(Parcel in, ClassLoader loader) {
        final int N = in.readInt();
        items = new ArrayList<>(N);
        // A count of zero or less gives an empty list, and no class name is read.
        if (N <= 0) {
            return;
        }
        final Parcelable.Creator<?> creator;
        try {
            creator = readCreator(in, loader);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        Class<?> itemClass = null;
        int i = 0;
        // Reads inline items until the count is reached or a 0 marker says the rest comes through
        // the binder.
        for (; i < N && in.readInt() != 0; i++) {
            final Parcelable parcelable = readItem(in, creator, loader);
            if (itemClass == null) {
                itemClass = parcelable.getClass();
            } else {
                checkSameClass(itemClass, parcelable.getClass());
            }
            //noinspection unchecked
            items.add((T) parcelable);
        }
        // Every item arrived inline, so no ParcelBinder follows in the parcel.
        if (i >= N) {
            return;
        }
        final ParcelBinder parcelBinder = in.readParcelable(loader);
        final IBinder binder = parcelBinder.getBinder();
        // Each transaction asks for items starting at i; with 500 items and 120 inline, the first
        // request sends 120, and the reply carries items up to its own 65536-byte threshold.
        while (i < N) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInt(i);
            try {
                binder.transact(Binder.FIRST_CALL_TRANSACTION, data, reply, 0);
            } catch (RemoteException e) {
                // A failed transaction ends reading here, leaving only the items received so far.
                return;
            }
            while (i < N && reply.readInt() != 0) {
                final Parcelable parcelable = readItem(reply, creator, loader);
                if (itemClass == null) {
                    itemClass = parcelable.getClass();
                } else {
                    checkSameClass(itemClass, parcelable.getClass());
                }
                //noinspection unchecked
                items.add((T)parcelable);
                i++;

            }
            reply.recycle();
            data.recycle();

        }
    }

    /**
     * Uses the ClassLoaderCreator overload when available, so nested types resolve with the given
     * loader.
     */
    public static <T extends Parcelable> T readItem(Parcel reply, Parcelable.Creator<?> creator, ClassLoader loader) {
        if (creator instanceof ClassLoaderCreator<?>) {
            return ((ClassLoaderCreator<T>)creator).createFromParcel(reply, loader);
        }
        return ((Creator<T>) creator).createFromParcel(reply);
    }

    /**
     * Loads the named class with initialization deferred, then requires a public static CREATOR
     * field of a Creator type; a null name gives null.
     */
    public static Parcelable.Creator<?> readCreator(Parcel in, ClassLoader loader) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        String name = in.readString();
        if (name == null) {
            return null;
        }
        // Without a loader, the class loader that loaded Parcel is used.
        if (loader == null) {
            loader = in.getClass().getClassLoader();
        }
        Class<?> clss = Class.forName(name, false, loader);
        if (Parcelable.class.isAssignableFrom(clss)) {
            final Field creatorField = clss.getField("CREATOR");
            if ((creatorField.getModifiers() & Modifier.STATIC) != 0) {
                if (!Creator.class.isAssignableFrom(creatorField.getType())) {
                    throw new BadParcelableException("Parcelable create type fail");
                }
                return (Parcelable.Creator<?>) creatorField.get(null);
            } else {
                throw new BadParcelableException("Parcelable create modifier fail");
            }
        } else {
            throw new BadParcelableException("Parcelable protocol fail");
        }
    }

    /**
     * A ClassLoaderCreator, so callers that pass a loader reach the two-argument overload; the
     * plain overload passes null, which falls back to Parcel's loader in readCreator.
     */
    public static final Parcelable.ClassLoaderCreator<UParceledListSlice> CREATOR = new ClassLoaderCreator<UParceledListSlice>() {
        @Override
        public UParceledListSlice createFromParcel(Parcel source) {
            return new UParceledListSlice(source, null);
        }

        @Override
        public UParceledListSlice createFromParcel(Parcel source, ClassLoader loader) {
            return new UParceledListSlice(source, loader);
        }

        @Override
        public UParceledListSlice[] newArray(int size) {
            return new UParceledListSlice[size];
        }
    };
}
