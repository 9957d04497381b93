package com.ixdalio.rx.utils

object Tool {

    private val mobilePattern = Regex("^1[3-9]\\d{9}$")
    private val legalPattern = Regex("^[\\u4e00-\\u9fa5a-zA-Z0-9_]*$")

    fun isMobileNumber(mobile: String?): Boolean = mobile != null && mobilePattern.matches(mobile)

    /** True when the text holds a character other than Chinese, letters, digits and "_". */
    fun isStringIllegal(text: String?): Boolean = text != null && !legalPattern.matches(text)

    fun isTwoStringEqual(first: String?, second: String?): Boolean = first == second

    /** The text itself, or "" for none. */
    fun getStringButNum(text: String?): String = if (text == null || text == "null") "" else text

    /** The stored sex ("M" or "F") as shown. */
    fun getUserGender(sex: String?): String = when (sex) {
        "M" -> "男"
        "F" -> "女"
        else -> ""
    }

    /** The shown sex as the dialog's choice: 0 male, 1 female. */
    fun getUserGenderRes(gender: String?): Int = if (gender == "女") 1 else 0
}
