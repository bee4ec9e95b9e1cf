/*
 * Throws ArithmeticException when UNNECESSARY rounding would have to round.
 */
package C0

object Checks {
    fun checkRoundingUnnecessary(condition: Boolean) {
        if (!condition) {
            throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
        }
    }
}
