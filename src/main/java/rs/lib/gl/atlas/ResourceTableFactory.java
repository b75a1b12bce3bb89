/*
 * Parses a byte buffer read from an Android resource as the root FbCollection table, and its
 * INSTANCE serves the resource-id load route in TextureAtlasLoadTask.
 */
package rs.lib.gl.atlas;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

import rs.lib.gl.flatbuffers.FbCollection;
import rs.lib.gl.flatbuffers.FbObjectLoadTask;

final class ResourceTableFactory implements FbObjectLoadTask.FbObjectFactory<Table> {
    public static final ResourceTableFactory INSTANCE = new ResourceTableFactory();

    @Override
    public final Table parse(ByteBuffer buffer) {
        return FbCollection.getRootAsCollection(buffer);
    }
}
