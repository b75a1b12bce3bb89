/*
 * Parses a loaded FlatBuffers byte buffer into its root dob table, so flatbuffer load tasks can
 * use it as their object factory.
 */
package rs.lib.gl.atlas;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

import rs.lib.gl.flatbuffers.FbDob;
import rs.lib.gl.flatbuffers.FbObjectLoadTask;

final class DobTreeFactory<T extends Table> implements FbObjectLoadTask.FbObjectFactory<Table> {
    /**
     * One shared, stateless instance, passed to FbObjectLoadTask wherever a dob tree is loaded.
     */
    public static final DobTreeFactory INSTANCE = new DobTreeFactory<>();

    DobTreeFactory() {

    }

    @Override
    public final Table parse(ByteBuffer buffer) {
        return FbDob.getRootAsDob(buffer);
    }

}
