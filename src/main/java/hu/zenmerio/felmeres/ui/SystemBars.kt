/*
 * Shared view helpers of the screens: padding that keeps content clear of the system bars, and the
 * line that names the database a central grave belongs to.
 */
package hu.zenmerio.felmeres.ui

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject

fun applySystemBarPadding(view: View) {
    val left = view.paddingLeft; val top = view.paddingTop
    val right = view.paddingRight; val bottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
        insets
    }
}

/** Legacy graves (no route) hide the line; the route's name already ends in "(TESZT)" or "(ÉLES)". */
fun showSurveyDatabase(view: TextView, route: JSONObject?) {
    view.visibility = if (route == null) View.GONE else View.VISIBLE
    if (route == null) return
    view.text = "Adatbázis: ${route.optString("route_name")}"
}
