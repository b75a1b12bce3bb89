package dragonBones.objects.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * A bone of the setup pose (name, parent) or a key frame of a timeline (frame); both carry a
 * transform. Rotation is in degrees; absent scales are 1.
 */
public final class FbTransform extends Table {
  public FbTransform __assign(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }

  public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String parent() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public int frame() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public float x() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }
  public float y() { int o = __offset(12); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }
  public float rotation() { int o = __offset(14); return o != 0 ? bb.getFloat(o + bb_pos) : 0f; }
  public float scaleX() { int o = __offset(16); return o != 0 ? bb.getFloat(o + bb_pos) : 1f; }
  public float scaleY() { int o = __offset(18); return o != 0 ? bb.getFloat(o + bb_pos) : 1f; }
}
