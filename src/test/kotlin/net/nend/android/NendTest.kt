/*
 * Tests ad SDK classes under Robolectric: CachedAd and its video and media subclasses through a
 * Parcel with readiness and expiry, AdRequest's checks and URL, the JavaScript bridges' WebEvent
 * queue, ImageAdView loading and clicking, AdLayout dismissal and orientation, and AdWebView
 * decoding. Native graphics mode lets the image test write and read a real PNG. Parcels are filled
 * by hand in the field order the readers expect.
 */
package net.nend.android

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.RelativeLayout
import net.nend.android.core.AdData
import net.nend.android.i.e.adview.AdLayout
import net.nend.android.i.e.adview.AdWebView
import net.nend.android.i.e.adview.ImageAdView
import net.nend.android.i.e.jsbridge.AdControlBridge
import net.nend.android.i.e.jsbridge.VideoBridge
import net.nend.android.i.e.jsbridge.WebEvent
import net.nend.android.model.CachedAd
import net.nend.android.model.ad.CachedMediaAd
import net.nend.android.model.ad.CachedVideoAd
import net.nend.android.request.AdRequest
import net.nend.android.types.ClickType
import net.nend.android.types.LoadStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NendTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    // The base fields of a CachedAd, in its parcel order.
    private fun baseParcel(imagePath: String?, cachedAt: Long): Parcel = Parcel.obtain().apply {
        // Fields go in the order the CachedAd reader takes them: id, title, width, url, height,
        // image path, one string left null here, then the time it was cached.
        writeString("ad1"); writeString("title"); writeInt(320); writeString("https://ad.example"); writeInt(50)
        writeString(imagePath); writeString(null); writeLong(cachedAt)
    }

    /**
     * Writes into a new parcel and rewinds it, since reading starts at the current position, which
     * after writing is the end.
     */
    private fun <T> roundTrip(ad: CachedAd, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        ad.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return read(parcel)
    }

    @Test
    fun cachedAdsParcelAndReadiness() {
        val now = System.currentTimeMillis()
        val base = baseParcel(null, now).also { it.setDataPosition(0) }
        val ad = CachedAd.CREATOR.createFromParcel(base)
        val copy = roundTrip(ad) { CachedAd.CREATOR.createFromParcel(it) }
        assertEquals(listOf("ad1", "title", 320, "https://ad.example", 50), listOf(copy.adId, copy.title, copy.width, copy.url, copy.height))
        // With no image path a copy is ready, and so is a CachedAd made with no arguments.
        assertTrue(copy.isReady)
        assertTrue(CachedAd().isReady)

        // An image path that names no file makes the ad not ready.
        val missing = CachedAd.CREATOR.createFromParcel(baseParcel("/no/such/file.png", now).also { it.setDataPosition(0) })
        assertFalse(missing.isReady)
        val threeDays = 3 * 24 * 3600 * 1000L
        // Three days is 259,200,000 ms; an ad cached that long ago, plus the few ms the test runs,
        // is expired, while one cached a minute later is not.
        assertTrue(CachedAd.CREATOR.createFromParcel(baseParcel(null, now - threeDays).also { it.setDataPosition(0) }).isExpired)
        assertFalse(CachedAd.CREATOR.createFromParcel(baseParcel(null, now - threeDays + 60000).also { it.setDataPosition(0) }).isExpired)

        // Video fields follow the base fields in the parcel, then the parcel is rewound for
        // reading.
        val videoParcel = baseParcel(null, now).apply {
            writeInt(640); writeString("v.mp4"); writeString("t.png"); writeString("click"); writeString("track")
            writeFloat(1.5f); writeInt(800); writeString("h264"); setDataPosition(0)
        }
        val video = roundTrip(CachedVideoAd.CREATOR.createFromParcel(videoParcel)) { CachedVideoAd.CREATOR.createFromParcel(it) }
        assertEquals(listOf<Any?>(640, "v.mp4", "t.png", "click", "track", 1.5f, 800, "h264", "ad1"),
            listOf(video.videoWidth, video.videoUrl, video.thumbnailUrl, video.clickUrl, video.trackingUrl, video.aspectRatio, video.bitrate, video.codec, video.adId))

        val mediaParcel = baseParcel(null, now).apply {
            writeStringArray(arrayOf("a.png", "b.png")); writeInt(2); writeString("t2"); writeString("desc"); setDataPosition(0)
        }
        // Anonymous subclasses are made through CachedMediaAd's parcel constructor, both for the
        // first read and for the copy.
        val media = roundTrip(object : CachedMediaAd(mediaParcel) {}) { object : CachedMediaAd(it) {} }
        assertEquals(listOf("a.png", "b.png"), media.mediaUrls.toList())
        assertEquals(listOf<Any?>(2, "t2", "desc", "title"), listOf(media.mediaType, media.title2, media.description, media.title))
    }

    // The ads' clock is Robolectric's here, so the test can move it on.
    @Test
    @Config(instrumentedPackages = ["net.nend.android.model"])
    fun newCachedAdExpiresAfterThreeDays() {
        // Created and copied before the instrumented clock moves.
        val fresh = CachedAd()
        val copy = roundTrip(fresh) { CachedAd.CREATOR.createFromParcel(it) }
        assertTrue(fresh.isReady)
        // Moving Robolectric's clock three days on expires the ad, and the copy, holding the same
        // cached time, is no longer ready, so expiry also ends readiness.
        ShadowSystemClock.advanceBy(Duration.ofDays(3))
        assertTrue(fresh.isExpired)
        assertFalse(copy.isReady)
    }

    /**
     * A minimal AdRequest: it supplies the default authority and path, and builds its URL from the
     * scheme, authority and path the base class resolves.
     */
    private class TestRequest(context: Context?, spotId: Int, apiKey: String?) : AdRequest(context, spotId, apiKey) {
        override fun defaultAuthority() = "ad.example"
        override fun defaultPath() = "na.php"
        override fun buildUrl(uid: String) = "$scheme://$authority/$path?spot=$spotId&key=$apiKey&uid=$uid"
    }

    @Test
    fun adRequestChecksArgumentsAndBuildsItsUrl() {
        // The constructor rejects a null context, spot id 0 and an empty api key, each with an
        // IllegalArgumentException naming the bad value.
        assertEquals("Context is null.", assertThrows(IllegalArgumentException::class.java) { TestRequest(null, 1, "k") }.message)
        assertTrue(assertThrows(IllegalArgumentException::class.java) { TestRequest(context, 0, "k") }.message!!.contains("spot id : 0"))
        assertTrue(assertThrows(IllegalArgumentException::class.java) { TestRequest(context, 3, "") }.message!!.contains("api key : "))
        assertEquals("https://ad.example/na.php?spot=3&key=k&uid=u1", TestRequest(context, 3, "k").buildUrlForUid("u1"))
        // An ad_authority string in the nend_settings preferences replaces the default authority
        // for requests made afterwards.
        context.getSharedPreferences("nend_settings", Context.MODE_PRIVATE).edit().putString("ad_authority", "test.example").apply()
        assertEquals("https://test.example/na.php?spot=3&key=k&uid=u1", TestRequest(context, 3, "k").buildUrlForUid("u1"))
        assertThrows(IllegalArgumentException::class.java) { TestRequest(context, 3, "k").buildUrlForUid("") }
    }

    @Test
    fun bridgesQueueTheirEvents() {
        val queue = LinkedBlockingQueue<WebEvent>()
        // Each bridge call puts one WebEvent on the shared queue, in call order, tagged with the
        // bridge's ad id.
        val control = AdControlBridge(queue, "ad1")
        control.onClickAd()
        control.onClickInformation()
        control.onClickClose()
        control.viewSource("https://src.example")
        VideoBridge(queue, "ad2").setVideoRect("{\"x\":1}")
        val events = queue.toList()
        assertEquals(listOf(WebEvent.EventType.CLICK_AD, WebEvent.EventType.INFORMATION, WebEvent.EventType.CLOSE, WebEvent.EventType.VIEW_SOURCE, WebEvent.EventType.VIDEO_RECT), events.map { it.type })
        assertEquals("ad1", events[0].adId)
        assertTrue(events[1] === WebEvent.INFORMATION)
        assertEquals("https://src.example", events[3].value)
        assertEquals("{\"x\":1}", events[4].value)
    }

    private inner class Listener(private val accept: Boolean) : ImageAdView.ImageAdListener {
        var displayed = false
        var clicked = false
        var checked = ""
        override fun onError() {}
        override fun onLoaded() { clicked = true }
        /**
         * Records the unscaled size and answers with accept, so a test can refuse or take the
         * image.
         */
        override fun checkSize(widthWithoutScale: Int, heightWithoutScale: Int): Boolean {
            checked = "${widthWithoutScale}x$heightWithoutScale"
            return accept
        }
        override fun onDisplayed() { displayed = true }
    }

    /**
     * Writes an 8x6 PNG to a temporary file and loads it by file URI; ImageLoader fetches on its
     * own thread and posts back to the main looper, so the loop idles that looper every 10 ms, up
     * to 200 times, until checkSize has run.
     */
    private fun loadImage(accept: Boolean): Pair<ImageAdView, Listener> {
        val file = File.createTempFile("image-ad", ".png")
        file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = ImageAdView(context)
        val listener = Listener(accept)
        view.load(AdData(file.toURI().toString(), "https://click.example", false), listener)
        for (i in 0 until 200) {
            if (listener.checked.isNotEmpty()) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return view to listener
    }

    @Test
    fun imageAdLoadsShowsAndClicks() {
        val (refused, refusedListener) = loadImage(false)
        // The size reported is the bitmap's own 8x6; when refused the ad is neither shown nor
        // clickable.
        assertEquals("8x6", refusedListener.checked)
        assertFalse(refusedListener.displayed)
        assertFalse(refused.canClick())

        val (view, listener) = loadImage(true)
        assertTrue(listener.displayed)
        assertEquals(0, view.displayedChild)
        assertTrue(view.canClick())
        // Clicking the shown image opens the click URL with ACTION_VIEW through AdLauncher.
        view.getChildAt(0).performClick()
        assertTrue(listener.clicked)
        val launched = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, launched.action)
        assertEquals("https://click.example", launched.dataString)
    }

    @Test
    fun adLayoutDismissesReportsAndTurns() {
        val layout = object : AdLayout(context) {}
        // The first child holds the portrait view at index 0 and the landscape view at index 1.
        val views = layout.getChildAt(0) as RelativeLayout
        // a new layout shows only the view for the current orientation
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(views.getChildAt(0).visibility, views.getChildAt(1).visibility))
        // The layout built next sees a landscape configuration and shows the other view.
        RuntimeEnvironment.setQualifiers("+land")
        val landscape = (object : AdLayout(context) {}).getChildAt(0) as RelativeLayout
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(landscape.getChildAt(0).visibility, landscape.getChildAt(1).visibility))

        var dismissed = 0
        val statuses = ArrayList<ClickType>()
        layout.setDismissDelegate { dismissed++ }
        layout.setOnClickListener(AdLayout.ClickListener { statuses.add(it) })
        // Losing window focus dismisses once and reports CLOSE; a second loss does not dismiss
        // again, while a click on the layout's second child does.
        layout.onWindowFocusChanged(false)
        assertEquals(1, dismissed)
        assertEquals(listOf(ClickType.CLOSE), statuses)
        layout.onWindowFocusChanged(false)
        assertEquals(1, dismissed)
        layout.getChildAt(1).performClick()
        assertEquals(2, dismissed)
        assertEquals(LoadStatus.AD_LOAD_INCOMPLETE, layout.status)

        layout.setOrientation(Configuration.ORIENTATION_PORTRAIT)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(views.getChildAt(0).visibility, views.getChildAt(1).visibility))
        layout.setOrientation(Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(views.getChildAt(0).visibility, views.getChildAt(1).visibility))
    }

    @Test
    fun adWebViewDecodesUtf8() {
        val view = object : AdWebView(context) {}
        // decode turns UTF-8 bytes back into the same text, non-ASCII characters included, and
        // decodeUtf8 passes null through.
        assertEquals("広告 ad", view.decode("広告 ad".toByteArray(Charsets.UTF_8)))
        assertNull(view.decodeUtf8(null))
    }
}
