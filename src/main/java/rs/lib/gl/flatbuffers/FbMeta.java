/*
 * FlatBuffers table accessor with seven optional string fields, each read from its own vtable slot
 * and null when absent. It has no root accessor; FbCollection.item positions it in the shared
 * buffer.
 */
package rs.lib.gl.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class FbMeta extends Table {
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public FbMeta __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String alias() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public String tooltip() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public String suffix() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  public String prefix() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public String key() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String value() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public String name() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
}
