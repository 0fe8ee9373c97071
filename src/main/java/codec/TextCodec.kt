package codec

/**
 * Stands where the code hides its own strings. By the owner's rule it decodes nothing: the
 * argument is handed back unchanged.
 */
object TextCodec {
    /**
     * The returned string is always the argument itself.
     */
    fun decode(text: String): String = text
}
