package kotlin.z;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ArraysUtilJVMTest {

    @Test
    public void listWritesThroughToTheArray() {
        String[] source = {"a", "b"};
        List<String> list = ArraysUtilJVM.asList(source);
        list.set(1, "c");
        assertEquals("c", source[1]);
        assertEquals(2, list.size());
    }
}
