package kotlin.z;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MTest {

    @Test
    public void listWritesThroughToTheArray() {
        String[] source = {"a", "b"};
        List<String> list = m.a(source);
        list.set(1, "c");
        assertEquals("c", source[1]);
        assertEquals(2, list.size());
    }
}
