package retrofit.gson;

import a.c;

import b.e;

import com.a.a.f;
import com.a.a.v;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.ab;
import okhttp3.u;

final class GsonRequestBodyConverter<T> implements e<T, ab> {
  private static final u MEDIA_TYPE = u.b("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final f gson;
  private final v<T> adapter;

  GsonRequestBodyConverter(f gson, v<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public ab convert(T value) throws IOException {
    c buffer = new c();
    // The writer is fixed to UTF-8 so the bytes match the charset declared in MEDIA_TYPE.
    OutputStreamWriter writer = new OutputStreamWriter(buffer.d(), UTF_8);
    com.a.a.d.c jsonWriter = gson.a(writer);
    adapter.a(jsonWriter, value);
    // Closing flushes characters still held by the OutputStreamWriter before the content is read
    // out.
    jsonWriter.close();
    a.f content = buffer.q();
    return ab.create(MEDIA_TYPE, content);
  }
}
