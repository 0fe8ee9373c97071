/*
 * Tags data as success, loading, or error carrying a message and optional data.
 */
package app.ui

sealed class Resource<T>(val data: T? = null, val message: String? = null) {
    class Success<T>(data: T) : Resource<T>(data)
    class Error<T>(data: T?, message: String) : Resource<T>(data, message)
    class Loading<T>(data: T? = null) : Resource<T>(data)

}
