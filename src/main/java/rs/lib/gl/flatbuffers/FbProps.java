/*
 * FlatBuffers table accessor with four optional string fields, color among them stored as text,
 * each null when absent. FbDob.entry or FbDob.meta positions it rather than reading it as a root.
 */
package rs.lib.gl.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class FbProps extends Table {
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public FbProps __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String value() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public String label() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public String icon() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String color() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
}
