/*
 * Runs the home screen for centrally managed grave surveys: phone activation, permission refresh,
 * upload settings, a list of downloaded routes and a WebView route builder. The WebView's
 * JavaScript talks back through a bridge. Network work runs on two single-thread executors, and
 * results are posted back with runOnUiThread. Before a result touches any view, it is checked
 * against the screen currently shown (the web, home and status references). A reply meant for a
 * screen that has since been replaced is therefore dropped. Two flags, changed only on the UI
 * thread, stop bounds lookups and route refreshes from overlapping.
 */
package hu.zenmerio.felmeres.central

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import hu.zenmerio.felmeres.R
import hu.zenmerio.felmeres.data.SurveyDbHelper
import hu.zenmerio.felmeres.databinding.ActivityCentralSurveyBinding
import hu.zenmerio.felmeres.ui.SurveyActivity
import hu.zenmerio.felmeres.ui.applySystemBarPadding
import java.io.ByteArrayInputStream
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class CentralActivity : AppCompatActivity() {
    private lateinit var db: SurveyDbHelper
    private lateinit var store: CentralStore
    private lateinit var status: TextView
    /**
     * Runs permission leases, activation, route refreshes, deletions and bridge requests one at a
     * time, in the order they were submitted; onDestroy shuts it down without interrupting queued
     * work.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Kept separate so a slow pass over route bounds never delays user-triggered work on executor;
     * onDestroy stops it with shutdownNow.
     */
    private val boundsExecutor = Executors.newSingleThreadExecutor()
    /**
     * Non-null only while the route builder is shown; background callbacks test it to tell whether
     * the home screen is still visible.
     */
    private var web: WebView? = null
    /**
     * Binding of the home screen now on display; it is null while the builder is shown, and each
     * showHome call replaces it with a new instance.
     */
    private var home: ActivityCentralSurveyBinding? = null
    /**
     * Set before a bounds pass is submitted and cleared in that pass's finally block, so only one
     * pass runs at a time.
     */
    private var refreshingBounds = false
    /**
     * True while openRoute's background lease or re-download is running; it blocks a second open
     * and route deletion until the work finishes.
     */
    private var refreshingRoute = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = SurveyDbHelper(this)
        store = CentralStore(this, db)
        // A deep link with scheme temeto2felmeres and host activate pre-fills the activation field
        // with its token query parameter; any other intent data leaves the field empty.
        showHome(intent?.data?.takeIf { it.scheme == "temeto2felmeres" && it.host == "activate" }?.getQueryParameter("token"))
    }
    override fun onResume() {
        super.onResume()
        // Refreshes permissions silently only when the home screen is showing, the phone is
        // activated and a network exists; announce is false, so failures leave the status
        // untouched.
        home?.takeIf { web == null && CentralIdentity(this).activated() && online() }?.let { refreshPermissions(it, false) }
        refreshMissingRouteBounds()
    }
    /**
     * Counts any active network as online, without checking whether it actually reaches the
     * server.
     */
    private fun online() =
        getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
    private fun refreshPermissions(binding: ActivityCentralSurveyBinding, announce: Boolean) {
        if (announce) binding.status.text = "Jogosultságok frissítése…"
        executor.execute {
            val result = runCatching { CentralApi(this).lease() }
            runOnUiThread {
                // Drops the result if the activity is ending, the builder is open, or showHome has
                // built a new binding since the request started.
                if (isFinishing || isDestroyed || web != null || home != binding) return@runOnUiThread
                result.onSuccess {
                    // A silent refresh overwrites the status only while it still shows the plain
                    // activation message, so upload errors listed by showHome stay visible.
                    if (announce || binding.status.text == "A telefon aktiválva.")
                        // For example, a lease whose cemeteries array has three entries reports 3.
                        binding.status.text = "Érvényes adatbázisok: ${it.getJSONArray("cemeteries").length()}."
                    // Tried again after a successful lease, because the bounds lookup needs an
                    // activated phone with network access.
                    refreshMissingRouteBounds()
                }.onFailure { if (announce)
                    binding.status.text = it.message ?: "A jogosultságfrissítés nem sikerült."
                }
            }
        }
    }
    /**
     * Rebuilds the whole home screen from scratch, destroying any builder WebView first; the fresh
     * binding makes earlier callbacks that compare bindings discard their results.
     */
    private fun showHome(activation: String? = null) {
        web?.destroy(); web = null
        val binding = ActivityCentralSurveyBinding.inflate(layoutInflater)
        home = binding
        setContentView(binding.root)
        applySystemBarPadding(binding.root)
        val identity = CentralIdentity(this)
        val activated = identity.activated()
        // Repointed on every rebuild; runTask and openRoute write to whatever status view is
        // current when their result arrives.
        status = binding.status
        status.text = if (activated) "A telefon aktiválva." else "A felméréshez aktiválja ezt a telefont."
        binding.activation.visibility = if (activated) View.GONE else View.VISIBLE
        binding.routeActions.visibility = if (activated) View.VISIBLE else View.GONE
        binding.activationCode.setText(activation.orEmpty())
        binding.activatePhone.setOnClickListener {
            val code = binding.activationCode.text.toString().trim()
            // On success, showHome is posted before runTask posts the returned message, so the
            // message lands on the rebuilt, activated screen; if activate throws, the screen stays
            // and the error text is shown.
            runTask { CentralApi(this).activate(code).also { runOnUiThread { showHome() } }
                "A telefon aktiválva. A forgalmazó most rendelhet hozzá adatbázist." }
        }
        binding.refreshPermissions.setOnClickListener { refreshPermissions(binding, true) }
        binding.composeRoute.setOnClickListener { showRouteBuilder() }
        // Both settings default to true; every toggle is saved and the upload job is rescheduled
        // so the new network rule takes effect.
        val preferences = getSharedPreferences("central_settings", MODE_PRIVATE)
        binding.uploadImmediately.isChecked = preferences.getBoolean("immediate", true)
        binding.uploadImmediately.setOnCheckedChangeListener { _, checked ->
            preferences.edit().putBoolean("immediate", checked).apply()
            UploadJobs.schedule(this)
        }
        binding.wifiOnly.isChecked = preferences.getBoolean("wifi_only", true)
        binding.wifiOnly.setOnCheckedChangeListener { _, checked ->
            preferences.edit().putBoolean("wifi_only", checked).apply()
            UploadJobs.schedule(this)
        }
        binding.uploadPending.setOnClickListener {
            // requestUpload returns how many surveys it changed; a forced schedule is requested
            // only when that number is positive.
            val changed = store.requestUpload()
            if (changed > 0) UploadJobs.schedule(this, true)
            status.text = if (changed > 0) "$changed felmérés vár felhős feltöltésre a választott hálózaton." else "Nincs függő felmérés."
        }
        binding.checkUpdate.setOnClickListener { CentralUpdate.check(this, true) }
        showRoutes(binding)
        refreshMissingRouteBounds()
        // Reads up to five queued or sending surveys that carry an error, oldest start first, as
        // (error, id) pairs.
        val blocked = db.readableDatabase.rawQuery("SELECT error,id FROM central_surveys WHERE status IN ('queued','sending') AND error IS NOT NULL ORDER BY started_at LIMIT 5", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) }
        }
        // When such errors exist, they replace the status text, one error per line.
        if (blocked.isNotEmpty()) status.text = blocked.joinToString("\n") { it.first }
        // Adds one retry button per blocked survey, labelled with the first eight characters of
        // its id; zero changed rows means the survey has already left the queue.
        blocked.forEach { (_, id) -> addAction(binding.uploadErrors, "Hibás tétel újrapróbálása: ${id.take(8)}") { if (store.requestUpload(id) > 0) { UploadJobs.schedule(this, true); status.text = "A kijelölt felmérés újrapróbálásra vár." } else status.text = "A kijelölt felmérés már nincs a várólistán." } }
        UploadJobs.schedule(this)
    }
    /**
     * Redraws the saved route cards from store.routes(); every route object must carry id, name,
     * total, done, pending, uploaded, retired and downloaded_at.
     */
    private fun showRoutes(binding: ActivityCentralSurveyBinding) {
        val routes = store.routes()
        binding.savedRoutes.visibility = if (routes.isEmpty()) View.GONE else View.VISIBLE
        binding.routeCards.removeAllViews()
        routes.forEach { route ->
            val downloaded = DateFormat.getDateTimeInstance().format(Date(route.getLong("downloaded_at")))
            val id = route.getString("id"); val total = route.getInt("total")
            val done = route.getInt("done")
            val name = route.getString("name")
            val first = route.optString("first")
            val last = route.optString("last")
            val retired = route.getBoolean("retired")
            // The header shows the first–last grave codes only when both are known; otherwise it
            // shows a retired notice or a note that the range fills in once online.
            val bounds = if (first.isNotEmpty() && last.isNotEmpty()) "$first – $last" else if (retired) "Érvénytelenített bejárási út" else "Az intervallum internetkapcsolattal frissül"
            // The remaining count is clamped at zero; for example, total 10 and done 12 shows 0.
            val text = "$bounds\n$name\n$downloaded\nÖsszes: $total · kész: $done · hátra: ${(total - done).coerceAtLeast(0)}\nFüggő: ${route.getInt("pending")} · feltöltött: ${route.getInt("uploaded")}"
            val button = addAction(binding.routeCards, text) {
                if (retired) status.text =
                    "Ez az út a régi sírlistához tartozik. Töltsön le új bejárási utat."
                else openRoute(binding, id, name, total)
            }
            // Deletion is refused while a route refresh runs, so a route cannot be removed in the
            // middle of being reinstalled.
            fun offerDeletion() {
                if (refreshingRoute) return
                confirmRouteRemoval(binding, id, "$bounds\n$name\n$downloaded", retired)
            }
            button.setOnLongClickListener {
                offerDeletion()
                true
            }
            // Gives screen-reader users a labelled long-click action; it triggers the same
            // long-click handler and therefore the same deletion dialog.
            ViewCompat.replaceAccessibilityAction(
                button,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
                "Út törlése",
            ) { _, _ ->
                button.performLongClick()
            }
        }
    }
    /**
     * Fills in the first and last grave codes for routes that lack them by reading route pages
     * from the server.
     */
    private fun refreshMissingRouteBounds() {
        if (home == null || refreshingBounds || isFinishing || isDestroyed) return
        if (getSystemService(ConnectivityManager::class.java)?.activeNetwork == null ||
            !CentralIdentity(this).activated()
        ) {
            return
        }
        // Only routes that are not retired and are missing either code are processed.
        val unresolved =
            store.routes().filter { !it.getBoolean("retired") && (it.optString("first").isEmpty() || it.optString("last").isEmpty()) }
        if (unresolved.isEmpty()) return
        refreshingBounds = true
        boundsExecutor.execute {
            var changed = false
            try {
                val api = CentralApi(this)
                for (routeSummary in unresolved) {
                    val id = routeSummary.getString("id")
                    val total = routeSummary.getInt("total")
                    // Empty routes are skipped and stay unresolved, so the next call checks them
                    // again.
                    if (total == 0) continue
                    try {
                        // An offset of 0 returns the route from its first grave, so element 0
                        // should have sortIndex 1.
                        val firstPage = readRoutePage(api, id, 0).getJSONArray("graves")
                        val first = firstPage.getJSONObject(0)
                        // If the first page already holds the whole route, the last grave comes
                        // from it; otherwise a page at offset total-1 is requested, and its first
                        // grave is the last one. For example, total 250 reads at offset 249 and
                        // expects sortIndex 250.
                        val last = if (total == firstPage.length()) firstPage.getJSONObject(total - 1) else {
                            readRoutePage(
                                api,
                                id,
                                total - 1
                            ).getJSONArray("graves").getJSONObject(0)
                        }
                        // A mismatch throws IllegalStateException; the generic catch then ends the
                        // whole pass without saving bounds for this route.
                        check(
                            first.getInt("sortIndex") == 1 &&
                                last.getInt("sortIndex") == total
                        )
                        store.saveRouteBounds(
                            id, first.getString("graveCode"), last.getString("graveCode")
                        )
                        changed = true
                    } catch (gone: CentralApi.RequestError) {
                        if (gone.status == 410) {
                            store.markRouteRetired(id)
                            changed = true
                        } else
                            break
                    } catch (e: Exception) {
                        break
                    }
                }
            } finally {
                // Hiba esetén is visszaáll a jelző, és frissül a lista.
                runOnUiThread {
                    refreshingBounds = false
                    // The card list is redrawn only when something changed and a home screen is
                    // still showing.
                    if (changed && !isFinishing && !isDestroyed) home?.let(::showRoutes)
                }
            }
        }
    }
    /**
     * Opens a route in one of three ways: straight away when offline and current, after a lease
     * when online and current, or after a full re-download when the store flags it for refresh.
     */
    private fun openRoute(
        binding: ActivityCentralSurveyBinding,
        id: String,
        name: String,
        total: Int,
    ) {
        if (refreshingRoute) return
        // The lease outcome is ignored; the survey starts anyway, but only if the same home screen
        // is still showing.
        if (!store.routeNeedsRefresh(id)) {
            if (!online()) {
                startSurvey(id)
                return
            }
            // Online megnyitáskor előbb a jogosultsági lekérés fut le.
            refreshingRoute = true
            executor.execute {
                runCatching { CentralApi(this).lease() }
                runOnUiThread {
                    refreshingRoute = false
                    if (!isFinishing && !isDestroyed && web == null && home == binding) startSurvey(
                        id
                    )
                }
            }
            return
        }
        refreshingRoute = true
        status.text = "A korábban letöltött út síradatainak frissítése…"
        executor.execute {
            val result = runCatching {
                val api = CentralApi(this)
                // Starts with only route_id; readRoute adds cemetery_id and offline_until from the
                // pages before installRoute stores it under the existing name.
                val route = JSONObject().put("route_id", id)
                val graves = readRoute(api, route, total)
                api.lease()
                store.installRoute(route, graves, name)
            }
            runOnUiThread {
                refreshingRoute = false
                if (isFinishing || isDestroyed || web != null) return@runOnUiThread
                // If showHome has rebuilt the screen since the refresh began, status now points to
                // a new view and the outcome is discarded.
                if (status !== binding.status) return@runOnUiThread
                result.onSuccess {
                    status.text = "A bejárási út síradatai frissültek."
                    showRoutes(binding)
                    startSurvey(id)
                }.onFailure {
                    // A 410 response means the route was retired on the server; every other
                    // failure gets the generic retry message.
                    status.text = if (it is CentralApi.RequestError && it.status == 410)
                        "Ezt az utat a régi sírlistából állították össze. Töltsön le új bejárási utat."
                    else "A korábbi út frissítése nem sikerült. Ellenőrizze a kapcsolatot és a temetői jogosultságot, majd próbálja újra."
                }
            }
        }
    }
    /**
     * Selects the route, then checks permission against the first grave the database returns for
     * it; if there are no graves, nothing happens.
     */
    private fun startSurvey(id: String) {
        store.selectRoute(id)
        // A jogosultságot a kiválasztott út első sírja alapján ellenőrzi.
        val firstAvailable = db.getAllGraves().firstOrNull() ?: return
        val error = runCatching { store.requirePermission(firstAvailable.graveId) }.exceptionOrNull()
        // A failed permission check blocks the survey only when the route has no draft data, so
        // existing drafts can still be opened.
        if (error != null && !store.routeHasDraftData(id)) {
            status.text = error.message ?: "Nincs érvényes adatbázis-jogosultság."
            return
        }
        startActivity(Intent(this@CentralActivity, SurveyActivity::class.java))
    }
    /**
     * Confirms and removes a route; hasDrafts can be true only for retired routes, and it is
     * passed to removeRoute to say that drafts may be deleted as well.
     */
    private fun confirmRouteRemoval(
        binding: ActivityCentralSurveyBinding,
        id: String,
        description: String,
        retired: Boolean,
    ) {
        val hasDrafts = retired && store.routeHasDraftData(id)
        val warning = if (hasDrafts) {
            "Törli az érvénytelenített utat a lezáratlan fotóival és GPS-adataival együtt? A lezáratlan adatok nem állíthatók vissza."
        } else "Törli ezt a letöltött utat a telefonról?"
        AlertDialog.Builder(this).setTitle("Bejárási út törlése")
            .setMessage("$description\n\n$warning").setNegativeButton("Mégsem", null)
            .setPositiveButton(if (hasDrafts) "Út és lezáratlan adatok törlése" else "Út törlése") { _, _ ->
                executor.execute {
                    val result = runCatching { store.removeRoute(id, hasDrafts) }
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        result.onSuccess {
                            // The card list is redrawn only when the same home screen is still
                            // showing; the confirmation toast appears either way.
                            if (status === binding.status && web == null) showRoutes(binding)
                            Toast.makeText(
                                this,
                                "A bejárási út törölve.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }.onFailure {
                            AlertDialog.Builder(this)
                                .setTitle("Bejárási út törlése")
                                .setMessage(it.message ?: "A bejárási út törlése sikertelen.")
                                .setPositiveButton("Rendben", null).show()
                        }
                    }
                }
            }.show()
    }
    /**
     * Inflates without attaching, so the button's own layout parameters are used before it is
     * added; the button is returned so callers can add more listeners.
     */
    private fun addAction(container: LinearLayout, label: String, onClick: () -> Unit): Button {
        val button =
            layoutInflater.inflate(R.layout.item_central_survey_action, container, false) as Button
        button.text = label; button.setOnClickListener { onClick() }; container.addView(button)
        return button
    }
    /**
     * Shows either the block's returned text or the message of its exception; the update is
     * skipped if the activity is finishing.
     */
    private fun runTask(block: () -> String) {
        status.text = "Feldolgozás…"
        executor.execute {
            val result = runCatching(block).getOrElse { it.message ?: "A művelet nem sikerült." }
            runOnUiThread { if (!isFinishing) status.text = result }
        }
    }
    /**
     * Clearing home makes pending home-screen callbacks discard their results, while status keeps
     * pointing at the detached home view.
     */
    private fun showRouteBuilder() {
        home = null
        web = WebView(this); setContentView(web); applySystemBarPadding(web!!)
        // JavaScript is enabled for the page, but file access, content access and DOM storage are
        // turned off.
        web!!.settings.apply { javaScriptEnabled = true; allowFileAccess = false; allowContentAccess = false; domStorageEnabled = false }
        web!!.addJavascriptInterface(Bridge(web!!), "TemetoSurvey")
        web!!.webViewClient = object : WebViewClient() {
            // Only the three bundled assets are served from the APK; every other URL gets an empty
            // 403, so the page can load nothing else.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                when (request.url.toString()) {
                    "$ROUTE_ASSETS/survey-route.html" -> WebResourceResponse(
                        "text/html",
                        "UTF-8",
                        assets.open("survey-route.html")
                    )

                    "$ROUTE_ASSETS/style.css" -> WebResourceResponse(
                        "text/css",
                        "UTF-8",
                        assets.open("style.css")
                    )

                    "$ROUTE_ASSETS/utvonal.js" -> WebResourceResponse(
                        "application/javascript",
                        "UTF-8",
                        assets.open("utvonal.js")
                    )

                    else -> WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        403,
                        "Forbidden",
                        emptyMap(),
                        ByteArrayInputStream(ByteArray(0))
                    )
                }
            // Returning true cancels every navigation, keeping the WebView on the builder page.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ) = true
        }
        web!!.loadUrl("$ROUTE_ASSETS/survey-route.html")
    }
    /**
     * after is the number of graves already received; database defaults to the one stored for the
     * route, and a reply naming a different route is rejected.
     */
    private fun readRoutePage(
        api: CentralApi,
        id: String,
        after: Int,
        database: String? = store.routeDatabase(id),
    ): JSONObject {
        val page = api.call(
            "route-page",
            JSONObject().put("route_id", id).put("after", after).put("database_id", database)
        )
        check(page.getString("route_id") == id) { "A szerver másik bejárási utat küldött." }
        return page
    }
    private fun readRoute(api: CentralApi, route: JSONObject, count: Int): JSONArray {
        // Accepts 1 to 100,000 graves; a route count of 0 fails here before any request is made.
        require(count in 1..100_000) { "A bejárási út üres vagy túl nagy." }
        val id = route.getString("route_id")
        val graves = JSONArray()
        val seen = HashSet<String>()
        while (graves.length() < count) {
            // Uses the route's cemetery_id once it is known, otherwise the database stored for the
            // route.
            val database = route.optString("cemetery_id").takeIf { it.isNotEmpty() } ?: store.routeDatabase(id)
            val page = readRoutePage(api, id, graves.length(), database)
            val items = page.getJSONArray("graves")
            val cemetery = page.getString("cemetery_id")
            // Each page must come from the same cemetery and hold between one grave and the number
            // still missing; for example, with count 5 and 3 already received, the page may hold 1
            // or 2.
            check(
                route.optString("cemetery_id", cemetery) == cemetery &&
                    items.length() in 1..(count - graves.length())
            ) { "A teljes bejárási út nem érkezett meg. Újrapróbálható." }
            route.put("cemetery_id", cemetery).put("offline_until", page.getString("offline_until"))
            for (i in 0 until items.length()) {
                val grave = items.getJSONObject(i)
                // Grave sortIndex values must continue without gaps from 1, and graveIds must not
                // repeat; after 3 graves, the next must have sortIndex 4.
                check(grave.getInt("sortIndex") == graves.length() + 1 && seen.add(grave.getString("graveId"))) {
                    "Hibás sorrend érkezett a szervertől. Töltse le újra a bejárási utat."
                }
                graves.put(grave)
            }
        }
        return graves
    }
    /**
     * JavaScript calls request with a reply id, an action and JSON text; the answer comes back
     * through window.surveyReply with that id.
     */
    private inner class Bridge(private val view: WebView) {
        @JavascriptInterface
        fun request(id: String, action: String, text: String) {
            // Requests with a malformed id, text over 600,000 characters or an unknown action are
            // dropped silently, and no reply is sent.
            if (!Regex("[a-f0-9-]{36}").matches(id) || text.length > 600_000 || action !in setOf(
                    "lease",
                    "lookup",
                    "preview",
                    "download",
                )
            ) return
            executor.execute {
                val body = runCatching {
                    val api = CentralApi(this@CentralActivity)
                    val payload = JSONObject(text)
                    when (action) {
                        "lease" -> api.lease(); "preview" -> {
                            // Preview and download both exclude the cemetery's pending graves from
                            // the server's selection.
                            payload.put(
                                "exclude_ids",
                                store.pendingGraves(
                                    payload.getString(
                                        "cemetery_id"
                                    )
                                )
                            ); api.call(action, payload)
                        }

                        "download" -> {
                            payload.put(
                                "exclude_ids",
                                store.pendingGraves(
                                    payload.getString(
                                        "cemetery_id"
                                    )
                                )
                            )
                            val route = api.call("route", payload)
                            route.put("cemetery_id", payload.getString("cemetery_id"))
                            val graves = readRoute(api, route, route.getInt("count"))
                            // The cemetery record is found in a new lease; if the cemetery is
                            // missing, first throws and the page receives an error reply.
                            val selected = api.lease().getJSONArray("cemeteries").let { list ->
                                (0 until list.length()).map { list.getJSONObject(it) }
                            }.first { it.getString("id") == payload.getString("cemetery_id") }
                            val testDatabase =
                                selected.optString("database_kind") == "test"
                            route.put("database_kind", if (testDatabase) "test" else "live")
                            store.installRoute(
                                route,
                                graves,
                                "${selected.getString("town")} – ${selected.getString("name")} (${if (testDatabase) "TESZT" else "ÉLES"})"
                            )
                            route
                        }

                        "lookup" -> api.call(action, payload).getJSONArray("items")

                        else -> error("Ismeretlen művelet.")
                    }
                }.getOrElse { JSONObject().put("error", it.message ?: "A művelet nem sikerült.") }
                runOnUiThread {
                    // Replies only while this same WebView is shown; id and body are both quoted
                    // as JavaScript string literals, so the page receives the JSON as text.
                    if (web === view && !isDestroyed) view.evaluateJavascript(
                        "window.surveyReply(${JSONObject.quote(id)},${JSONObject.quote(body.toString())})",
                        null
                    )
                }
            }
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = if (web != null) showHome() else super.onBackPressed()
    override fun onDestroy() {
        // shutdown lets queued executor work finish, while shutdownNow interrupts the bounds pass;
        // their callbacks check isDestroyed before touching views.
        web?.destroy(); executor.shutdown(); boundsExecutor.shutdownNow(); super.onDestroy()
    }
    private companion object {
        /**
         * Every request under this host is answered by shouldInterceptRequest, either from the
         * bundled assets or with a 403.
         */
        const val ROUTE_ASSETS = "https://appassets.androidplatform.net/assets"
    }
}
