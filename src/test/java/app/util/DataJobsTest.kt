/*
 * JUnit tests of app.util data helpers: class mapping, list copying and freezing, progressions,
 * protobuf field scanning, escaping, text and stream helpers, requirement checks, duration
 * rounding, integer math and enum lookups. The Level and Rank enums and the bytes helper build the
 * inputs, and no test shares state with another.
 */
package app.util

import app.util.readAllBytes as readAllBytesExtension
import com.google.common.base.VerifyException
import com.squareup.wire.WireEnum
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import v2.CopyOnWriteList

class DataJobsTest {
    /**
     * NONE carries value 0 but is declared second, so a lookup has to go by value, not by ordinal;
     * Rank has no constant with value 0.
     */
    enum class Level(override val value: Int) : WireEnum { LOW(1), NONE(0) }

    enum class Rank(override val value: Int) : WireEnum { FIRST(1) }

    /**
     * Each Int keeps its low 8 bits, so values above 127, such as 0xAC, become negative bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun primitiveClassesMapToThemselvesAndToWrappers() {
        // toJavaClass keeps the primitive class, while toWrapperClass boxes primitives, maps
        // Void.TYPE to Void and leaves String as it is.
        assertEquals(Int::class.javaPrimitiveType, Int::class.toJavaClass())
        assertEquals(Int::class.javaObjectType, Int::class.toWrapperClass())
        assertEquals(Boolean::class.javaObjectType, Boolean::class.toWrapperClass())
        assertEquals(Void::class.java, Void.TYPE.kotlin.toWrapperClass())
        assertEquals(String::class.java, String::class.toWrapperClass())
    }

    @Test
    fun messageListsCopyOnWriteAndFreeze() {
        val plain = mutableListOf("a")
        // The frozen list is a copy, so the later add to plain does not show in it, and freezing
        // it again returns the same instance.
        val frozen = copyAsImmutable("names", plain)
        plain += "b"
        assertEquals(listOf("a"), frozen)
        assertSame(frozen, copyAsImmutable("names", frozen))
        // A null element is refused, and the message is the given name followed by
        // .contains(null).
        assertEquals(
            "names.contains(null)",
            assertThrows(IllegalArgumentException::class.java) { copyAsImmutable("names", listOf("a", null)) }.message
        )

        // A plain mutable list gives an independent ArrayList, so adding c leaves plain unchanged.
        val copy = copyForWriting(plain)
        assertTrue(copy is ArrayList)
        copy += "c"
        assertEquals(listOf("a", "b"), plain)

        // A frozen list gives a CopyOnWriteList, which copies on its first add, so frozen keeps
        // only a.
        val writing = copyForWriting(frozen)
        assertTrue(writing is CopyOnWriteList)
        writing += "z"
        assertEquals(listOf("a"), frozen)
        assertEquals(listOf("a", "z"), copyAsImmutable("names", writing))

        // The empty list from emptyReadOnlyList still accepts an add here.
        val empty = emptyReadOnlyList<String>()
        empty += "x"
        assertEquals(listOf("x"), copyAsImmutable("names", empty))
    }

    @Test
    fun progressionLastElementFollowsTheStep() {
        // Steps from 1 by 3 give 1, 4 and 7, and the next one, 10, passes 9, so 7 is last; from 9
        // by -3 the result is 3; a step of 0 is refused.
        assertEquals(7, progressionLastElement(1, 9, 3))
        assertEquals(3, progressionLastElement(9, 1, -3))
        assertThrows(IllegalArgumentException::class.java) { progressionLastElement(1, 9, 0) }
    }

    @Test
    fun protoStringIsFieldTwoAfterOtherWireTypes() {
        // The scanner must skip a varint, a fixed64, another length-delimited field, a fixed32 and
        // a two-byte tag before it reaches field 2; 0x80 0x01 is the varint 128, which is field 16
        // with wire type 0, followed by its value 5.
        val message = bytes(
            0x08, 0xAC, 0x02, // field 1, varint 300
            0x19, 1, 2, 3, 4, 5, 6, 7, 8, // field 3, fixed64
            0x22, 2, 'h'.code, 'i'.code, // field 4, length-delimited
            0x2D, 1, 2, 3, 4, // field 5, fixed32
            0x80, 0x01, 0x05, // field 16, a tag of two bytes
            0x12, 3, 'a'.code, 'b'.code, 'c'.code // field 2
        )
        assertEquals("abc", message.readProtoString())
        // With no field 2, or a field 2 of length 0, the result is empty; a length of 5 with only
        // one byte left throws IOException.
        assertEquals("", bytes(0x08, 0x01).readProtoString())
        assertEquals("", bytes(0x12, 0).readProtoString())
        assertThrows(IOException::class.java) { bytes(0x12, 5, 'a'.code).readProtoString() }
        // The low three bits of 0x0B give wire type 3, a group start, which is refused; the
        // message shows the whole tag, 11.
        assertEquals("Invalid wire type: 11", assertThrows(IOException::class.java) { bytes(0x0B).readProtoString() }.message)
    }

    @Test
    fun specialCharsAreEscaped() {
        // Commas, brackets, braces and backslashes each get a backslash before them, while the
        // colon is left as it is.
        assertEquals("""a\,b\[c\]\{d\}\\e:f""", """a,b[c]{d}\e:f""".escapeSpecialChars())
    }

    @Test
    fun textHelpers() {
        assertTrue(isNullOrEmpty(null))
        assertTrue(isNullOrEmpty(""))
        assertFalse(isNullOrEmpty("a"))
        // Reads the chars at 1 and 2: 'A' is 65, and 65 shl 7 = 8320, plus 'B', 66, gives 8386.
        assertEquals(('A'.code shl 7) + 'B'.code, readTwoCharsAsInt(1, "xAB"))
    }

    @Test
    fun streamsAreReadAndCopiedWhole() {
        // Byte values wrap every 256, and copyStream returns the number of bytes it copied as a
        // Long.
        val data = ByteArray(20_000) { it.toByte() }
        assertArrayEquals(data, ByteArrayInputStream(data).readAllBytesExtension())
        val out = ByteArrayOutputStream()
        assertEquals(20_000L, ByteArrayInputStream(data).copyStream(out))
        assertArrayEquals(data, out.toByteArray())
    }

    @Test
    fun requirementFailureFormatsTheValueIntoTheMessage() {
        // A true condition passes; a false one throws VerifyException with the value put in place
        // of %s.
        checkRequirement(5, "bad %s", true)
        assertEquals("bad 5", assertThrows(VerifyException::class.java) { checkRequirement(5, "bad %s", false) }.message)
    }

    @Test
    fun positiveDurationsRoundUpToMilliseconds() {
        // Any part of a millisecond rounds up, so 1 ms plus 1 ns gives 2, while zero and negative
        // durations give 0.
        assertEquals(2L, (1.milliseconds + 1.nanoseconds).toPositiveDuration())
        assertEquals(1L, 1.milliseconds.toPositiveDuration())
        assertEquals(0L, Duration.ZERO.toPositiveDuration())
        assertEquals(0L, (-5).milliseconds.toPositiveDuration())
    }

    @Test
    fun integerMath() {
        // 8 is 2 to the 3rd; 6 is not a power of two, so ArithmeticException; 0 is refused with
        // IllegalArgumentException.
        assertEquals(3, log2Exact(8))
        assertThrows(ArithmeticException::class.java) { log2Exact(6) }
        assertThrows(IllegalArgumentException::class.java) { log2Exact(0) }

        // Rounding goes toward positive infinity: 3.5 gives 4, -3.5 gives -3, and an exact 6 / 3
        // stays 2.
        assertEquals(listOf(4, -3, -3, 4, 2), listOf(ceilDiv(7, 2), ceilDiv(-7, 2), ceilDiv(7, -2), ceilDiv(-7, -2), ceilDiv(6, 3)))
        assertThrows(ArithmeticException::class.java) { ceilDiv(1, 0) }

        assertEquals(3, checkedAdd(1, 2))
        assertThrows(ArithmeticException::class.java) { checkedAdd(Int.MAX_VALUE, 1) }

        // Only the low 16 bits are kept: -1 gives 65535, and 70000 - 65536 = 4464.
        assertEquals(listOf(65535, 4464, 5), listOf(toUInt16(-1), toUInt16(70000), toUInt16(5)))
    }

    @Test
    fun enumEntriesKeepTheirOrder() {
        assertEquals(listOf(Level.LOW, Level.NONE), entriesOf(Level.values()))
    }

    @Test
    fun equalityHandlesNulls() {
        assertTrue(areEqual(null, null))
        // The StringBuilder gives a distinct String, so equality must use equals, not identity.
        assertTrue(areEqual("a", StringBuilder("a").toString()))
        assertFalse(areEqual(null, "a"))
        assertFalse(areEqual("a", null))
    }

    @Test
    fun zeroValueWireConstantIsFound() {
        // The constant whose value is 0 is returned, or null when no constant has that value.
        assertSame(Level.NONE, findZeroValueConstant(Level::class.java))
        assertNull(findZeroValueConstant(Rank::class.java))
    }
}
