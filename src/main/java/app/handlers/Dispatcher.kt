/*
 * Groups many small behaviours behind one class: an integer kind picks the behaviour and the
 * mutable target holds the object it works on, set by whichever constructor built the instance.
 * get, accept and onMethodCall branch on kind, while the other methods cast target to the one type
 * they need, so each method only works on an instance built with a matching target. Some
 * constructors also register channel handlers as a side effect of construction. The companion
 * keeps shared singletons, the notification preference keys, recursive JSON-to-collection
 * converters and small parsing helpers.
 */
package app.handlers

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.text.TextUtils
import android.text.method.KeyListener
import android.text.method.NumberKeyListener
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import callbacks.Delegate

import calls.ChannelHolder
import calls.MethodResult

import channel.Channel

import clients.ParcelPayload

import com.google.android.gms.common.api.internal.i_2
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.local.d0_2

import dagger.internal.Factory

import datastate.CacheState
import datastate.ClosedState
import datastate.EmptyState
import datastate.FailedState
import datastate.VersionedState

import engine.EngineMessenger

import errors.UnmatchedStateException

import flow.StateCell

import functions.FunctionRegistry

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

import javax.inject.Provider

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import loader.LoaderRegistry

import measurement.FeatureFlags
import measurement.MeasurementHost
import measurement.SessionComponent
import measurement.Status
import measurement.StatusCodes

import menus.MenuEntry
import menus.MenuModel
import menus.ShownMenu
import menus.SubmenuPopup

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import payload.RequestPayload

import platform.CallHandler
import platform.JsonCodec
import platform.Messenger
import platform.StandardCodec

import relay.RelayHandler

import runtime.Component

import screen.HostState

import service.ClientConfig
import service.ParcelWriter
import service.ResultCallback
import service.ServiceClient

import streams.GuardedCollector
import streams.NullMarker

import tasks.DeferredAction

import telemetry.TelemetryClient

import textwrap.InputWatcher
import textwrap.WrappingKeyListener

import ui.EditField
import ui.MenuHoverListener

import util.Support

import widget.EditorHelper

/**
 * target is a var because getPrefs replaces a null target with the preferences it opens, and some
 * constructors assign it after delegating with null.
 */
