package C0

import com.google.common.base.Strings

object Checks {
    fun formatMessage(template: String, value: Any?): String = Strings.lenientFormat(template, value)

    fun checkRoundingUnnecessary(condition: Boolean) {
        if (!condition) {
            throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
        }
    }
}
