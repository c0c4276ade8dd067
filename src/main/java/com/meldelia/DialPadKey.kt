package com.meldelia

/**
 * One keypad key: the digit it dials and the letters printed under it.
 */
internal data class DialPadKey(
    val digit: String,
    val letters: String,
) {
    companion object {
        val all: List<DialPadKey> = listOf(
            DialPadKey("1", ""), DialPadKey("2", "ABC"), DialPadKey("3", "DEF"),
            DialPadKey("4", "GHI"), DialPadKey("5", "JKL"), DialPadKey("6", "MNO"),
            DialPadKey("7", "PQRS"), DialPadKey("8", "TUV"), DialPadKey("9", "WXYZ"),
            DialPadKey("*", ""), DialPadKey("0", "+"), DialPadKey("#", ""),
        )
    }
}
