/*
 * Collects name=value; strings in insertion order, and a null value is written as the text null.
 */
package utils

class CookieBuilder {

    private val cookies = ArrayList<String>()

    fun add(name: String, value: String?) {
        cookies.add("$name=$value;")
    }

    fun build(): ArrayList<String> = cookies
}
