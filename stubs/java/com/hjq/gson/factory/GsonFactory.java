/* Stand-in for the com.hjq.gson.factory (GsonFactory) library (not served by any registry): only the members this app calls. */
package com.hjq.gson.factory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * One shared Gson that tolerates what a loose server may send: "" or null or an unparsable value for a
 * number or boolean field leaves the field at its default, and an object or array where a String is
 * declared is kept as its JSON text.
 */
public final class GsonFactory {

    private static volatile Gson sGson;

    private GsonFactory() {
    }

    public static Gson getSingletonGson() {
        if (sGson == null) {
            synchronized (GsonFactory.class) {
                if (sGson == null) {
                    sGson = new GsonBuilder()
                            .registerTypeAdapter(int.class, new NumberAdapter('i'))
                            .registerTypeAdapter(Integer.class, new NumberAdapter('i'))
                            .registerTypeAdapter(long.class, new NumberAdapter('l'))
                            .registerTypeAdapter(Long.class, new NumberAdapter('l'))
                            .registerTypeAdapter(float.class, new NumberAdapter('f'))
                            .registerTypeAdapter(Float.class, new NumberAdapter('f'))
                            .registerTypeAdapter(double.class, new NumberAdapter('d'))
                            .registerTypeAdapter(Double.class, new NumberAdapter('d'))
                            .registerTypeAdapter(boolean.class, new BooleanAdapter())
                            .registerTypeAdapter(Boolean.class, new BooleanAdapter())
                            .registerTypeAdapter(String.class, new StringAdapter())
                            .create();
                }
            }
        }
        return sGson;
    }

    /** null leaves a primitive field at its default (Gson skips null for primitive fields). */
    private static final class NumberAdapter extends TypeAdapter<Number> {

        private final char kind;

        NumberAdapter(char kind) {
            this.kind = kind;
        }

        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            out.value(value);
        }

        @Override
        public Number read(JsonReader in) throws IOException {
            BigDecimal number;
            JsonToken token = in.peek();
            if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
                try {
                    number = new BigDecimal(in.nextString().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (token == JsonToken.BOOLEAN) {
                number = in.nextBoolean() ? BigDecimal.ONE : BigDecimal.ZERO;
            } else {
                in.skipValue();
                return null;
            }
            switch (kind) {
                case 'i': return number.intValue();
                case 'l': return number.longValue();
                case 'f': return number.floatValue();
                default: return number.doubleValue();
            }
        }
    }

    /** Accepts true/false, numbers (non-zero is true) and the strings "true"/"1"; else null. */
    private static final class BooleanAdapter extends TypeAdapter<Boolean> {

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            out.value(value);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            switch (in.peek()) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NUMBER:
                    return in.nextDouble() != 0;
                case STRING:
                    String text = in.nextString().trim();
                    return text.isEmpty() ? null : "true".equalsIgnoreCase(text) || "1".equals(text);
                default:
                    in.skipValue();
                    return null;
            }
        }
    }

    /** Accepts any scalar as its text and keeps an object or array as its JSON text. */
    private static final class StringAdapter extends TypeAdapter<String> {

        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            switch (in.peek()) {
                case NULL:
                    in.nextNull();
                    return null;
                case BOOLEAN:
                    return String.valueOf(in.nextBoolean());
                case BEGIN_OBJECT:
                case BEGIN_ARRAY:
                    return JsonParser.parseReader(in).toString();
                default:
                    return in.nextString();
            }
        }
    }
}
