/* Stand-in for the com.view.text TextView tag library (not served by any registry): only the members this app calls. */
package com.view.text

import android.widget.TextView
import com.view.text.config.TagConfig

/** Puts the tag (an image or a text badge, see TagConfig) before the text the view shows now. */
fun TextView.addTag(config: TagConfig) {
    TagSpan.addTo(this, config)
}
