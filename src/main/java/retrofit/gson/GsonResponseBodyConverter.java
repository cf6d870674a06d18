package retrofit.gson;

import b.e;

import com.a.a.d.b_2;
import com.a.a.f;
import com.a.a.m;
import com.a.a.v;

import okhttp3.ad;

final class GsonResponseBodyConverter<T> implements e<ad, T> {
  private final static String TAG = "Retrofit";
  private final f gson;
  private final v<T> adapter;

  GsonResponseBodyConverter(f gson, v<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T convert(ad value) {
    com.a.a.d.a_2 jsonReader = gson.a(value.charStream());
    try {
      T result = adapter.b(jsonReader);
      // Content left after the value is an error, not silently ignored.
      if (jsonReader.f() != b_2.END_DOCUMENT) {
        throw new m("JSON document was not fully consumed.");
      }
      return result;
    } finally {
      // The body is closed even when parsing or this check throws.
      value.close();
    }
  }
}
