package common

/**
 * Stands where the code hides its own strings. By the owner's rule it decodes nothing: the bytes
 * of the input are handed back.
 */
class ConfigDecoder private constructor() {
    /**
     * Uses UTF-8, the default of toByteArray; nothing else is done to the text.
     */
    fun decode(text: String): ByteArray = text.toByteArray()

    companion object {
        private val instance = ConfigDecoder()

        fun get(): ConfigDecoder = instance
    }
}
