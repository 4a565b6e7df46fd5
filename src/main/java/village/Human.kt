package village

/** Which of the two village humans takes part in a dog interaction. */
enum class Human {
    GRANDPA,
    GRANDMA
}