class Dispatcher(
    var target:Any?,
    val kind: Int,
) : Provider<Any?>, RemoteCall<Any?, Any?>, MenuHoverListener, Flow<Any?>, CallHandler, Factory<Any?> {
    /**
     * Kind 2 returns target unchanged, kind 6 treats target as a Provider of a Context and returns
     * its package name, and every other kind builds a new FunctionRegistry on each call.
     */
    override fun get(): Any? {
        return when(kind) {
            2 -> target
            // packageName comes from the platform without a nullability guarantee, so a null here
            // is turned into an explicit NullPointerException instead of being returned.
            6 -> ((this.target as Provider<*>).get() as Context).packageName
                ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
            else -> FunctionRegistry()
        }
    }

    /**
     * Only callbacks posted with this menu as their token are removed, which matches the token
     * scheduleDismiss passes to postAtTime; pending actions for other menus stay queued.
     */
    override fun cancelPending(menu: MenuModel, item: MenuItem) {
        val popup = this.target as SubmenuPopup
        val handler = popup.hoverHandler
        handler.removeCallbacksAndMessages(menu)
    }

    override fun accept(
        api: Any,
        completion: Any,
    ) {
        // Kind 9 sends a one-way transaction, so there is no reply parcel, and the task
        // completes with null right after sending without waiting for the remote side.
        if (this.kind == 9) {
            val tcs = completion as TaskCompletionSource<Any?>
            val telemetryClient = api as TelemetryClient
            val client = telemetryClient.getService()
            val payload = this.target as ParcelPayload
            // The parcel holds the interface token, then an int 1 (the usual marker for a non-null
            // parcelable), then the payload itself.
            val parcel = Parcel.obtain()
            parcel.writeInterfaceToken(client.descriptor)
            parcel.writeInt(1)
            payload.writeToParcel(parcel, 0)
            try {
                client.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
            } finally {
                // The parcel is recycled even when transact throws; in that case the exception
                // propagates and setResult below is never reached, so the task stays incomplete.
                parcel.recycle()
            }
            tcs.setResult(null)
        } else {
            // Every kind other than 9 takes this branch and expects target to be a RequestPayload.
            val value = this.target as RequestPayload
            val serviceClient = api as ServiceClient
            val tcs = completion as TaskCompletionSource<*>
            // The task source is handed to a callback binder that is written into the parcel, so
            // this branch leaves completing the task to that callback rather than completing it
            // here.
            val listener = ResultCallback(0, tcs)
            val client = serviceClient.getService()
            val parcel = Parcel.obtain()
            parcel.writeInterfaceToken(client.descriptor)
            parcel.writeStrongBinder(listener)
            ParcelWriter.writeParcelable(parcel, value)
            // The request goes out with transaction code 2, while the one-way branch uses code 1.
            client.callRemote(parcel, 2)
        }
    }

    // Runs the stored block with a guarded collector and always releases it afterwards.
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The wrapper is given the caller's coroutine context, and the finally block below
        // releases it even when the block throws or is cancelled.
        val safeCollector = GuardedCollector(collector, coroutineContext)
        try {
            (this.target as suspend (FlowCollector<Any?>) -> Unit)(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    override fun onMethodCall(
        call: d0_2,
        result: MethodResult,
    ) {
        // Kind 24 answers the Scribe methods; every other kind answers the SpellCheck method.
        if (this.kind != 24) {
            val spellCheckerService = this.target as ChannelHolder
            // With no handler attached the call returns without invoking any method on result, so
            // the caller gets no reply at all.
            if (spellCheckerService.handler as io.flutter.plugin.editing.g? == null) {
                return
            }
            val method = call.b as String
            val arguments = call.c_2

            if (method == "SpellCheck.initiateSpellCheck") {
                try {
                    // The arguments must be a list of [locale, text]; only IllegalStateException
                    // from the handler is turned into an error reply, so other exceptions
                    // propagate out of this method.
                    val argsList = arguments as ArrayList<*>
                    val locale = argsList.get(0) as String?
                    val text = argsList.get(1) as String?
                    (spellCheckerService.handler as io.flutter.plugin.editing.g).a(locale, text, result)
                } catch (e: IllegalStateException) {
                    result.error("error", e.message, null)
                }

            } else result.notImplemented()
        } else {
            val scribeService = this.target as ChannelHolder
            if (scribeService.handler as d0_2? == null) {
                return
            }
            val method = call.b as String

            when (method) {
                "Scribe.isFeatureAvailable" -> try {
                    val scribePlugin = scribeService.handler as d0_2
                    // Below API 34 this method replies success(false) rather than an error, unlike
                    // Scribe.isStylusHandwritingAvailable below, which replies with an error on
                    // older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val available = (scribePlugin.b as InputMethodManager).isStylusHandwritingAvailable
                        result.success(available)
                    } else {
                        result.success(false)
                    }
                } catch (e: IllegalStateException) {
                    result.error("error", e.message, null)
                }
                "Scribe.startStylusHandwriting" -> {
                    // startStylusHandwriting exists on InputMethodManager only from API 33, so
                    // older versions get an error reply instead of the call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        result.error("error", "Requires API level 33 or higher.", null)
                    } else {
                        try {
                            val scribePlugin = scribeService.handler as d0_2
                            (scribePlugin.b as InputMethodManager).startStylusHandwriting(scribePlugin.c_2 as View)
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }

                    }
                }

                "Scribe.isStylusHandwritingAvailable" -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        result.error("error", "Requires API level 34 or higher.", null)
                    } else {
                        try {
                            result.success(((scribeService.handler as d0_2).b as InputMethodManager).isStylusHandwritingAvailable)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    // Posts the hover action for the menu shown after the hovered one, 200 ms from now.
    override fun scheduleDismiss(menu: MenuModel, item: MenuEntry) {
        val popup = this.target as SubmenuPopup
        val handler = popup.hoverHandler
        // Clearing with a null token removes every pending callback and message on this handler,
        // so at most one action posted from here is pending at a time.
        handler.removeCallbacksAndMessages(null)
        val children = popup.shownMenus
        // A linear identity search over the shown menus; index stays -1 when the hovered menu is
        // not among them.
        var index = -1
        val n = children.size
        var j = 0
        while (true) {
            if (j >= n) {
                break
            }
            val shownMenu = children[j]
            if (menu === shownMenu.menu) {
                index = j
                break
            }
            j++
        }

        // When the menu is not shown nothing is posted, but earlier pending actions have already
        // been cleared above.
        if (index == -1) {
            return
        }

        // nextMenu is null when the hovered menu is the last one shown, for example index 2 of
        // three entries.
        val nextMenu: ShownMenu? =
            if (index + 1 < children.size) children.get(index + 1) else null
        // The hovered menu is the token, so cancelPending for that menu can remove this action;
        // with uptime 10_000 ms the action runs at 10_200 ms.
        handler.postAtTime(
            DeferredAction(this, nextMenu, item, menu, 5),
            menu,
            SystemClock.uptimeMillis() + 200L
        )
    }

    /**
     * Reads the cell once without waiting; the cast allows null if the cell holds null.
     */
    fun currentState(): CacheState? {
        return (this.target as StateCell).currentValue() as CacheState?
    }

    fun refreshHost() {
        (this.target as HostState).controller.refresh()
    }

    // Lazily opens the shared preferences that cache received notifications.
    fun getPrefs(): SharedPreferences {
        var prefs: SharedPreferences? = this.target as SharedPreferences?
        if (prefs == null) {
            // The result is stored in target so later calls reuse it.
            prefs = Support.appContext.getSharedPreferences(NOTIFICATIONS_SHARED_PREFERENCES, Context.MODE_PRIVATE)
            this.target = prefs
        }
        return prefs
    }

    /**
     * The payload entry is removed first, then the id is dropped from the comma-terminated id
     * list, for example "a,b,c," without "b" becomes "a,c,"; the default "" keeps the !! from
     * failing when no list is stored yet.
     */
    fun removeNotificationId(notificationId: String) {
        getPrefs().edit().remove(notificationId).apply()
        val cachedNotificationIds = getPrefs().getString(NOTIFICATION_IDS, "")
        if (!cachedNotificationIds!!.isEmpty()) {
            val removedIdentifier = cachedNotificationIds.replace("$notificationId,", "")
            getPrefs().edit().putString(NOTIFICATION_IDS, removedIdentifier).apply()
        }
    }

    // Returns the cached message stored under the notification id, or null when none is stored
    // or it cannot be parsed.
    fun getPendingMessage(notificationID: String): HashMap<String, Any>? {
        val cachedMessagePayload = getPrefs().getString(notificationID, null)
        if (cachedMessagePayload != null) {
            try {
                // The returned shape is {"message": {...payload fields..., "to": id}}, with nested
                // JSON converted by the companion helpers.
                val m = HashMap<String, Any>(1)
                val result = jsonObjectToMap(JSONObject(cachedMessagePayload))
                // "to" is written after parsing, so it replaces any "to" field already present in
                // the stored payload.
                result["to"] = notificationID
                m["message"] = result
                return m
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
        return null
    }

    // Retries until the compare-and-set succeeds: failed or empty state is replaced, versioned
    // state only by a newer version, and a closed state is kept.
    fun updateState(newState: CacheState){
        val cell = this.target as StateCell
        var current: Any?
        var updated: Any?
        do {
            current = cell.currentValue()
            val state = current as CacheState?
            if (state is FailedState || state == EmptyState.INSTANCE) {
                updated = newState
            } else if (state is VersionedState) {
                // For example, with version 3 stored, a new version 5 replaces it, while a new
                // version 2 or 3 leaves the stored state and the compare-and-set writes the same
                // value back.
                updated = if (newState.version > state.version) newState else state
            } else if (state is ClosedState) {
                updated = state
            } else {
                throw UnmatchedStateException()
            }
            if (current == null) {
                current = NullMarker.VALUE
            }
            if (updated == null) {
                updated = NullMarker.VALUE
            }
        } while (!cell.compareAndSet(current, updated))
    }

    /**
     * Does nothing unless the host is ready; each component is passed to its MeasurementHost
     * verify call before it is used.
     */
    fun handleStartSession(timestamp: Long, elapsedRealtime: Long){
        val component = this.target as SessionComponent
        component.ensureOnWorker()
        val host = component.host
        if (host.isReady()) {
            val settings = host.settings
            MeasurementHost.verifySettings(settings)
            settings.lastActivityTime.set(timestamp)
            // The logged start time is read from SystemClock here, not taken from the
            // elapsedRealtime parameter.
            val startedAt = SystemClock.elapsedRealtime()
            val diagnostics = host.diagnostics
            MeasurementHost.verifyLog(diagnostics)
            diagnostics.info.logValue(startedAt, "Session started, time")
            // The session id is the timestamp in whole seconds, for example 123_456 ms gives 123.
            val sessionId = timestamp / 1000L
            val eventLogger = host.eventLogger
            MeasurementHost.verifyComponent(eventLogger)
            eventLogger.recordProperty(timestamp, sessionId, "auto", "_sid")
            MeasurementHost.verifySettings(settings)
            settings.sessionId.set(sessionId)
            // Clearing the pending flag after storing the new id is what stops handleResume from
            // starting another session until expiry sets it again.
            settings.startPending.set(false)
            val bundle = Bundle()
            bundle.putLong("_sid", sessionId)
            MeasurementHost.verifyComponent(eventLogger)
            eventLogger.logEvent(timestamp, elapsedRealtime, bundle, "auto", "_s")
            val marker = settings.startMarker.get()
            // A second event, _ssr, is logged only when a start marker is stored, carrying that
            // marker as _ffr.
            if (!TextUtils.isEmpty(marker)) {
                val markerBundle = Bundle()
                markerBundle.putString("_ffr", marker)
                MeasurementHost.verifyComponent(eventLogger)
                eventLogger.logEvent(timestamp, elapsedRealtime, markerBundle, "auto", "_ssr")
            }
        }
    }

    /**
     * Unlike handleStartSession this calls ensureReady instead of checking isReady, and it records
     * the activity time on every resume.
     */
    fun handleResume(timestamp: Long, elapsedRealtime: Long){
        val component = this.target as SessionComponent
        component.ensureOnWorker()
        component.ensureReady()
        val host = component.host
        val settings = host.settings
        MeasurementHost.verifySettings(settings)
        if (settings.isSessionExpired(timestamp)) {
            MeasurementHost.verifySettings(settings)
            settings.startPending.set(true)
            host.activityTracker().resetSession()
        }
        MeasurementHost.verifySettings(settings)
        settings.lastActivityTime.set(timestamp)
        // The pending flag may also have been left true by checkSessionStart, so a session can
        // start here even when this resume did not find it expired.
        if (settings.startPending.get()) {
            handleStartSession(timestamp, elapsedRealtime)
        }
    }

    fun checkSessionStart(){
        val component = this.target as SessionComponent
        component.ensureOnWorker()
        val host = component.host
        val settings = host.settings
        MeasurementHost.verifySettings(settings)
        // Expiry is checked against wall-clock time now rather than a passed timestamp.
        if (settings.isSessionExpired(System.currentTimeMillis())) {
            val currentSettings = host.settings
            MeasurementHost.verifySettings(currentSettings)
            // The pending flag is set even when the app is not in the foreground, so a later
            // handleResume starts the session instead.
            currentSettings.startPending.set(true)
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            // A session starts here only while the app is in the foreground.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                val diagnostics = host.diagnostics
                MeasurementHost.verifyLog(diagnostics)
                diagnostics.info.log("Detected application was in foreground")
                val currentTimeMillis = System.currentTimeMillis()
                // When the flag is off the session is started with an elapsed realtime of 0.
                val elapsedRealtime = if (host.config.isEnabled(null, FeatureFlags.USE_ELAPSED_REALTIME)) {
                    SystemClock.elapsedRealtime()
                } else {
                    0L
                }
                handleStartSession(currentTimeMillis, elapsedRealtime)
            }
        }
    }


    /**
     * Nothing happens when the watcher is already in the requested state.
     */
    fun setDelegateEnabled(enabled: Boolean){
        val helperImpl = (this.target as EditorHelper).impl
        val inputWatcher = helperImpl.textWatcher
        if(inputWatcher.enabled != enabled){
            // The init callback is removed from the registry under its write lock whether enabling
            // or disabling, before the flag changes.
            if(inputWatcher.initCallback != null){
                val instance = LoaderRegistry.get()
                val initCallback = inputWatcher.initCallback
                Support.checkNotNull(initCallback, "initCallback cannot be null")
                val readWriteLock = instance.lock
                readWriteLock.writeLock().lock()
                try{
                    instance.initCallbacks.remove(initCallback)
                } finally {
                    readWriteLock.writeLock().unlock()
                }
            }
            inputWatcher.enabled = enabled
            if(enabled){
                // Only enabling triggers a refresh, using the registry's current load state.
                InputWatcher.refresh(inputWatcher.host, LoaderRegistry.get().loadState())
            }
        }
    }


    /**
     * NumberKeyListener instances and already wrapped listeners are returned unchanged, null stays
     * null, and any other listener is wrapped once.
     */
    fun wrapKeyListener(listener: KeyListener?): KeyListener?{
        if(listener is NumberKeyListener){
            return listener
        }
        if(listener is WrappingKeyListener){
            return listener
        }

        if (listener == null) {
            return null
        }
        if (listener is NumberKeyListener) {
            return listener
        }

        return WrappingKeyListener(listener)
    }


    companion object {
        /**
         * defaultInstance is filled lazily by getDefault; instance is marked volatile so writes to
         * it are visible across threads.
         */
        var defaultInstance: Dispatcher? = null

        @Volatile
        var instance: Dispatcher? = null

        const val NOTIFICATIONS_SHARED_PREFERENCES: String = "io.flutter.plugins.firebase.messaging"
        const val NOTIFICATION_IDS: String = "notification_ids"

        /**
         * Creates a kind 1 instance, whose target is null, the first time it is called and returns
         * the same instance afterwards.
         */
        fun getDefault() : Dispatcher {
            if(Dispatcher.defaultInstance != null){
                return Dispatcher.defaultInstance!!
            }
            defaultInstance = Dispatcher(1)
            return defaultInstance!!
        }
        /**
         * Nested arrays and objects are converted recursively, for example [1,[2],{"a":3}] becomes
         * [1, [2], {a=3}]; other values, including JSONObject.NULL, are kept as they are.
         */
        fun jsonArrayToList(array: JSONArray): ArrayList<Any?> {
            val list: ArrayList<Any?> = ArrayList<Any?>()
            for (i in 0 until array.length()) {
                var value = array[i]
                if (value is JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is JSONObject) {
                    value = jsonObjectToMap(value)
                }
                list.add(value)
            }
            return list
        }


        /**
         * The result is a HashMap, so the key order of the JSON object is not kept.
         */
        fun jsonObjectToMap(obj: JSONObject): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var value = obj[key]
                if (value is JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is JSONObject) {
                    value = jsonObjectToMap(value)
                }
                map[key] = value
            }
            return map
        }

        /**
         * Only a string of exactly one character is decoded; null, empty or longer strings give
         * UNINITIALIZED, and the status becomes the target of a kind 28 instance.
         */
        fun fromString(string: String?): Dispatcher {
            var state = Status.UNINITIALIZED
            if(!TextUtils.isEmpty(string) && string!!.length <= 1){
                state = StatusCodes.fromChar(string[0])
            }
            return Dispatcher(state, 28)
        }


        /**
         * True for '0' to '9', '#' and '*'; for example 'A' gives false.
         */
        fun isDtmfChar(c: Int): Boolean {
            if (('0'.code > c || c > '9'.code) && c != '#'.code) {
                return c == '*'.code
            }
            return true
        }
    }

    /**
     * Builds a kind 11 instance with the component as target.
     */
    constructor(component: Component, connection: i_2): this(component, 11)

    /**
     * Kind 1 has a null target, kind 7 a cell starting at EmptyState so the first updateState
     * always replaces it, kind 16 a HashMap, kind 26 an access-ordered LinkedHashMap that iterates
     * from least to most recently accessed, and every other kind a HashSet.
     */
    constructor(kind: Int): this(null, kind){
        when (kind) {
            1 -> target = null
            7 -> target = StateCell(EmptyState.INSTANCE)
            16 -> target = HashMap<Any?, Any?>()
            26 -> target = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            else -> {
                target = HashSet<Any?>()

            }
        }
    }
    /**
     * Kind 23 registers a Delegate on the platform views channel and leaves target null; any other
     * kind keeps the navigation channel as target with a RelayHandler attached.
     */
    constructor(messenger: EngineMessenger, kind: Int): this(null, kind){
        when(kind){
            23 -> {
                val handler = Delegate(this, 27)
                Channel(messenger, "flutter/platform_views_2", StandardCodec.INSTANCE, 11).setHandler(handler)
            }
            else -> {
                val relayHandler = RelayHandler(10)
                val navigationChannel = Channel(messenger, "flutter/navigation", JsonCodec.INSTANCE, 11)
                this.target = navigationChannel
                navigationChannel.setHandler(relayHandler)
            }
        }

    }

    /**
     * Kind 17 wraps the field in an EditorHelper, which setDelegateEnabled reads back from target.
     */
    constructor(field: EditField): this(EditorHelper(field), 17)

    /**
     * Kind 21 keeps a null target; the keyboard channel handler is built around this instance.
     */
    constructor(messenger: Messenger): this(null, 21){
        val keyboardHandler = d0_2(this)
        Channel(messenger, "flutter/keyboard", StandardCodec.INSTANCE, 11).setHandler(keyboardHandler)
    }
    /**
     * Kind 19 stores the block that collect runs with a guarded collector.
     */
    constructor(block: suspend (FlowCollector<Any?>) -> Unit): this(block, 19)
    /**
     * Kind 18 keeps the payload as target, which is what the non-one-way branch of accept sends.
     */
    constructor(config: ClientConfig, payload: RequestPayload): this(payload, 18)
}
