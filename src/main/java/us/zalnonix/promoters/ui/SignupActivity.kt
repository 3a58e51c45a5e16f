package us.zalnonix.promoters.ui

/**
 * Password rules. Returns the problems with [pw] as messages for the user; empty if there are none.
 */
fun passwordProblems(pw: String, phone: String = "", name: String = ""): List<String> {
    val problems = mutableListOf<String>()
    if (pw.length < 8) problems.add("Needs at least 8 characters.")
    if (!pw.any { it.isLetter() } || !pw.any { it.isDigit() })
        problems.add("Needs at least one letter and one number.")
    // Distinct-character count: "aaaa1111" meets every rule above and is a terrible password.
    if (pw.isNotEmpty() && pw.toSet().size < 3)
        problems.add("Too repetitive — use more different characters.")
    val obvious = setOf("password", "password1", "12345678", "123456789", "1234567890", "qwerty123",
        "letmein1", "welcome1", "abcd1234", "iloveyou1", "sunshine1", "football1", "baseball1",
        "princess1", "trustno1", "gunshow1")
    // Case-insensitive, so "Password1" is caught.
    if (pw.lowercase() in obvious) problems.add("That password is too common.")
    // Compares only the password's digits against the last seven digits of the phone number.
    val phoneDigits = phone.filter { it.isDigit() }
    // Digits are pulled from anywhere in the password: with phone "(555) 123-4567", "12a34567x"
    // gives "1234567" and is flagged.
    if (phoneDigits.length >= 7 && pw.filter { it.isDigit() }.contains(phoneDigits.takeLast(7)))
        problems.add("Don't use your phone number in it.")
    // Only name parts of 4 or more letters count; an empty name checks nothing.
    val nameBits = name.lowercase().split(" ")
    if (nameBits.any { it.length >= 4 && pw.lowercase().contains(it) })
        problems.add("Don't use your name in it.")
    // Leading or trailing whitespace is easy to miss when typing the password again.
    if (pw != pw.trim()) problems.add("No spaces at the start or end.")
    return problems
}
