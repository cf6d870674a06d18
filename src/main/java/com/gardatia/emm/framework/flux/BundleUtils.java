/*
 * Packs one value into a Bundle under a single fixed key and reads it back, so IPC calls can carry
 * any supported value; TRUE_BUNDLE and FALSE_BUNDLE are prebuilt boolean replies.
 */
package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BundleUtils {

    public static final Bundle TRUE_BUNDLE;
    public static final Bundle FALSE_BUNDLE;

    static {
        TRUE_BUNDLE = new Bundle();
        FALSE_BUNDLE = new Bundle();
        putValue(TRUE_BUNDLE, Boolean.TRUE);
        putValue(FALSE_BUNDLE, Boolean.FALSE);
    }

    @SuppressWarnings("unchecked")
    public static void putValue(Bundle bundle, Object value) {
        if (value == null) {
            return;
        } else if (value instanceof Long) {
            bundle.putLong("BundleUtils_k_c", (Long) value);
        } else if (value instanceof Integer) {
            bundle.putInt("BundleUtils_k_c", (Integer) value);
        } else if (value instanceof String) {
            bundle.putString("BundleUtils_k_c", (String) value);
        } else if (value instanceof byte[]) {
            bundle.putByteArray("BundleUtils_k_c", (byte[]) value);
        } else if (value instanceof Short) {
            bundle.putShort("BundleUtils_k_c", (Short) value);
        } else if (value instanceof Float) {
            bundle.putFloat("BundleUtils_k_c", (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble("BundleUtils_k_c", (Double) value);
        } else if (value instanceof Character) {
            bundle.putChar("BundleUtils_k_c", (Character) value);
        } else if (value instanceof char[]) {
            bundle.putCharArray("BundleUtils_k_c", (char[]) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence("BundleUtils_k_c", (CharSequence) value);
        } else if (value instanceof String[]) {
            bundle.putStringArray("BundleUtils_k_c", (String[]) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable("BundleUtils_k_c", (Parcelable) value);
        } else if (value instanceof Parcelable[]) {
            bundle.putParcelableArray("BundleUtils_k_c", (Parcelable[]) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean("BundleUtils_k_c", (Boolean) value);
        } else if (value instanceof boolean[]) {
            bundle.putBooleanArray("BundleUtils_k_c", (boolean[]) value);
        } else if (value instanceof List
                && (((List) value).isEmpty() || ((List) value).get(0) instanceof Parcelable)) {
            List list = (List) value;
            // Lists of Parcelables travel as a UParceledListSlice, which getValue unwraps back into
            // the items; other lists go on to the branches below.
            bundle.putParcelable("BundleUtils_k_c", (new UParceledListSlice(list)));
        } else if (value instanceof ArrayList) {
            // An ArrayList reaching this branch, such as one whose first item is the String "a",
            // is stored as a string list. An empty list never gets here, because it took the
            // branch above and so comes back through getItems.
            bundle.putStringArrayList("BundleUtils_k_c", (ArrayList<String>) value);
        } else if (value instanceof Enum) {
            bundle.putSerializable("BundleUtils_k_c", (Enum) value);
        } else if (value instanceof IBinder) {
            bundle.putBinder("BundleUtils_k_c", (IBinder) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable("BundleUtils_k_c", (Serializable) value);
        } else throw new UnsupportedOperationException();
    }

    /**
     * Sets this class's loader first so that Parcelable values of app classes can be unmarshalled,
     * then unwraps the two wrapper types back into the carried object or item list. A null bundle
     * or an absent key gives null.
     */
    public static Object getValue(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        bundle.setClassLoader(BundleUtils.class.getClassLoader());
        final Object obj = bundle.get("BundleUtils_k_c");
        if (obj instanceof ParcelBinder) {
            return ((ParcelBinder) obj).getObject();
        } else if (obj instanceof UParceledListSlice) {
            return ((UParceledListSlice) obj).getItems();
        }
        return obj;
    }
}
