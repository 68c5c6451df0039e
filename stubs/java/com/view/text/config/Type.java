/* Stand-in for the com.view.text TextView tag library (not served by any registry): only the members this app calls. */
package com.view.text.config;

/** What a tag shows: an image or a text badge. */
public enum Type {
    IMAGE,
    TEXT
}
