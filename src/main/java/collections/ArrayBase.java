package collections;

abstract class ArrayBase {
    static int countOf(Object[] receiver) {
        return receiver.length;
    }
}
