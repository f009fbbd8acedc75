/*
 * Unit tests for EnumHelp: listing one enum's constants, gathering the constants of enums that
 * implement a given interface, and resolving an IEnum class by full or simple name. Nested enums
 * and interfaces serve as fixtures, and null, non-enum or unmatched input must give an empty list
 * or null.
 */
package shz.core.enums;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class EnumHelpTest {
    interface Shape {
    }

    /**
     * No enum implements this, so looking up its constants must give null.
     */
    interface Unused {
    }

    enum Round implements Shape {
        CIRCLE, OVAL
    }

    enum Angular implements Shape {
        SQUARE
    }

    enum Level implements IEnum<String, Integer> {
        LOW, HIGH
    }

    /**
     * Not an IEnum, so name lookup rejects it even by its full class name.
     */
    enum Plain {
        ONE
    }

    @Test
    void enumSetListsConstants() {
        assertEquals(Arrays.asList(Level.LOW, Level.HIGH), EnumHelp.enumSet(Level.class));
        assertTrue(EnumHelp.enumSet(null).isEmpty());
        assertTrue(EnumHelp.enumSet(String.class).isEmpty());
    }

    @Test
    void getEnumConstantsOfClassOrInterface() {
        assertArrayEquals(Level.values(), EnumHelp.getEnumConstants(Level.class));
        assertNull(EnumHelp.getEnumConstants(String.class));
        // Both sides become sets because the test checks only which constants come back, not their
        // order.
        assertEquals(new HashSet<>(Arrays.asList(Round.CIRCLE, Round.OVAL, Angular.SQUARE)),
                new HashSet<>(Arrays.asList(EnumHelp.getEnumConstants(Shape.class))));
        assertNull(EnumHelp.getEnumConstants(Unused.class));
    }

    @Test
    void enumClassFindsIEnumByName() {
        assertSame(Level.class, EnumHelp.enumClass(Level.class.getName()));
        assertSame(Level.class, EnumHelp.enumClass("Level"));
        assertArrayEquals(Level.values(), EnumHelp.getEnumConstants("Level"));
        // A blank name resolves to null.
        assertNull(EnumHelp.enumClass(" "));
        assertNull(EnumHelp.enumClass("NoSuchEnum"));
        assertNull(EnumHelp.getEnumConstants("Plain"));
        assertNull(EnumHelp.enumClass(Plain.class.getName()));
    }
}
