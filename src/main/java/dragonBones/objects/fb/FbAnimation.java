package dragonBones.objects.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * An animation: its length in frames, how often it plays (0 loops forever) and one timeline of
 * key frames per animated bone. A timeline is the same table, named after its bone.
 */
public final class FbAnimation extends Table {
  public FbAnimation __assign(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }

  public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public int duration() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int playTimes() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public FbAnimation timelines(int j) { int o = __offset(10); return o != 0 ? new FbAnimation().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int timelinesLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
  public FbTransform frames(int j) { int o = __offset(12); return o != 0 ? new FbTransform().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int framesLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
}
