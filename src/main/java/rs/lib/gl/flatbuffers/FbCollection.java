/*
 * FlatBuffers table accessor over a little-endian ByteBuffer with one field, a vector of FbMeta
 * tables. getRootAsCollection reads the root offset at the buffer's position, and item and
 * itemLength both read vtable slot 10.
 */
package rs.lib.gl.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class FbCollection extends Table {
  public static FbCollection getRootAsCollection(ByteBuffer _bb) { return getRootAsCollection(_bb, new FbCollection()); }
  public static FbCollection getRootAsCollection(ByteBuffer _bb, FbCollection obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public FbCollection __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public FbMeta item(int j) { return item(new FbMeta(), j); }
  /**
   * Each vector element is a 4-byte offset to its table. An absent field yields null, and passing
   * obj reuses it instead of allocating a new one.
   */
  public FbMeta item(FbMeta obj, int j) { int o = __offset(10); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int itemLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
}
