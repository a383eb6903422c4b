/*
 * Gives Gson the full generic type for String-to-Any maps.
 */
package pellevan.saykit.runtime

import com.google.gson.reflect.TypeToken

internal class StringMapTypeToken : TypeToken<Map<String, Any>>()
