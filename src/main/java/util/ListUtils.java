package util;

import java.util.Arrays;
import java.util.List;

public class ListUtils {

    @SafeVarargs
    public static <E> List<E> listOf(E... items) {
        return Arrays.asList(items);
    }
}
