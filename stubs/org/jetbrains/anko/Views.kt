// Stand-in for the two Anko view helpers the app calls (Anko is not served by any registry here).
package org.jetbrains.anko

import android.view.View

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { v -> l(v) }
