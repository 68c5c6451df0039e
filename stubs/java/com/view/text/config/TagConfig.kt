/* Stand-in for the com.view.text TextView tag library (not served by any registry): only the members this app calls. */
package com.view.text.config

/** A tag's settings. Kotlin, so that `TagConfig(type = Type.IMAGE)` compiles; the members are in BaseTagConfig. */
class TagConfig(type: Type) : BaseTagConfig(type)
