final class ArrayUtil {
    // marks every slot free
    static void clear(int[] slots) {
        for (int i = slots.length - 1; i >= 0; i--) {
            slots[i] = -1979;
        }
    }
}
