/*
 * FlatBuffers table accessor for a node with string fields, a vector of child FbDob tables, a
 * vector of FbProps entries and one FbProps meta table. Each accessor looks up its vtable slot and
 * returns null, or 0 for a length, when the field is absent, so readers must handle missing
 * values. Children are resolved against the same buffer, and DobChildIndex indexes them by name.
 */
package rs.lib.gl.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class FbDob extends Table {
  public static FbDob getRootAsDob(ByteBuffer _bb) { return getRootAsDob(_bb, new FbDob()); }
  /**
   * Sets the buffer to little-endian and adds the root offset stored at the current position to
   * that position. For a wrapped buffer starting at 0, the stored offset is used directly.
   */
  public static FbDob getRootAsDob(ByteBuffer _bb, FbDob obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public FbDob __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String description() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }
  public FbProps entry(int j) { return entry(new FbProps(), j); }
  public FbProps entry(FbProps obj, int j) { int o = __offset(24); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int entryLength() { int o = __offset(24); return o != 0 ? __vector_len(o) : 0; }
  public FbDob children(int j) { return children(new FbDob(), j); }
  /**
   * Vector elements are 4-byte offsets, and __indirect follows one to the child table.
   */
  public FbDob children(FbDob obj, int j) { int o = __offset(20); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int childrenLength() { int o = __offset(20); return o != 0 ? __vector_len(o) : 0; }
  public String title() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  public String hint() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public FbProps meta() { return meta(new FbProps()); }
  /**
   * meta is a single table reference, so the offset is followed from the field itself rather than
   * from a vector element.
   */
  public FbProps meta(FbProps obj) { int o = __offset(22); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String name() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public String source() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
  public String parentName() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  public String group() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public String kind() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String type() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
}
