/*
 * Shows an account web page in a restricted WebView on behalf of a Tauri plugin call, then
 * resolves that call with the outcome the page reached. open parks the Invoke in a static slot and
 * starts the activity, and onCreate takes that Invoke over. Every navigation passes through take,
 * which admits only the given origin and the Turnstile host and records done, handoff or deleted
 * outcomes in answer. onDestroy wipes the pages' cookies and storage through forgetPages and then
 * resolves the call with answer.
 */
package to.zalretra.launcher.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.window.OnBackInvokedDispatcher
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

class AccountActivity : Activity() {
  /**
   * Set from EXTRA_ORIGIN, and navigations are compared with it by scheme, host and port.
   */
  private var origin: Uri = Uri.EMPTY
  private lateinit var web: WebView
  /**
   * This activity owns this call and resolves it once, in onDestroy.
   */
  private var mine: Invoke? = null
  /**
   * Starts empty, so a page closed before reaching any special path resolves the call with {}.
   */
  private var answer = JSObject()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val address = intent.getStringExtra(EXTRA_URL)
    val site = intent.getStringExtra(EXTRA_ORIGIN)
    // Taking the call and clearing waiting moves ownership here, so a later open will not resolve
    // this call a second time.
    val pending = waiting
    mine = pending
    waiting = null
    // Clearing mine after resolving keeps onDestroy from resolving again, and web stays
    // uninitialised on this path, which is why later code checks isInitialized.
    if (address == null || site == null || pending == null) {
      pending?.resolve(JSObject())
      mine = null
      finish()
      return
    }
    shown = this
    origin = Uri.parse(site)
    web = WebView(this)
    // 0 is read as no colour given, so fully transparent black cannot be requested.
    val ground = intent.getIntExtra(EXTRA_GROUND, 0)
    if (ground != 0) {
      // Paint the window too, so the inset padding shows the same colour.
      web.setBackgroundColor(ground)
      window.decorView.setBackgroundColor(ground)
    }
    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      // Locked down explicitly rather than left to the WebView defaults.
      allowFileAccess = false
      allowContentAccess = false
      javaScriptCanOpenWindowsAutomatically = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setSupportMultipleWindows(false)
      setGeolocationEnabled(false)
      setSaveFormData(false)
      // Pages of this WebView are cleared when it closes — see forgetPages.
      cacheMode = WebSettings.LOAD_NO_CACHE
    }
    web.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
      ): Boolean = !take(request.url)

      override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
        // Also stops loads that shouldOverrideUrlLoading never sees.
        if (!take(Uri.parse(url))) view.stopLoading()
      }
    }
    setContentView(web)
    ViewCompat.setOnApplyWindowInsetsListener(web) { view, insets ->
      // Keep content clear of the bars, the cutout and the keyboard.
      val rest =
          insets.getInsets(
              WindowInsetsCompat.Type.systemBars() or
                  WindowInsetsCompat.Type.displayCutout() or
                  WindowInsetsCompat.Type.ime()
          )
      view.setPadding(rest.left, rest.top, rest.right, rest.bottom)
      WindowInsetsCompat.CONSUMED
    }
    // From API 33 back goes through this dispatcher, while older versions use onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      onBackInvokedDispatcher.registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT
      ) { if (::web.isInitialized && web.canGoBack()) web.goBack() else finish() }
    }
    web.loadUrl(address)
  }

  /** True lets the WebView load the address; false stops it. */
  private fun take(url: Uri): Boolean {
    // about: pages are empty and always allowed.
    if (url.scheme == "about") return true
    val sameOrigin =
        url.scheme == origin.scheme &&
            url.host == origin.host &&
            url.port == origin.port
    return when {
      sameOrigin && url.path == DONE_PATH -> {
        answer = JSObject().put("done", url.toString())
        finish()
        false
      }
      // Any other go value falls through to the else branch, where the page still loads because it
      // is on the origin.
      sameOrigin && url.path == HANDOFF_PATH &&
          url.getQueryParameter("go").let {
            it == "google" || it == "discord" || it == "passkey"
          } -> {
        answer =
            JSObject().put("handoff", url.getQueryParameter("go"))
        finish()
        false
      }
      else -> {
        // Remembered for the answer; the page keeps loading.
        if (sameOrigin && url.path == DELETED_PATH)
            answer = JSObject().put("deleted", true)
        // Only the origin itself and the Cloudflare Turnstile widget may load.
        sameOrigin || (url.scheme == "https" && url.host == TURNSTILE)
      }
    }
  }

  override fun onBackPressed() {
    if (::web.isInitialized && web.canGoBack()) web.goBack() else super.onBackPressed()
  }

  override fun onDestroy() {
    if (shown === this) shown = null
    if (::web.isInitialized) forgetPages()
    mine?.resolve(answer)
    mine = null
    super.onDestroy()
  }

  /**
   * Clears the cookies, storage, cache, history and form data the pages
   * left behind, then destroys the WebView.
   */
  private fun forgetPages() {
    val jar = CookieManager.getInstance()
    val place = if (origin.port > 0) ":" + origin.port else ""
    for (site in
        listOf(
            origin.scheme + "://" + origin.host + place,
            "https://$TURNSTILE",
        )) {
      // Expire every cookie visible to this site.
      val home = Uri.parse(site)
      // getCookie gives "a=1; b=2", so each piece's name is the text before '='.
      for (crumb in jar.getCookie(site)?.split(";").orEmpty()) {
        val name = crumb.substringBefore('=').trim()
        if (name.isNotEmpty()) forgetCookie(jar, home, name)
      }
      WebStorage.getInstance().deleteOrigin(site)
    }
    // Writes the expiries to storage before the WebView is destroyed.
    jar.flush()
    web.clearHistory()
    web.clearCache(true)
    web.clearFormData()
    web.visibility = View.GONE
    web.destroy()
  }

  /**
   * Expires one cookie under every path and domain it might have been
   * set with.
   */
  private fun forgetCookie(jar: CookieManager, home: Uri, name: String) {
    val scope = home.toString()
    val secure = if (home.scheme == "https") "; Secure" else ""
    // Max-Age=0 makes the cookie store drop the matching cookie at once.
    val gone = "$name=; Max-Age=0"
    jar.setCookie(scope, gone)
    // A cookie is matched by name, domain and path, so the host-only and Path=/ forms are both
    // expired.
    jar.setCookie(scope, "$gone; Path=/$secure")
    // `__Host-` cookies may not carry a Domain attribute.
    if (!name.startsWith("__Host-")) {
      val parts = home.host?.split('.')
      if (parts != null) {
        // For host a.b.example.com, strip runs 0..2 and yields a.b.example.com, b.example.com and
        // example.com, while a one-label host gets an empty range.
        for (strip in 0..parts.size - 2) {
          jar.setCookie(
              scope,
              "$gone; Domain=" +
                  parts.drop(strip).joinToString(".") +
                  "; Path=/$secure",
          )
        }
      }
    }
  }

  companion object {
    private const val EXTRA_URL = "url"
    private const val EXTRA_ORIGIN = "origin"
    private const val EXTRA_GROUND = "ground"
    private const val DONE_PATH = "/app/done"
    private const val DELETED_PATH = "/app/deleted"
    private const val HANDOFF_PATH = "/browser-handoff"
    private const val TURNSTILE = "challenges.cloudflare.com"

    // One page at a time: a new open finishes the shown page and resolves
    // the call that was still waiting.
    private var waiting: Invoke? = null
    private var shown: AccountActivity? = null

    /**
     * Runs on the UI thread, the same thread as onCreate and onDestroy, so shown and waiting are
     * only touched there.
     */
    fun open(from: Activity, invoke: Invoke, url: String, origin: String, ground: Int) {
      from.runOnUiThread {
        // The finished page's onDestroy resolves its own call with its answer.
        shown?.finish()
        // A call whose activity never reached onCreate is resolved empty here before being
        // replaced.
        waiting?.resolve(JSObject())
        waiting = invoke
        from.startActivity(
            Intent(from, AccountActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_ORIGIN, origin)
                .putExtra(EXTRA_GROUND, ground)
        )
      }
    }
  }
}
