/*
 * Parses a loaded byte buffer as the root FbCollection table, and its shared INSTANCE is the
 * factory that TextureAtlasLoadTask hands to path-based .bin loads.
 */
package rs.lib.gl.atlas;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

import rs.lib.gl.flatbuffers.FbCollection;
import rs.lib.gl.flatbuffers.FbObjectLoadTask;

final class BinTableFactory implements FbObjectLoadTask.FbObjectFactory<Table> {
    public static final BinTableFactory INSTANCE = new BinTableFactory();

    @Override
    public final Table parse(ByteBuffer buffer) {
        return FbCollection.getRootAsCollection(buffer);
    }
}
