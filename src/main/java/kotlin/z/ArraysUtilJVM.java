package kotlin.z;

import java.util.Arrays;
import java.util.List;

// 配列操作を行うクラス.
class ArraysUtilJVM {

  /**
   * 配列をListに変換する.
   *
   * @param source Tの配列.
   * @param <T>    Tパラメタ型.
   * @return 同じTパラメタ型のList.
   */
  static <T> List<T> asList(T[] source) {
    // Returns a fixed-size list backed by source, so writes go through to the array.
    return Arrays.asList(source);
  }
}
