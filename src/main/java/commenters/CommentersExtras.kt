package commenters

/** The intent extra that opens the commenters screen on the accounts banned by a moderator instead of the ones the user blocked. */
object CommentersExtras {
    const val extraKey = "commenters"
    const val extraValue = "banned"
}
