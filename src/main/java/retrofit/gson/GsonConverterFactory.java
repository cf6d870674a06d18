package retrofit.gson;

import b.e;
import b.m;

import com.a.a.c.a_2;
import com.a.a.f;
import com.a.a.v;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ab;
import okhttp3.ad;

/**
 * Builds request and response converters that share one gson instance; each type gets its adapter
 * from that instance.
 */
public final class GsonConverterFactory extends e.a_2 {
  public static GsonConverterFactory create() {
    return create(new f());
  }

  /**
   * Create an instance using {@code gson} for conversion. Encoding to JSON and
   * decoding from JSON (when no charset is specified by a header) will use UTF-8.
   */
  public static GsonConverterFactory create(f gson) {
    // A null instance is rejected here, so converters never receive one.
    if (gson == null) {
      throw new NullPointerException("gson == null");
    }
    return new GsonConverterFactory(gson);
  }

  private final f gson;

  private GsonConverterFactory(f gson) {
    this.gson = gson;
  }

  /**
   * Looks up the adapter the same way the converters do.
   */
  public v<?> getTypeAdapter(Type type) {
    return gson.a(a_2.a(type));
  }

  @Override
  public e<ad, ?> responseBodyConverter(Type type, Annotation[] annotations, m retrofit) {
    v<?> adapter = gson.a(a_2.a(type));
    return new GsonResponseBodyConverter<>(gson, adapter);
  }

  @Override
  public e<?, ab> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
      Annotation[] methodAnnotations, m retrofit) {
    v<?> adapter = gson.a(a_2.a(type));
    return new GsonRequestBodyConverter<>(gson, adapter);
  }
}
