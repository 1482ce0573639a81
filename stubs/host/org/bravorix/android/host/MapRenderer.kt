// Stand-in for the Google Maps renderer, which the Maps SDK loads from Google Play services on a
// device and which Robolectric, the app's host, does not have. The renderer is not rebuilt: each map
// is a plain, empty view that keeps a camera position. Camera updates (a position, a point and zoom,
// or bounds fitted into the map's size less a padding) move that camera and tell the SDK's camera
// listeners, so the app's camera code runs through to its camera position state. Markers, lines and
// the other calls of the SDK get plain answers. install() hands the SDK this renderer through its own
// start-up hook (the creator that MapsInitializer and MapView ask for their delegates).
package org.bravorix.android.host

import android.content.Context
import android.view.View
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IMapViewDelegate
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.internal.zzcc
import com.google.android.gms.maps.internal.zzd
import com.google.android.gms.maps.internal.zzf
import com.google.android.gms.maps.internal.zzp
import com.google.android.gms.maps.internal.zzt
import com.google.android.gms.maps.internal.zzv
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.lang.reflect.Proxy
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

object MapRenderer {
    /** The maps shown since the last install(), oldest first. */
    val maps = mutableListOf<StandInMap>()

    /** A map: its view and its camera, which the SDK's GoogleMap reads and moves. */
    class StandInMap(context: Context) {
        val view = View(context)
        var camera = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
            private set
        private var moveStarted: zzv? = null
        private var moving: zzt? = null
        private var idle: zzp? = null

        val delegate: IGoogleMapDelegate = standIn(IGoogleMapDelegate::class.java, mapOf(
            "getCameraPosition" to { _ -> camera },
            "moveCamera" to { a -> move(a[0]) },
            "animateCamera" to { a -> move(a[0]) },
            "animateCameraWithCallback" to { a -> move(a[0]); (a[1] as zzd?)?.zzc() },
            "animateCameraWithDurationAndCallback" to { a -> move(a[0]); (a[2] as zzd?)?.zzc() },
            "setOnCameraMoveStartedListener" to { a -> moveStarted = a[0] as zzv? },
            "setOnCameraMoveListener" to { a -> moving = a[0] as zzt? },
            "setOnCameraIdleListener" to { a -> idle = a[0] as zzp? },
        ))

        /** Applies a camera update at once and tells the listeners as a finished move does. */
        @Suppress("UNCHECKED_CAST")
        private fun move(update: Any?) {
            camera = (ObjectWrapper.unwrap(update as IObjectWrapper) as (StandInMap) -> CameraPosition)(this)
            moveStarted?.zzb(REASON_DEVELOPER_ANIMATION)
            moving?.zzb()
            idle?.zzb()
        }

        /** The zoom that shows [bounds] within the view less [padding] pixels on each side (256 dp tiles). */
        fun zoomToFit(bounds: LatLngBounds, padding: Int): Float {
            val density = view.resources.displayMetrics.density
            fun mercator(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2))
            val width = (view.width - 2 * padding).coerceAtLeast(1) / density / 256
            val height = (view.height - 2 * padding).coerceAtLeast(1) / density / 256
            val lngShare = ((bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360) / 360
            val latShare = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * PI)
            return min(log2(width / lngShare), log2(height / latShare)).toFloat().coerceIn(MIN_ZOOM, MAX_ZOOM)
        }
    }

    private const val REASON_DEVELOPER_ANIMATION = 2
    private const val MIN_ZOOM = 2f
    private const val MAX_ZOOM = 21f

    private fun update(move: (StandInMap) -> CameraPosition): IObjectWrapper = ObjectWrapper.wrap(move)

    private val cameraUpdates = standIn(ICameraUpdateFactoryDelegate::class.java, mapOf(
        "newCameraPosition" to { a -> update { a[0] as CameraPosition } },
        "newLatLngZoom" to { a -> update { CameraPosition.fromLatLngZoom(a[0] as LatLng, a[1] as Float) } },
        "newLatLngBounds" to { a ->
            val bounds = a[0] as LatLngBounds
            update { map -> CameraPosition.fromLatLngZoom(bounds.center, map.zoomToFit(bounds, a[1] as Int)) }
        },
    ))

    private val creator = standIn(zzf::class.java, mapOf(
        "zze" to { _ -> cameraUpdates },
        "zzg" to { a ->
            val map = StandInMap(ObjectWrapper.unwrap(a[0] as IObjectWrapper) as Context).also { synchronized(maps) { maps.add(it) } }
            standIn(IMapViewDelegate::class.java, mapOf(
                "getView" to { _ -> ObjectWrapper.wrap(map.view) },
                "getMap" to { _ -> map.delegate },
                "getMapAsync" to { b -> (b[0] as zzat).zzb(map.delegate) },
            ))
        },
    ))

    /** Makes this the renderer of every map from now on, with no maps shown yet. */
    fun install(context: Context) {
        synchronized(maps) { maps.clear() }
        zzcc::class.java.declaredFields.single { it.type == zzf::class.java }
            .apply { isAccessible = true }.set(null, creator)
        MapsInitializer.initialize(context)
    }

    /** [type] answering the calls named in [calls], and every other call with a plain default. */
    private fun <T> standIn(type: Class<T>, calls: Map<String, (Array<Any?>) -> Any?> = emptyMap()): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            val a = args ?: emptyArray()
            calls[method.name]?.let { return@newProxyInstance it(a) }
            when (method.name) {
                "equals" -> proxy === a[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "${type.simpleName} stand-in"
                else -> when (val r = method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Float.TYPE -> 0f
                    java.lang.Long.TYPE -> 0L
                    java.lang.Double.TYPE -> 0.0
                    IObjectWrapper::class.java -> ObjectWrapper.wrap(Unit)
                    else -> if (r.isInterface) standIn(r) else null
                }
            }
        })
}
