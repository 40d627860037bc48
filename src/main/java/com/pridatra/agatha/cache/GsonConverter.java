package com.pridatra.agatha.cache;

import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Converts an object of type T into a byte array using GSON. */
/* package */
class GsonConverter<T> implements FileObjectQueue.Converter<T>
{

    private final Gson gson;

    private final Class<T> type;

    final MilestoneCache cache;

    public GsonConverter(MilestoneCache cache, Gson gson, Class<T> type)
    {
        this.cache = cache;
        this.gson = gson;
        this.type = type;
    }

    /**
     * from and toStream both use the platform default charset. Changing one without the other
     * would corrupt reads of stored entries.
     */
    @Override
    public T from(byte[] from)
    {
        // Create a reader over the bytes
        InputStreamReader bytesJson =
                                           new InputStreamReader(new ByteArrayInputStream(from));

        // Get the object from these bytes
        return gson.fromJson(bytesJson,
                             type);
    }

    @Override
    public void toStream(T object, OutputStream bytes) throws IOException
    {
        Writer bytesJson = new OutputStreamWriter(bytes);
        gson.toJson(object,
                    bytesJson);
        // Closing flushes the writer's buffered characters into the stream. Without it, the queue
        // would store incomplete JSON.
        bytesJson.close();
    }
}
