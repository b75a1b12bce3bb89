package dragonBones.objects.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Skeleton file table. The root holds the skeleton name, its frame rate and its armatures; each
 * armature is the same table with its name, bones (setup pose) and animations.
 */
public final class FbArmature extends Table {
  public static FbArmature getRootAsFbArmature(ByteBuffer _bb) { _bb.order(ByteOrder.LITTLE_ENDIAN); return new FbArmature().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb); }
  public FbArmature __assign(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; return this; }

  public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public int frameRate() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 24; }
  public FbArmature armatures(int j) { int o = __offset(8); return o != 0 ? new FbArmature().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int armaturesLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
  public FbTransform bones(int j) { int o = __offset(10); return o != 0 ? new FbTransform().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int bonesLength() { int o = __offset(10); return o != 0 ? __vector_len(o) : 0; }
  public FbAnimation animations(int j) { int o = __offset(12); return o != 0 ? new FbAnimation().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int animationsLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
}
